/*
 * Reacts to Firebase instance-ID token refreshes: when the stored settings allow push broadcasts
 * it logs the new token and subscribes the device to the PushAdmin topic; otherwise it only logs
 * that push is disabled.
 */
package com.bribetro.android;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    SharedPreferences pref = MainActivity.pref;

    @Override
    public void onTokenRefresh() {

        if (isPushBroadcastEnabled()) {
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Refreshed token: " + refreshedToken);

            FirebaseMessaging.getInstance().subscribeToTopic("PushAdmin");
        } else {
            Log.d(TAG, "Push Status: Disabled");
        }
    }

    public boolean isPushBroadcastEnabled() {
        // If askPush is true, a missing or false isPushEnabled returns false at once; otherwise
        // isBroadcastEnabled decides, defaulting to true.
        if (getResources().getBoolean(R.bool.askPush)) {
            if (!pref.getBoolean("isPushEnabled", false)) return false;
        }
        return pref.getBoolean("isBroadcastEnabled", true);
    }

}
