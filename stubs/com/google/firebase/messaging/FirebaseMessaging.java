// Stand-in for Firebase Cloud Messaging: with no server to tell, a subscription is logged.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    public static FirebaseMessaging getInstance() { return new FirebaseMessaging(); }

    public void subscribeToTopic(String topic) { Log.i("FirebaseMessaging", "Subscribed to topic " + topic); }
}
