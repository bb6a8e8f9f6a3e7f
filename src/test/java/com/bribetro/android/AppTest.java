/*
 * Robolectric tests drive the app as the system would: launch builds MainActivity from an intent
 * and returns the URL its WebView last loaded, and start runs the app service declared for an
 * action once. Tests then read posted notifications, ShadowLog lines and MainActivity.pref. The
 * nested Start runs the same flow with a push taken from push.* properties and prints the result.
 */
package com.bribetro.android;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Actions that start resolves against the app's declared services.
     */
    static final String APP = "com.bribetro.android", TOKEN = "com.google.firebase.INSTANCE_ID_EVENT", PUSH = "com.google.firebase.MESSAGING_EVENT";
    /**
     * start puts its i-th data argument under KEYS[i], so push arguments follow this order; more
     * arguments than keys throw ArrayIndexOutOfBoundsException.
     */
    static final String[] KEYS = "pushTitle pushMessage baseUrl ringType packageName apiHash bigImgUri".split(" ");

    // Opens MainActivity as a tap (or with null, the launcher) does; returns its page.
    static String launch(Intent intent) {
        // The launcher intent has no redirectUrl extra, so the returned URL is then null.
        if (intent == null) intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(APP);
        return shadowOf((WebView) shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).getContentView()).getLastLoadedUrl();
    }

    static void start(String action, String... data) throws Exception {
        Intent intent = new Intent(action).setPackage(APP);
        for (int i = 0; i < data.length; i++) intent.putExtra(KEYS[i], data[i]);
        // resolveService gives null when no service declares the action, and this line then throws
        // NullPointerException.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    @Before
    public void launchApp() {
        // Runs MainActivity.onCreate before each test so MainActivity.pref is set when a test
        // edits it.
        launch(null);
    }

    @Test
    public void tokenRefreshSubscribesOnlyWhenBroadcastIsEnabled() throws Exception {
        start(TOKEN);
        assertTrue(logged("Refreshed token: " + FirebaseInstanceId.getInstance().getToken()) && logged("Subscribed to topic PushAdmin"));
        ShadowLog.clear();
        // Turns broadcast off in the default preferences that the second start is expected to
        // read.
        MainActivity.pref.edit().putBoolean("isBroadcastEnabled", false).commit();
        start(TOKEN);
        assertTrue(logged("Push Status: Disabled") && !logged("Subscribed to topic PushAdmin"));
    }

    @Test
    public void onlyAGenuinePushIsPostedWithItsFields() throws Exception {
        // Port 0 picks a free port; every path answers with the app's notify icon, which serves as
        // the big picture.
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            java.nio.file.Files.copy(java.nio.file.Path.of("src/main/res/drawable/ic_notify.png"), exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        // Only the third push carries both the app's package and the expected hash, and the test
        // expects only that push to be posted.
        start(PUSH, "Forged", "", "", "RING", APP, "0000000000", "");
        start(PUSH, "Foreign", "", "", "RING", "com.other.app", "658bb9aa53", "");
        start(PUSH, "News", "Text", "", "RINGVIBE", APP, "658bb9aa53", "http://localhost:" + server.getAddress().getPort());
        server.stop(0);
        Notification n = notifications().get(0);
        // One list comparison reports every mismatching field at once; RINGVIBE is expected to
        // give DEFAULT_ALL.
        assertEquals(List.of(1, "News", "Text", DEFAULT_ALL, R.drawable.ic_notify, FLAG_AUTO_CANCEL, "8484845184841554", true), List.of(notifications().size(),
                n.extras.get(EXTRA_TITLE), n.extras.get(EXTRA_TEXT), n.defaults, n.getSmallIcon().getResId(), n.flags & FLAG_AUTO_CANCEL, n.getChannelId(), n.extras.containsKey(EXTRA_PICTURE)));
    }

    @Test
    public void eachTapOpensItsPushPage() throws Exception {
        for (String page : "https://example.com/a https://example.com/b".split(" ")) {
            // The page is both title and base URL, so each title names the page its tap should
            // open.
            start(PUSH, page, "Text", page, "VIBE", APP, "658bb9aa53", "");
            Thread.sleep(5); // pushes arrive apart: ids are times
        }
        assertEquals(2, notifications().size());
        // getSavedIntent returns the intent inside the tap PendingIntent; launching it must load
        // the page equal to its title.
        for (Notification n : notifications()) assertEquals(n.extras.get(EXTRA_TITLE), launch(shadowOf(n.contentIntent).getSavedIntent()));
    }

    // The start, run only when named: the app with one push, -Dpush.KEY=VALUE (see README).
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            // Prints the services' log lines to stdout during the run.
            ShadowLog.stream = System.out;
            launch(null);
            start(TOKEN);
            // A missing property is sent as an empty string.
            start(PUSH, java.util.Arrays.stream(KEYS).map(key -> System.getProperty("push." + key, "")).toArray(String[]::new));
            System.out.println("Notifications: " + notifications().size());
            for (Notification n : notifications()) {
                System.out.println(n.extras.get(EXTRA_TITLE) + " | " + n.extras.get(EXTRA_TEXT) + " | big picture: "
                        + n.extras.containsKey(EXTRA_PICTURE) + " | tap opens " + launch(shadowOf(n.contentIntent).getSavedIntent()));
            }
        }
    }
}
