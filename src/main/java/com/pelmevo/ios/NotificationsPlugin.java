/*
 * Exposes a Capacitor plugin that lets the web layer drive ongoing notifications by turning each
 * JavaScript call into an intent for NotificationsService, and lets it check and request the
 * notification permission. start, update, dismissNotification and dismissAll copy the call's
 * options into intent extras under the service's EXTRA_ keys and pick one of its four actions.
 * Each of them resolves the call with an empty object as soon as the intent is handed off, so the
 * JavaScript side learns nothing about whether the service posted anything. The two permission
 * methods resolve with a granted flag and ask the user only when the platform has the runtime
 * permission and it is not yet held.
 */
package com.pelmevo.ios;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The alias ties the runtime permission to the name passed to requestPermissionForAlias below, and
 * the plugin name is the one the JavaScript side looks the plugin up by.
 */
@CapacitorPlugin(
    name = "Notifications",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class NotificationsPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // Missing options come back null. Each string is put as an extra even when null, and the
        // service drops the whole command when channelId is null or empty.
        Integer notificationId = call.getInt("notificationId");
        String channelId = call.getString("channelId");
        String channelName = call.getString("channelName");
        String channelDescription = call.getString("channelDescription");
        String channelImportance = call.getString("channelImportance");

        String title = call.getString("title");
        String text = call.getString("text");
        String largeIconUrl = call.getString("largeIconUrl");

        String actions = call.getString("actions");
        String defaultActionId = call.getString("defaultActionId");

        Integer updateEveryMs = call.getInt("updateEveryMs");
        String updateSpec = call.getString("updateSpec");

        Context context = getContext();
        Intent intent = new Intent(context, NotificationsService.class);
        intent.setAction(NotificationsService.ACTION_START);

        // notificationId is put only when given; otherwise the service falls back to
        // DEFAULT_NOTIFICATION_ID.
        if (notificationId != null) intent.putExtra(NotificationsService.EXTRA_NOTIFICATION_ID, notificationId.intValue());
        intent.putExtra(NotificationsService.EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(NotificationsService.EXTRA_CHANNEL_NAME, channelName);
        intent.putExtra(NotificationsService.EXTRA_CHANNEL_DESCRIPTION, channelDescription);
        intent.putExtra(NotificationsService.EXTRA_CHANNEL_IMPORTANCE, channelImportance);
        intent.putExtra(NotificationsService.EXTRA_TITLE, title);
        intent.putExtra(NotificationsService.EXTRA_TEXT, text);
        intent.putExtra(NotificationsService.EXTRA_LARGE_ICON_URL, largeIconUrl);
        intent.putExtra(NotificationsService.EXTRA_ACTIONS, actions);
        intent.putExtra(NotificationsService.EXTRA_DEFAULT_ACTION_ID, defaultActionId);
        // Widened to long because the service reads it with getLongExtra, which returns its
        // default of -1 for an int extra and so would turn periodic updates off.
        if (updateEveryMs != null) intent.putExtra(NotificationsService.EXTRA_UPDATE_EVERY_MS, (long) updateEveryMs);
        intent.putExtra(NotificationsService.EXTRA_UPDATE_SPEC, updateSpec);

        // startForegroundService obliges the service to call startForeground soon after, and its
        // ACTION_START branch does so.
        context.startForegroundService(intent);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void update(PluginCall call) {
        Integer notificationId = call.getInt("notificationId");
        String channelId = call.getString("channelId");
        String channelName = call.getString("channelName");
        String channelDescription = call.getString("channelDescription");
        String channelImportance = call.getString("channelImportance");

        String title = call.getString("title");
        String text = call.getString("text");
        String largeIconUrl = call.getString("largeIconUrl");

        String actions = call.getString("actions");
        String defaultActionId = call.getString("defaultActionId");

        Integer updateEveryMs = call.getInt("updateEveryMs");
        String updateSpec = call.getString("updateSpec");

        Context context = getContext();
        Intent intent = new Intent(context, NotificationsService.class);
        intent.setAction(NotificationsService.ACTION_UPDATE);

        if (notificationId != null) intent.putExtra(NotificationsService.EXTRA_NOTIFICATION_ID, notificationId.intValue());
        intent.putExtra(NotificationsService.EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(NotificationsService.EXTRA_CHANNEL_NAME, channelName);
        intent.putExtra(NotificationsService.EXTRA_CHANNEL_DESCRIPTION, channelDescription);
        intent.putExtra(NotificationsService.EXTRA_CHANNEL_IMPORTANCE, channelImportance);
        intent.putExtra(NotificationsService.EXTRA_TITLE, title);
        intent.putExtra(NotificationsService.EXTRA_TEXT, text);
        intent.putExtra(NotificationsService.EXTRA_LARGE_ICON_URL, largeIconUrl);
        intent.putExtra(NotificationsService.EXTRA_ACTIONS, actions);
        intent.putExtra(NotificationsService.EXTRA_DEFAULT_ACTION_ID, defaultActionId);
        if (updateEveryMs != null) intent.putExtra(NotificationsService.EXTRA_UPDATE_EVERY_MS, (long) updateEveryMs);
        intent.putExtra(NotificationsService.EXTRA_UPDATE_SPEC, updateSpec);

        // Plain startService: the service's update branch only reposts and never calls
        // startForeground, so this path does not promote the service.
        context.startService(intent);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void dismissNotification(PluginCall call) {
        Integer notificationId = call.getInt("notificationId");

        Context context = getContext();
        Intent intent = new Intent(context, NotificationsService.class);
        intent.setAction(NotificationsService.ACTION_DISMISS);

        // Without notificationId the service cancels DEFAULT_NOTIFICATION_ID.
        if (notificationId != null) intent.putExtra(NotificationsService.EXTRA_NOTIFICATION_ID, notificationId.intValue());

        context.startService(intent);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void dismissAll(PluginCall call) {
        Context context = getContext();

        Intent intent = new Intent(context, NotificationsService.class);
        // ACTION_STOP clears every tracked notification and stops the service, not just one id.
        intent.setAction(NotificationsService.ACTION_STOP);

        context.startService(intent);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void hasNotificationsPermission(PluginCall call) {
        JSObject ret = new JSObject();

        // Before API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so granted is
        // reported as true without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }

        boolean granted = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestNotificationsPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }

        // Already held, so the call resolves at once instead of showing a prompt.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }

        // The callback is found by this method name, so renaming notificationsPermsCallback means
        // changing this string too; the call stays pending until the user answers.
        requestPermissionForAlias("notifications", call, "notificationsPermsCallback");
    }

    @PermissionCallback
    private void notificationsPermsCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // Re-checks the permission itself rather than reading a result, so a dismissed prompt
        // simply reports false.
        boolean granted = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        ret.put("granted", granted);
        call.resolve(ret);
    }
}
