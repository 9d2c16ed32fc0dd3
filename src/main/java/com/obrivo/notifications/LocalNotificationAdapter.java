/*
 * Schedules local notifications as alarms that broadcast to LocalBroadcastReceiver at a given
 * time, and cancels them. A single shared instance holds the activity set by Init, which must run
 * before any scheduling or cancelling call. Ordinary notifications take request codes from a
 * counter cycling through 0 to 99, the range the cancel method clears. Uncancelable ones use 1000
 * plus their id, outside that range, so the cancel loop does not reach them.
 */
package com.obrivo.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obrivo.MainActivity;
import com.obrivo.external.Utils;

public class LocalNotificationAdapter {

	static private LocalNotificationAdapter instance = new LocalNotificationAdapter();

	/**
	 * Next request code for CreateScheduledNotification. It wraps from 99 back to 0, so at most
	 * 100 ordinary alarms exist at once, and the 101st in a row replaces the alarm holding code 0.
	 */
	private int intentId = 0;
	private final int maxNotificationsAmount = 100;

	private Activity _activity;

	static public LocalNotificationAdapter GetInstance() {
		return instance;
	}

	public LocalNotificationAdapter() {
	}

	public void Init() {
		_activity = MainActivity._activity;
	}

	public void CreateScheduledNotification(String notify_id, String title, String text, String time) {
		if (time == null || time.equals("")) {
			Utils.Log("CreateScheduledNotification return " + time);
			return;
		}

		// time is a decimal count of seconds, and a non-number throws NumberFormatException to the
		// caller. For example, "3600" is below 1000000, so the alarm is set one hour from now,
		// while "2000000" is taken as absolute and lies in the past.
		long millis = Integer.valueOf(time) * 1000L;

		// small values are relative seconds from now, larger ones absolute epoch seconds
		if(Integer.valueOf(time) < 1000000)
			millis += System.currentTimeMillis();

		Utils.Log(System.currentTimeMillis() + "   / " + millis + "   " + (millis - System.currentTimeMillis()));

		AlarmManager alarmManager = (AlarmManager) _activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		// The code is taken and the counter advanced before the past-time check, so an outdated
		// entry still uses up a code.
		int current_intentId = intentId;
		intentId++;

		if (intentId == maxNotificationsAmount)
			intentId = 0;

		if (millis < System.currentTimeMillis()) {
			Utils.Log("LocalNotificationAdapter.OutOfDate " + current_intentId);
			return;
		}

		Intent intent = new Intent(_activity, LocalBroadcastReceiver.class);
		intent.putExtra("notify.title", title);
		intent.putExtra("notify.text", text);
		intent.putExtra("notify.id", notify_id);
		intent.putExtra("notify.type", "local");
        // Drawable ids are looked up by name; getIdentifier returns 0 when no such drawable
        // exists, which the receiver treats as absent.
        int app_icon_id = MainActivity._activity.getResources().getIdentifier("app_icon", "drawable", MainActivity._activity.getPackageName());
        int notify_icon_id = MainActivity._activity.getResources().getIdentifier("notify_icon", "drawable", MainActivity._activity.getPackageName());
		intent.putExtra("notify.app_icon", app_icon_id);
		intent.putExtra("notify.notify_icon", notify_icon_id);

		// An RTC alarm does not wake the device; it is delivered once the device is awake.
		// FLAG_UPDATE_CURRENT writes this intent's extras into any pending intent already holding
		// this request code.
		alarmManager.set(AlarmManager.RTC, millis,
				PendingIntent.getBroadcast(_activity.getApplicationContext(),
						current_intentId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void CreateScheduledNotificationUncancelable(String notify_id, String title, String text, String time) {

		// Unlike the cancelable path, time is always taken as absolute epoch seconds and no past
		// check is made. notify_id must be a decimal integer; for example, "7" gives request code
		// 1007.
		int intentId = 1000 + Integer.valueOf(notify_id);

		long millis = Integer.valueOf(time) * 1000L;

		AlarmManager alarmManager = (AlarmManager) _activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(_activity, LocalBroadcastReceiver.class);
		intent.putExtra("notify.title", title);
		intent.putExtra("notify.text", text);
		intent.putExtra("notify.id", notify_id);
		intent.putExtra("notify.type", "local");
        int app_icon_id = MainActivity._activity.getResources().getIdentifier("app_icon", "drawable", MainActivity._activity.getPackageName());
        int notify_icon_id = MainActivity._activity.getResources().getIdentifier("notify_icon", "drawable", MainActivity._activity.getPackageName());
        intent.putExtra("notify.app_icon", app_icon_id);
		intent.putExtra("notify.notify_icon", notify_icon_id);

		alarmManager.set(AlarmManager.RTC, millis,
				PendingIntent.getBroadcast(_activity.getApplicationContext(),
						intentId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void CancelShceduledNotifications() {

		AlarmManager alarmManager = (AlarmManager) _activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		// The cancel intent carries no extras, but pending intent matching ignores extras, so it
		// matches the alarm set with each request code from 0 to 99.
		for (int i = 0; i < maxNotificationsAmount; i++) {
			Intent intent = new Intent(_activity, LocalBroadcastReceiver.class);
			alarmManager.cancel(PendingIntent.getBroadcast(_activity.getApplicationContext(), i, intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}
}
