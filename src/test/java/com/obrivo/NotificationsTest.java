/*
 * Tests the app's local and push notifications by running GameStart steps, then reading the
 * scheduled alarms and posted notifications from Robolectric's shadows. Queued notifications are
 * checked around pause, resume and destroy, and important ones are checked as soon as they are
 * added. localNotificationAt calls the receiver directly after shifting the default time zone, so
 * the device's local hour takes a chosen value.
 */
package com.obrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;
import com.obrivo.notifications.LocalBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Before
    public void launch() {
        // Each test starts from a freshly launched activity with a store that sells nothing.
        GameStart.launch(new PlayBillingService(""));
    }

    static List<String> alarms() {
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) GameStart.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("notify.id") + " " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("notify.title"));
        return alarms;
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) GameStart.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String important(int id, long secondsAhead) {
        // The trigger time is in epoch seconds: with the clock at 1,000,000 ms and 600 seconds
        // ahead, the last argument is 1600.
        return "LocalNotificationMng.AddImportant(" + id + ",Event,Tournament," + (System.currentTimeMillis() / 1000 + secondsAhead) + ")";
    }

    @Test
    public void queuedAlarmsSetOnPauseAndCancelledOnResume() throws Exception {
        GameStart.step("LocalNotificationMng.AddToQueue(1,Chest,Ready,60)");
        GameStart.step(important(7, 600));
        // While the activity is resumed, only the important entry is scheduled; the queued one
        // waits.
        assertEquals("[7 Event]", alarms().toString());
        GameStart.step("pause");
        assertTrue(alarms().contains("1 Chest"));
        GameStart.step("resume");
        // Resuming must cancel the queued alarm again and leave the important one in place.
        assertEquals("[7 Event]", alarms().toString());
    }

    @Test
    public void queueRules() throws Exception {
        GameStart.step("LocalNotificationMng.AddToQueue(3,Old,Text,60)");
        // A second AddToQueue with the same id is expected to replace the first, so only "3 New"
        // appears after the pause.
        GameStart.step("LocalNotificationMng.AddToQueue(3,New,Text,60)");
        GameStart.step("LocalNotificationMng.AddToQueue(4,Past,Text,1000000)");
        GameStart.step("pause");
        assertTrue(alarms().contains("3 New"));
        assertTrue(!alarms().contains("3 Old") && !alarms().toString().contains("4 Past"));
    }

    @Test
    public void queueSetOnceWhenPausedThenDestroyed() throws Exception {
        GameStart.step("LocalNotificationMng.AddToQueue(5,Daily,Bonus,60)");
        GameStart.step("pause");
        GameStart.controller.stop().destroy();
        // Destroying the paused activity must not schedule id 5 a second time.
        assertEquals(1, alarms().stream().filter("5 Daily"::equals).count());
    }

    @Test
    public void firedAlarmPostsItsNotification() throws Exception {
        GameStart.step(important(8, 60));
        GameStart.step("alarms");
        Notification notification = notifications().get(0);
        assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tournament", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open MainActivity and pass the notification id as a string
        // extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("8", tap.getStringExtra("notify.id"));
    }

    @Test
    public void localNotificationKeepsThePushTapAlive() throws Exception {
        GameStart.step("pause");
        GameStart.step("push(title=Hello,message=Come back)");
        GameStart.step(important(9, 60));
        GameStart.step("alarms");
        NotificationManager manager = (NotificationManager) GameStart.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Relies on the push being posted under id 1; posting the local notification afterwards
        // must not cancel that push's tap intent.
        assertFalse(shadowOf(shadowOf(manager).getNotification(1).contentIntent).isCanceled());
    }

    @Test
    public void alarmWithoutIconsStillHasASmallIcon() {
        assertNotNull(localNotificationAt(15).getSmallIcon());
    }

    @Test
    public void quietHoursClearTheDefaults() {
        assertEquals(0, localNotificationAt(22).defaults);
        assertEquals(Notification.DEFAULT_ALL, localNotificationAt(15).defaults);
    }

    static Notification localNotificationAt(int hour) {
        TimeZone zone = TimeZone.getDefault();
        // offset is chosen so that UTC hour plus offset lands on hour, with offset in -12..11. For
        // hour 22 at UTC hour 3: 22 - 3 + 12 = 31, floorMod 24 gives 7, and 7 - 12 = -5, which
        // formats as "GMT-05:00".
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        try {
            // The intent carries only a title and text, with no id or icon extras; onReceive runs
            // synchronously before the zone is restored.
            new LocalBroadcastReceiver().onReceive(GameStart.app(), new Intent().putExtra("notify.title", "T").putExtra("notify.text", "X"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Takes the most recently posted notification, the one this call produced.
        return notifications().get(notifications().size() - 1);
    }

    @Test
    public void pushShownInBackgroundOrWhenImportant() throws Exception {
        GameStart.step("push(title=Hello,message=Come back,important=false)");
        // A push that isn't important posts nothing while the app is in the foreground.
        assertEquals(0, notifications().size());
        GameStart.step("pause");
        GameStart.step("push(title=Hello,message=Come back,important=false)");
        assertEquals("Hello", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        GameStart.step("resume");
        GameStart.step("push(message=Now,important=true)");
        assertEquals("Now", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushWithoutNotifyIconPostsNothing() throws Exception {
        // Empties the app's "_resources_" preferences, which this test ties to the notify icon; a
        // background push must then post nothing.
        GameStart.app().getSharedPreferences("_resources_", 0).edit().clear().commit();
        GameStart.step("pause");
        GameStart.step("push(title=Hello,message=Come back)");
        assertEquals(0, notifications().size());
    }
}
