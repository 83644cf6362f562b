/*
 * Drives the Notifications plugin through AppHost's bridge calls and checks what reaches Android:
 * channels, posted notifications, the foreground service's state, countdown ticks on the main
 * looper, tap and action intents, downloaded large icons and the notification permission. Each
 * test calls start or another method, then reads the shadowed NotificationManager, the
 * NotificationsService controller that answer() built, or the main looper's schedule. Time moves
 * only when a test idles the main looper for a duration, so countdown ticks fall at exact
 * multiples of updateEveryMs.
 */
package com.pelmevo.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the web side asks of Notifications, each from its call to what Android shows. */
public class NotificationsJobsTest extends AppHost {

    /**
     * The runtime permission that both permission methods check; the application starts without
     * it, so the first check in hasPermissionFollowsTheGrant reads false.
     */
    static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    @Test
    public void startPostsOngoingNotificationInForeground() throws Exception {
        // Sets every channel field and a notificationId, so the channel and the notification can
        // each be read back under known keys: channel orders and id 5.
        JSONObject answer = call("start", "{'channelId':'orders','channelName':'Orders','channelDescription':'Order status',"
                + "'channelImportance':'HIGH','title':'Order 5','text':'On its way','notificationId':5}");
        assertTrue(answer.getBoolean("success"));
        // A resolved start carries an empty data object; success is the whole result.
        assertEquals(0, answer.getJSONObject("data").length());

        NotificationChannel channel = notifications().getNotificationChannel("orders");
        assertEquals("Orders", channel.getName().toString());
        assertEquals("Order status", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        Notification notification = posted(5);
        assertEquals("Order 5", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("On its way", text(notification));
        // The small icon is the app's own drawable; no option in this call names one.
        assertEquals(R.drawable.ic_stat_croissant, notification.getSmallIcon().getResId());
        // Ongoing means the bit is set in notification.flags; the mask reads it whatever other
        // flags are set.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // service is the controller that answer() built when it delivered the start intent, and id
        // 5 is what that first start put into the foreground.
        assertEquals(5, shadowOf(service.get()).getLastForegroundNotificationId());

        // Without channelId the service posts nothing, though the call resolves.
        assertTrue(call("start", "{'title':'No channel'}").getBoolean("success"));
        assertNull(posted(NotificationsService.DEFAULT_NOTIFICATION_ID));
        // No new notification appears: the count stays at 1, notification 5 from above.
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void updateRepostsTheSameIdWithoutStartForeground() throws Exception {
        start("'text':'On its way'");
        // Update has no notificationId, so it targets DEFAULT_NOTIFICATION_ID, the same id that
        // start used above.
        assertTrue(call("update", "{'channelId':'orders','title':'Order','text':'Delivered'}").getBoolean("success"));

        assertEquals("Delivered", text(posted(NotificationsService.DEFAULT_NOTIFICATION_ID)));
        // The foreground record still holds the first text, which shows update reposted through
        // the NotificationManager and did not call startForeground again.
        assertEquals("On its way", text(shadowOf(service.get()).getLastForegroundNotification()));
    }

    @Test
    public void dismissPromotesAnotherThenStops() throws Exception {
        // Notification 1 goes to the foreground first; 2 is posted beside it.
        start("'notificationId':1");
        start("'notificationId':2");

        call("dismissNotification", "{'notificationId':1}");
        assertNull(posted(1));
        assertNotNull(posted(2));
        // Dismissing the foreground notification hands the foreground to the one still posted, and
        // the service keeps running.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        call("dismissNotification", "{'notificationId':2}");
        assertEquals(0, shadowOf(notifications()).size());
        // With none left the service both leaves the foreground and stops itself, so answer()
        // would build a new service for the next start.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void dismissAllLeavesNothingAndStops() throws Exception {
        // A ten-minute countdown ticking every minute is pending when dismissAll runs.
        start("'updateEveryMs':60000,'updateSpec':" + quoted("{'type':'countdown_text','remainingMs':600000}"));
        assertTrue(call("dismissAll", "{}").getBoolean("success"));

        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Two minutes would hold two ticks; none of them reposts the dismissed notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void countdownRewritesTextOnEachDueTickUntilNoneIsLeft() throws Exception {
        start("'notificationId':1,'text':'Plain'");
        // Ten minutes at one tick a minute, on DEFAULT_NOTIFICATION_ID since no id is given.
        start("'text':'Starting','updateEveryMs':60000,'updateSpec':"
                + quoted("{'type':'countdown_text','remainingMs':600000,'template':'Left {remaining}'}"));
        int id = NotificationsService.DEFAULT_NOTIFICATION_ID;

        // At 59 s no tick is due yet, so the text from start stands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("Starting", text(posted(id)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // First tick at 60 s: 600000 - 60000 = 540000 ms, 9 whole minutes, put into the template
        // at {remaining}.
        assertEquals("Left 9m", text(posted(id)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // 90 s more brings the clock to 150 s; only the tick at 120 s has run since, leaving
        // 480000 ms, 8 minutes.
        assertEquals("Left 8m", text(posted(id)));

        // The foreground one stays; with no countdown left the ticker stops.
        call("dismissNotification", "{}");
        // With no notificationId the dismiss hits the default id, the countdown, and leaves
        // notification 1 posted.
        assertNotNull(posted(1));
        // ZERO as the next task time means nothing is scheduled on the main looper, so no tick is
        // waiting.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void actionsAndTapOpenMainActivityAtTheirUrls() throws Exception {
        // Three actions: the middle one has an empty title, and defaultActionId names the first,
        // whose URL the tap should open.
        start("'notificationId':5,'defaultActionId':'track','actions':" + quoted("["
                + "{'id':'track','title':'Track','deepLinkUrl':'pelmevo://orders/5'},"
                + "{'id':'hidden','title':'','deepLinkUrl':'pelmevo://hidden'},"
                + "{'id':'call','title':'Call','deepLinkUrl':'tel:100'}]"));
        Notification notification = posted(5);

        // The empty-titled action is left out, so only Track and Call are shown.
        assertEquals(2, notification.actions.length);
        assertEquals("Track", notification.actions[0].title.toString());
        assertEquals("Call", notification.actions[1].title.toString());
        // Call sits at index 1 among the shown actions but gets request code 5002, and 2 is its
        // index in the array passed, so a dropped entry leaves a gap and the codes stay apart from
        // the tap's 5000.
        assertEquals(5002, shadowOf(notification.actions[1].actionIntent).getRequestCode());
        // An action opens its own deepLinkUrl, a tel: URL here as well as app URLs.
        assertEquals("tel:100", opened(notification.actions[1].actionIntent).getDataString());

        Intent tap = opened(notification.contentIntent);
        assertEquals(5000, shadowOf(notification.contentIntent).getRequestCode());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap is an ACTION_VIEW aimed at MainActivity by component, carrying the default
        // action's URL as its data.
        assertEquals("pelmevo://orders/5", tap.getDataString());
        // The activity that the tap opens hands its URL to the bridge.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The bridge reports the data of the intent that launched the activity, so the web side
        // can read the URL.
        assertEquals("pelmevo://orders/5", tapped.getBridge().getIntentUri().toString());

        start("'notificationId':6,'defaultActionId':'unknown','actions':"
                + quoted("[{'id':'track','title':'Track','deepLinkUrl':'pelmevo://orders/6'}]"));
        // A defaultActionId that matches no action leaves the tap intent without data.
        assertNull(opened(posted(6).contentIntent).getData());
    }

    @Test
    public void largeIconIsDownloadedAndScaled() throws Exception {
        // Twice as wide as high: the app scales it to the square system size, Android keeps the ratio.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // 96 by 48, so a result that was left unscaled or kept this ratio would not be square.
        Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        byte[] png = image.toByteArray();
        // Port 0 lets the system pick a free port, read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // missing.png has no context on the server, so the download of it gets a 404.
            start("'notificationId':7,'largeIconUrl':'" + base + "/missing.png'");
            start("'notificationId':8,'largeIconUrl':'" + base + "/icon.png'");

            // The download hands the bitmap to the main looper, where commands and ticks change the states.
            for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                // Waits up to 100 × 50 ms, 5 s in all, for the download thread to post work to the
                // main looper, which stays idle until then.
                Thread.sleep(50);
            }
            // Before the looper runs that work, notification 8 still lacks its icon: the download
            // does not hold up start.
            assertNull(posted(8).getLargeIcon());
            shadowOf(Looper.getMainLooper()).idle();
            Icon icon = posted(8).getLargeIcon();
            Bitmap bitmap = ((BitmapDrawable) icon.loadDrawable(activity)).getBitmap();
            // Square although the source was 96 by 48, and wider than 24 px.
            assertEquals(bitmap.getWidth(), bitmap.getHeight());
            assertTrue(bitmap.getWidth() > 24);
            // The failed download leaves notification 7 without a large icon, though it is posted.
            assertNull(posted(7).getLargeIcon());
        } finally {
            // stop(0) closes the server without waiting, even when an assert above has failed.
            server.stop(0);
        }
    }

    @Test
    public void hasPermissionFollowsTheGrant() throws Exception {
        // Before the grant the plugin resolves with granted false rather than failing.
        assertFalse(call("hasNotificationsPermission", "{}").getJSONObject("data").getBoolean("granted"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        assertTrue(call("hasNotificationsPermission", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void requestPermissionResolvesFromTheAnswerAndNeverRejects() throws Exception {
        // While the dialog is open the call has no answer yet, so call() returns null.
        assertNull(call("requestNotificationsPermission", "{}"));
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        assertEquals(POST, denied.requestedPermissions[0]);
        // The denied result is fed through the activity, the path the system takes when the user
        // refuses.
        activity.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject answer = answer();
        // Denial still resolves with success and granted false; the call is not rejected.
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("granted"));

        // An answer given through onRequestPermissionsResult leaves the activity's request open,
        // so Android would refuse a second one there at once: the app starts again for it.
        launch();
        assertNull(call("requestNotificationsPermission", "{}"));
        ShadowActivity.PermissionsRequest granted = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        // The grant is set on the application as well as in the result array passed here.
        activity.onRequestPermissionsResult(granted.requestCode, granted.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(answer().getJSONObject("data").getBoolean("granted"));

        // Already granted: resolved at once, no dialog.
        assertTrue(call("requestNotificationsPermission", "{}").getJSONObject("data").getBoolean("granted"));
        // No new request was made: the last recorded one is the same object as before.
        assertSame(granted, shadowOf(activity).getLastRequestedPermission());
    }
}
