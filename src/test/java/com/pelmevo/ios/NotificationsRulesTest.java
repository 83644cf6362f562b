/*
 * Checks the rules the notification jobs rely on, each reached through a start call: how channel
 * names and importance strings are read, how malformed actions, update specs and intervals are
 * dropped, and how the countdown formats and floors the remaining time. Results are read from the
 * shadowed NotificationManager and from the main looper's schedule.
 */
package com.pelmevo.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

/** The rules that the jobs rest on: channel settings, payload parsing and the countdown's time format. */
public class NotificationsRulesTest extends AppHost {

    @Test
    public void channelNameFallsBackToIdAndImportanceToDefault() throws Exception {
        // The importance string is matched regardless of case: 'low' gives IMPORTANCE_LOW.
        call("start", "{'channelId':'quiet','channelImportance':'low','notificationId':1}");
        // 'urgent' is no known importance and falls back to IMPORTANCE_DEFAULT.
        call("start", "{'channelId':'plain','channelImportance':'urgent','notificationId':2}");

        NotificationChannel quiet = notifications().getNotificationChannel("quiet");
        // No channelName was passed, so the name is the channel id.
        assertEquals("quiet", quiet.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, quiet.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications().getNotificationChannel("plain").getImportance());
    }

    @Test
    public void malformedActionsAreDroppedAndMissingFieldsAreEmpty() throws Exception {
        // One entry that is no object discards the whole array, the default tap's URL with it.
        start("'notificationId':1,'defaultActionId':'track','actions':"
                + quoted("[{'id':'track','title':'Track','deepLinkUrl':'pelmevo://orders/1'},5]"));
        Notification dropped = posted(1);
        // null, not an empty array: no action at all was added.
        assertNull(dropped.actions);
        assertNull(opened(dropped.contentIntent).getData());

        // Only a title is given: id and deepLinkUrl are read as empty.
        start("'notificationId':2,'actions':" + quoted("[{'title':'Open'}]"));
        Notification.Action open = posted(2).actions[0];
        assertEquals("Open", open.title.toString());
        // With no deepLinkUrl the action's intent carries no data.
        assertNull(opened(open.actionIntent).getData());
    }

    @Test
    public void malformedUpdateSpecsAndIntervalsGiveNoCountdown() throws Exception {
        start("'notificationId':9");
        // '{type' is not valid JSON, so no countdown is set up.
        start("'notificationId':1,'text':'Bad JSON','updateEveryMs':1000,'updateSpec':'{type'");
        // A type other than countdown_text is ignored.
        start("'notificationId':2,'text':'Other type','updateEveryMs':1000,'updateSpec':"
                + quoted("{'type':'progress','remainingMs':60000}"));
        // A negative remaining time gives no countdown.
        start("'notificationId':3,'text':'Negative','updateEveryMs':1000,'updateSpec':"
                + quoted("{'type':'countdown_text','remainingMs':-1}"));
        // An interval of 0 gives no countdown, even with a valid spec.
        start("'notificationId':4,'text':'No interval','updateEveryMs':0,'updateSpec':"
                + quoted("{'type':'countdown_text','remainingMs':60000}"));

        // Nothing is scheduled, so none of the four specs started a ticker, and the texts below
        // stay as posted.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("Bad JSON", text(posted(1)));
        assertEquals("Other type", text(posted(2)));
        assertEquals("Negative", text(posted(3)));
        assertEquals("No interval", text(posted(4)));
    }

    @Test
    public void remainingTimeShowsHoursAndStopsAtZero() throws Exception {
        // An empty template shows the time alone.
        start("'updateEveryMs':1000,'updateSpec':" + quoted("{'type':'countdown_text','remainingMs':5400999}"));
        int id = NotificationsService.DEFAULT_NOTIFICATION_ID;

        // 5400999 ms is 1 h 30 min and 999 ms; after one 1 s tick 5399999 ms are left, which
        // floors to 1h 29m.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1h 29m", text(posted(id)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(89));
        // 89 minutes more leave 59999 ms, under a minute, shown as 0m.
        assertEquals("0m", text(posted(id)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Past zero the text stays 0m rather than turning negative.
        assertEquals("0m", text(posted(id)));
    }
}
