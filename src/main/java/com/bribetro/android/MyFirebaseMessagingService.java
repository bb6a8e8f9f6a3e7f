/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * payload keys, and sendNotification runs only when validatePush accepts the package name and
 * hash. The notification opens MainActivity at the pushed URL, may show a picture fetched by
 * getBitmapFromURL, and takes sound or vibration from ringType. chkHash supplies the expected hash
 * for that check.
 */
package com.bribetro.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Get data.
        Map<String, String> data = remoteMessage.getData();
        String pushTitle = data.get("pushTitle");
        String pushMessage = data.get("pushMessage");
        String baseUrl = data.get("baseUrl");
        String ringType = data.get("ringType");
        String packageName = data.get("packageName");
        String apiHash = data.get("apiHash");
        String bigImgUri = data.get("bigImgUri");

        // The payload's packageName must equal this app's own package and apiHash must match the
        // derived hash, or the message is dropped with no notification.
        if (validatePush(getPackageName(), packageName, apiHash)) {
            sendNotification(pushTitle, pushMessage, baseUrl, ringType, bigImgUri);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param pushMessage FCM message body received.
     */
    private void sendNotification(String pushTitle, String pushMessage, String baseUrl, String ringType, String bigImgUri) {

        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity gets the pushed baseUrl as the redirectUrl extra; CLEAR_TOP closes any
        // activities above an existing MainActivity instead of stacking a new one.
        intent.putExtra("redirectUrl", baseUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With id 0 each notification replaces the last one. When askDoNotOverlapNotify is true,
        // the time truncated to int gives each notification its own id. That id is also the
        // PendingIntent request code, so the intents stay separate.
        int notifyId = 0;
        if (getResources().getBoolean(R.bool.askDoNotOverlapNotify)) {
            notifyId = (int) System.currentTimeMillis();
        }
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(pushTitle)
                .setContentText(pushMessage)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The image is downloaded synchronously before the notification is shown; a null bitmap
        // keeps the plain text style.
        Bitmap bitmap = getBitmapFromURL(bigImgUri);

        if (!bigImgUri.equals("") && bitmap != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .setSummaryText(pushMessage));
        }

        // Any other ringType value sets no defaults on the builder.
        if (ringType.equals("VIBE")) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else if (ringType.equals("RING")) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (ringType.equals("RINGVIBE")) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel; creating an existing id again does
        // nothing, so the same channel is created on each call and the builder points at it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("8484845184841554", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("8484845184841554");
        }

        notificationManager.notify(notifyId /* IDofnotification */, notificationBuilder.build());
    }

    /**
     * Method to check tampering
     */
    private boolean validatePush(String appPackageName, String packageName, String apiHash) {

        return (appPackageName.equals(packageName) && apiHash.equals(chkHash(appPackageName + "0000")));
    }

    /**
     * getBitmap from URL
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream and finally disconnects; any IOException,
            // including a malformed URL, gives null.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MD5 SUM
     */
    static String chkHash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF maps the signed byte to 0..255, and short results are left-padded, so
                // byte -1 gives ff and byte 5 gives 05.
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            // The 32-char hex digest is cut to 10 characters, or fewer if the input is shorter, so
            // an 11-char input yields the first 10 hex digits.
            return sb.toString().substring(0, Math.min(input.length(), 10));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
