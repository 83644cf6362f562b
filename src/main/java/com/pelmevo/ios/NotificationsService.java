/*
 * Runs a started service that posts ongoing notifications, one per notification id, and keeps them
 * refreshed in response to NotificationsPlugin's intents. onStartCommand parses each START or
 * UPDATE intent into a NotificationState, makes sure its channel exists, stores it in statesById
 * and posts it. START also puts the service in the foreground under foregroundNotificationId,
 * while DISMISS and STOP remove one state or all of them and leave the foreground when none is
 * left. A main-looper ticker rewrites countdown text once it is due, and a background thread
 * downloads a large icon and hands it back to the main looper. Reads and writes of statesById all
 * happen on the main thread, through service callbacks and handler posts.
 */
package com.pelmevo.ios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsService extends Service {

    /**
     * These are the four actions the plugin sets. onStartCommand compares them with equals, and
     * any other action still stores the payload but posts nothing itself.
     */
    public static final String ACTION_START = "com.pelmevo.ios.ONGOING_STATUS_START";
    public static final String ACTION_UPDATE = "com.pelmevo.ios.ONGOING_STATUS_UPDATE";
    public static final String ACTION_DISMISS = "com.pelmevo.ios.ONGOING_STATUS_DISMISS";
    public static final String ACTION_STOP = "com.pelmevo.ios.ONGOING_STATUS_STOP";

    /**
     * Extra keys shared with NotificationsPlugin; they are spelled the same as the plugin's
     * JavaScript option names.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_CHANNEL_NAME = "channelName";
    public static final String EXTRA_CHANNEL_DESCRIPTION = "channelDescription";
    public static final String EXTRA_CHANNEL_IMPORTANCE = "channelImportance";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_LARGE_ICON_URL = "largeIconUrl";

    public static final String EXTRA_ACTIONS = "actions";
    public static final String EXTRA_DEFAULT_ACTION_ID = "defaultActionId";

    public static final String EXTRA_UPDATE_EVERY_MS = "updateEveryMs";
    public static final String EXTRA_UPDATE_SPEC = "updateSpec";

    /**
     * Used when an intent carries no notificationId, both when parsing a payload and for DISMISS.
     */
    static final int DEFAULT_NOTIFICATION_ID = 7751;

    /**
     * Bound to the main looper, so ticker runs and icon results execute on the same thread as
     * onStartCommand and never touch statesById concurrently.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null exactly while a ticker chain is scheduled. stopPeriodicUpdates clears it so that
     * startPeriodicUpdatesIfNeeded can schedule a fresh chain.
     */
    private Runnable periodicUpdate;

    private final Map<Integer, NotificationState> statesById = new HashMap<>();
    /**
     * The id handed to startForeground. It is null before the first START and after STOP or after
     * dismissing the last tracked state.
     */
    private Integer foregroundNotificationId;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through started intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action carries no command, so nothing is done.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        if (ACTION_STOP.equals(action)) {
            // Stopping the ticker first keeps it from rescheduling itself after the states are
            // cleared and the service stops.
            stopPeriodicUpdates();
            statesById.clear();
            foregroundNotificationId = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_DISMISS.equals(action)) {
            // DISMISS skips parseState, so only the id extra matters here.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);
            dismissNotification(notificationId);
            return START_NOT_STICKY;
        }

        NotificationState state = parseState(intent);
        // null means the payload had no channelId, so the command is dropped without touching
        // statesById or posting.
        if (state == null) {
            return START_NOT_STICKY;
        }

        // The channel must exist before a notification built on it is posted.
        ensureChannel(state);

        // Replace any previous state for this notificationId with the latest payload.
        statesById.put(state.notificationId, state);

        Notification notification = buildNotification(state);

        if (ACTION_START.equals(action)) {
            // Only the first START while nothing is foreground fixes the foreground id. A later
            // START for another id keeps that id and calls startForeground again with it and this
            // payload's notification.
            if (foregroundNotificationId == null) {
                foregroundNotificationId = state.notificationId;
            }

            // Android 14+ needs an explicit foreground service type.
            // Also note: calling startForeground() can throw RuntimeException.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                            foregroundNotificationId,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    );
                } else {
                    startForeground(foregroundNotificationId, notification);
                }
            } catch (RuntimeException e) {
                // If promotion fails, the service stops itself and returns before posting under
                // the payload's id, starting the ticker or fetching the icon; the state stays in
                // statesById.
                stopSelf();
                return START_NOT_STICKY;
            }

            // Also post the notification under its own id, which may differ from the
            // foreground notification id.
            notifyNotification(state.notificationId, notification);
            // The icon download comes last, so the notification appears first without a large icon
            // and is reposted once the bitmap arrives.
            startPeriodicUpdatesIfNeeded();
            maybeUpdateLargeIcon(state);
            return START_NOT_STICKY;
        }

        if (ACTION_UPDATE.equals(action)) {
            // UPDATE only reposts under the payload's id and never calls startForeground.
            notifyNotification(state.notificationId, notification);
            startPeriodicUpdatesIfNeeded();
            maybeUpdateLargeIcon(state);
            return START_NOT_STICKY;
        }

        // Any other action has already stored the state and channel but posts nothing here; only a
        // finished icon download posts it.
        maybeUpdateLargeIcon(state);
        return START_NOT_STICKY;
    }

    /**
     * The cancel and the state removal happen for any id, tracked or not; the foreground id
     * changes only when it is the one dismissed.
     */
    private void dismissNotification(int notificationId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId);
        }

        statesById.remove(notificationId);

        // If we were dismissing the foreground notification, pick a fallback or stop.
        if (foregroundNotificationId != null && foregroundNotificationId == notificationId) {
            foregroundNotificationId = null;

            // Which remaining id takes over is whatever HashMap iteration yields first, not the
            // oldest or the newest.
            Integer anyKey = findAnyNotificationId();
            if (anyKey == null) {
                stopPeriodicUpdates();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return;
            } else {
                foregroundNotificationId = anyKey;
                NotificationState anyState = statesById.get(anyKey);
                if (anyState != null) {
                    // Rebuilt from the fallback's own state and passed to startForeground so that
                    // the foreground notification shows that state.
                    Notification notification = buildNotification(anyState);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            startForeground(
                                    foregroundNotificationId,
                                    notification,
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                            );
                        } else {
                            startForeground(foregroundNotificationId, notification);
                        }
                    } catch (RuntimeException e) {
                        // Ignore
                    }
                }
            }
        }

        // Re-evaluated after removal because the dismissed state may have been the last countdown,
        // in which case the ticker stops.
        startPeriodicUpdatesIfNeeded();
    }

    @Nullable
    private Integer findAnyNotificationId() {
        // Returns the first key in HashMap iteration order, or null when the map is empty.
        for (Integer key : statesById.keySet()) {
            return key;
        }
        return null;
    }

    private void notifyNotification(int notificationId, Notification notification) {
        // A null manager means the post is silently skipped.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notificationId, notification);
        }
    }

    private Notification buildNotification(NotificationState state) {
        // Request-code offset 0 is reserved for the tap intent, and actions take 1, 2 and so on,
        // so each PendingIntent of one notification stays distinct.
        PendingIntent defaultTap = buildActivityDeepLinkPendingIntent(
                state.notificationId,
                state.defaultDeepLinkUrl,
                0
        );

        // setOngoing keeps the user from swiping the notification away, and setOnlyAlertOnce stops
        // each ticker repost from sounding or vibrating again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, state.channelId)
                .setSmallIcon(R.drawable.ic_stat_croissant)
                .setContentTitle(state.title)
                .setContentText(state.text)
                .setContentIntent(defaultTap)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        if (state.largeIcon != null) {
            builder.setLargeIcon(state.largeIcon);
        }

        if (state.actions != null) {
            int requestCodeOffset = 1;
            for (NotificationAction action : state.actions) {
                // Actions without a title are skipped without using up an offset; for example,
                // actions [untitled, "Open"] give "Open" offset 1.
                if (action == null || action.title == null || action.title.isEmpty()) continue;

                PendingIntent actionIntent = buildActivityDeepLinkPendingIntent(
                        state.notificationId,
                        action.deepLinkUrl,
                        requestCodeOffset++
                );

                // Icon 0 adds the action button with no icon.
                builder.addAction(0, action.title, actionIntent);
            }
        }

        return builder.build();
    }

    private PendingIntent buildActivityDeepLinkPendingIntent(
            int notificationId,
            String deepLinkUrl,
            int requestCodeOffset
    ) {
        // Targets MainActivity explicitly. The deep link only becomes the intent's data and is
        // left unset when empty, so the tap just opens the app.
        Intent openAppToUrl = new Intent(this, MainActivity.class);
        openAppToUrl.setAction(Intent.ACTION_VIEW);
        if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
            openAppToUrl.setData(Uri.parse(deepLinkUrl));
        }

        // Bring the existing task to foreground (avoid creating a second Activity instance).
        openAppToUrl.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );

        // FLAG_UPDATE_CURRENT makes a repost with the same request code replace the stored data
        // with the latest deep link, and FLAG_IMMUTABLE is required for PendingIntents on API 31
        // and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;

        // The request code is notificationId * 1000 + offset. Id 7 gives 7000 for the tap and 7001
        // and 7002 for its first two actions, keeping ids apart while each has fewer than 1000
        // actions.
        return PendingIntent.getActivity(
                this,
                notificationId * 1000 + requestCodeOffset,
                openAppToUrl,
                flags
        );
    }

    private void stopPeriodicUpdates() {
        // A no-op when no run is scheduled, so it may be called repeatedly.
        if (periodicUpdate == null) return;
        handler.removeCallbacks(periodicUpdate);
        periodicUpdate = null;
    }

    private void startPeriodicUpdatesIfNeeded() {
        // The ticker runs only while at least one state has both an update interval and a
        // countdown spec.
        boolean shouldRun = false;
        for (NotificationState state : statesById.values()) {
            if (state == null) continue;
            if (state.updateEveryMs == null) continue;
            if (state.countdownSpec == null) continue;
            shouldRun = true;
            break;
        }

        if (!shouldRun) {
            stopPeriodicUpdates();
            return;
        }

        // A chain is already scheduled, and a second one would double the reposts.
        if (periodicUpdate != null) return;

        periodicUpdate = () -> {
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes,
            // matching the baseline stamped in parseState.
            long now = SystemClock.elapsedRealtime();

            for (NotificationState st : statesById.values()) {
                if (st == null || st.updateEveryMs == null || st.countdownSpec == null) continue;
                if (st.nextUpdateAtElapsedMs <= 0) continue;
                // Each state has its own due time, and the shared loop only polls once per second.
                if (now < st.nextUpdateAtElapsedMs) continue;

                // Remaining time is derived from the baseline rather than decremented. For
                // example, a baseline of 5,400,000 ms stamped at 10,000 with now at 70,000 gives
                // 5,340,000 ms, or 89 minutes, shown as "1h 29m"; both values are floored at 0.
                long elapsedSinceBaseline = Math.max(0, now - st.baselineElapsedMs);
                long remainingMs = Math.max(0, st.baselineRemainingMs - elapsedSinceBaseline);

                String formatted = formatRemaining(remainingMs);
                String template = st.countdownSpec.template == null ? "" : st.countdownSpec.template;
                // Without a template the text is just the time; otherwise every {remaining} is
                // substituted, so "Ready in {remaining}" becomes "Ready in 1h 29m".
                st.text = template.isEmpty() ? formatted : template.replace("{remaining}", formatted);

                Notification n = buildNotification(st);
                notifyNotification(st.notificationId, n);

                // The next due time counts from this run, so with updateEveryMs at 30000 and the
                // one-second poll, a state refreshes about every 30 to 31 seconds.
                st.nextUpdateAtElapsedMs = now + st.updateEveryMs;
            }

            // The runnable reschedules itself until stopPeriodicUpdates removes it. Once the
            // remaining time reaches zero, the text stays at "0m" and reposts continue at each
            // state's interval.
            handler.postDelayed(periodicUpdate, 1000);
        };

        handler.postDelayed(periodicUpdate, 1000);
    }

    private String formatRemaining(long remainingMs) {
        // Rounds down to whole minutes: 5,430,000 ms is 90 minutes, giving "1h 30m", and anything
        // under 60,000 ms gives "0m".
        long totalMinutes = remainingMs / 60000L;
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;

        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    private void maybeUpdateLargeIcon(NotificationState state) {
        if (state == null) return;
        if (state.largeIconUrl == null || state.largeIconUrl.isEmpty()) return;
        // A bitmap already present, carried over from this id's previous state by parseState,
        // means no download.
        if (state.largeIcon != null) return;

        final int notificationId = state.notificationId;
        final String iconUrl = state.largeIconUrl;

        // Starts one new thread per fetch; connecting and reading each time out after 4 seconds.
        new Thread(() -> {
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(iconUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setDoInput(true);
                conn.connect();

                try (InputStream input = conn.getInputStream()) {
                    // decodeStream returns null for data it cannot decode. That, like any
                    // exception, leaves bmp null, and nothing is posted.
                    bmp = BitmapFactory.decodeStream(input);
                }
            } catch (Exception ignored) {
                // no-op
            } finally {
                if (conn != null) conn.disconnect();
            }

            if (bmp != null) {
                Bitmap scaled = scaleForLargeIcon(bmp);
                // Applied on the main looper, where commands and the ticker change the states, to
                // the state current for this id, so newer text is kept. If the id was dismissed or
                // stopped meanwhile, the bitmap is dropped.
                handler.post(() -> {
                    NotificationState latest = statesById.get(notificationId);
                    if (latest == null) return;
                    latest.largeIcon = scaled;
                    Notification n = buildNotification(latest);
                    notifyNotification(notificationId, n);
                });
            }
        }).start();
    }

    /**
     * Resizes to the platform's large-icon dimensions without keeping the aspect ratio. It returns
     * the input unchanged when those dimensions are not positive or already match.
     */
    private Bitmap scaleForLargeIcon(Bitmap bitmap) {
        if (bitmap == null) return null;

        int targetW = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int targetH = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        if (targetW <= 0 || targetH <= 0) {
            return bitmap;
        }

        if (bitmap.getWidth() == targetW && bitmap.getHeight() == targetH) {
            return bitmap;
        }

        // The filter flag set to true smooths the result when scaling.
        return Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
    }

    private void ensureChannel(NotificationState state) {
        // Without a channel id there is nothing to create; parseState already rejects such
        // payloads.
        if (state == null || state.channelId == null || state.channelId.isEmpty()) return;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // A missing name falls back to the channel id, since a channel needs a name.
        String channelName = state.channelName == null ? state.channelId : state.channelName;
        String channelDescription = state.channelDescription;
        int importance = mapImportance(state.channelImportance);

        NotificationChannel channel = nm.getNotificationChannel(state.channelId);
        // On an existing channel only the description is applied; the payload's name and
        // importance take effect only when the channel is first created.
        if (channel != null) {
            // Channel already exists; update description if provided.
            if (channelDescription != null) {
                channel.setDescription(channelDescription);
            }
            nm.createNotificationChannel(channel);
            return;
        }

        channel = new NotificationChannel(state.channelId, channelName, importance);
        if (channelDescription != null) {
            channel.setDescription(channelDescription);
        }
        nm.createNotificationChannel(channel);
    }

    private int mapImportance(String importanceStr) {
        // Matches "high" or "low" case-insensitively; null or any other value maps to
        // IMPORTANCE_DEFAULT.
        if (importanceStr == null) return NotificationManager.IMPORTANCE_DEFAULT;

        if ("high".equalsIgnoreCase(importanceStr)) return NotificationManager.IMPORTANCE_HIGH;
        if ("low".equalsIgnoreCase(importanceStr)) return NotificationManager.IMPORTANCE_LOW;
        return NotificationManager.IMPORTANCE_DEFAULT;
    }

    private NotificationState parseState(Intent intent) {
        NotificationState st = new NotificationState();

        st.notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);
        st.channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
        st.channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME);
        st.channelDescription = intent.getStringExtra(EXTRA_CHANNEL_DESCRIPTION);
        st.channelImportance = intent.getStringExtra(EXTRA_CHANNEL_IMPORTANCE);

        st.title = intent.getStringExtra(EXTRA_TITLE);
        st.text = intent.getStringExtra(EXTRA_TEXT);
        st.largeIconUrl = intent.getStringExtra(EXTRA_LARGE_ICON_URL);

        st.defaultActionId = intent.getStringExtra(EXTRA_DEFAULT_ACTION_ID);

        // `largeIconUrl` is fetched asynchronously. Preserve the previously decoded
        // bitmap for this notificationId so it is not lost on updates.
        NotificationState previous = statesById.get(st.notificationId);
        if (previous != null) {
            st.largeIcon = previous.largeIcon;
        }

        String actionsJson = intent.getStringExtra(EXTRA_ACTIONS);
        st.actions = parseActions(actionsJson);
        st.defaultDeepLinkUrl = findDefaultDeepLinkUrl(st.actions, st.defaultActionId);

        // -1 marks an absent extra. Zero or negative intervals also become null, which keeps the
        // ticker off for this state.
        long every = intent.getLongExtra(EXTRA_UPDATE_EVERY_MS, -1);
        st.updateEveryMs = every > 0 ? every : null;

        String updateSpecJson = intent.getStringExtra(EXTRA_UPDATE_SPEC);
        st.countdownSpec = parseCountdownSpec(updateSpecJson);

        // Stamps the countdown against the moment this intent is parsed, so each UPDATE restarts
        // the baseline from its new remainingMs.
        if (st.countdownSpec != null) {
            // Countdown baseline: remaining time as of now on the elapsed-realtime clock
            st.baselineRemainingMs = Math.max(0, st.countdownSpec.remainingMs);
            st.baselineElapsedMs = SystemClock.elapsedRealtime();
            // Without a positive interval, nextUpdateAtElapsedMs stays 0 and the ticker skips this
            // state.
            if (every > 0) {
                st.nextUpdateAtElapsedMs = st.baselineElapsedMs + every;
            }
        }

        // This check comes after the bitmap carry-over and the baseline, but a rejected state is
        // never stored, so that work is discarded.
        if (st.channelId == null || st.channelId.isEmpty()) {
            return null;
        }

        // Missing title/text default to empty strings.
        if (st.title == null) st.title = "";
        if (st.text == null) st.text = "";

        return st;
    }

    private List<NotificationAction> parseActions(String actionsJson) {
        // Returns an empty list, never null, for absent input.
        if (actionsJson == null || actionsJson.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            JSONArray arr = new JSONArray(actionsJson);
            List<NotificationAction> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws on an entry that is not an object, and any parse error
                // drops the whole list, not just the bad entry.
                JSONObject o = arr.getJSONObject(i);
                NotificationAction a = new NotificationAction();
                // Missing fields become empty strings. An empty title later hides the action, and
                // an empty link opens the app without data.
                a.id = o.optString("id", "");
                a.title = o.optString("title", "");
                a.deepLinkUrl = o.optString("deepLinkUrl", "");
                list.add(a);
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private String findDefaultDeepLinkUrl(List<NotificationAction> actions, String defaultActionId) {
        // The first action whose id equals defaultActionId wins. No match, no id or no actions
        // gives an empty string, which builds a tap intent without data.
        if (actions == null || actions.isEmpty() || defaultActionId == null) return "";
        for (NotificationAction a : actions) {
            if (a != null && defaultActionId.equals(a.id)) {
                return a.deepLinkUrl == null ? "" : a.deepLinkUrl;
            }
        }
        return "";
    }

    private CountdownUpdateSpec parseCountdownSpec(String updateSpecJson) {
        if (updateSpecJson == null || updateSpecJson.isEmpty()) return null;

        try {
            JSONObject obj = new JSONObject(updateSpecJson);
            String type = obj.optString("type", "");
            // Only type countdown_text is recognized. Any other type, a missing or negative
            // remainingMs, or malformed JSON yields null and no countdown, while a remainingMs of
            // 0 is accepted.
            if (!"countdown_text".equals(type)) return null;

            CountdownUpdateSpec spec = new CountdownUpdateSpec();
            spec.remainingMs = obj.optLong("remainingMs", -1);
            spec.template = obj.optString("template", "");
            if (spec.remainingMs < 0) return null;
            return spec;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Mutable per-id snapshot of the last payload. The ticker rewrites text and
     * nextUpdateAtElapsedMs in place, and a finished icon download sets largeIcon.
     */
    private static class NotificationState {
        int notificationId;

        String channelId;
        String channelName;
        String channelDescription;
        String channelImportance;

        String title;
        String text;
        String largeIconUrl;
        Bitmap largeIcon;

        List<NotificationAction> actions;
        String defaultActionId;
        String defaultDeepLinkUrl;

        Long updateEveryMs;
        CountdownUpdateSpec countdownSpec;

        /**
         * Countdown baseline: the remaining milliseconds and the elapsedRealtime at which that
         * value held. The ticker derives the current remaining time from both, and a
         * nextUpdateAtElapsedMs of 0 means never scheduled.
         */
        long baselineRemainingMs;
        long baselineElapsedMs;
        long nextUpdateAtElapsedMs;
    }

    /**
     * One parsed action button. Its fields are empty strings rather than null when built by
     * parseActions.
     */
    private static class NotificationAction {
        String id;
        String title;
        String deepLinkUrl;
    }

    /**
     * A parsed countdown_text spec: remainingMs is at least 0 and template may be empty.
     */
    private static class CountdownUpdateSpec {
        long remainingMs;
        String template;
    }
}
