package com.pelmevo.ios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app in its host: Robolectric launches MainActivity, plugin calls enter the bridge as
 * Capacitor's web side posts them, and each service intent reaches NotificationsService as Android
 * delivers it, to one instance while it runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class AppHost {

    protected MainActivity activity;
    protected Bridge bridge;
    protected ServiceController<NotificationsService> service;
    private int callbackId;
    private int startId;

    @Before
    public void launch() {
        // The installed WebView that Capacitor asks for; Robolectric reports none by itself.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /**
     * Posts {@code Notifications.<method>(options)} to the bridge and returns the answer that
     * window.Capacitor.fromNative received for it, or null while it has none. The options may
     * quote with ' for ".
     */
    protected JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Notifications\",\"methodName\":\""
                + method + "\",\"options\":" + options.replace('\'', '"') + "}");
        CountDownLatch ran = new CountDownLatch(1);
        bridge.execute(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        JSONObject answer = answer();
        return answer != null && id.equals(answer.getString("callbackId")) ? answer : null;
    }

    /** The JSON string of a JSON value written with ' for ", as actions and updateSpec are passed. */
    static String quoted(String json) {
        return JSONObject.quote(json.replace('\'', '"'));
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    static Notification posted(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static Intent opened(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** Starts a notification on channel "orders" titled "Order", with more options. */
    protected JSONObject start(String options) throws Exception {
        return call("start", "{'channelId':'orders','title':'Order'," + options + "}");
    }

    /** Runs what is due on the main looper, delivers started services and returns the last answer. */
    protected JSONObject answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(NotificationsService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
