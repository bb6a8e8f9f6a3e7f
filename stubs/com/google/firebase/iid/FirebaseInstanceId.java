// Stand-in for Firebase Cloud Messaging: this app instance's token, made once and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    /**
     * Never null here; Firebase may return null.
     */
    private static final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() { return new FirebaseInstanceId(); }

    public String getToken() { return token; }
}
