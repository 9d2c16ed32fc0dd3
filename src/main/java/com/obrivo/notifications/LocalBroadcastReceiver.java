/*
 * Builds and shows a scheduled local notification when an alarm broadcast arrives. onReceive reads
 * the title and text extras and hands them, with the intent, to createInfoNotification. That
 * method reads the icon ids and makes an intent that reopens the main activity with the same
 * notify.* extras. It posts the notification under id 0, with sound, vibration and lights outside
 * quiet hours.
 */
package com.obrivo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obrivo.MainActivity;
import com.obrivo.external.Utils;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LocalBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Utils.Log("LocalBroadcastReceiver.onReceive");

		String notify_title = intent.getStringExtra("notify.title");
		String notify_text = intent.getStringExtra("notify.text");

		createInfoNotification(notify_title, notify_text, context, intent);
	}

	public void createInfoNotification(String title, String text, Context context, Intent intent) {

		// Both icon extras default to 0, meaning no resource, which is also what the scheduler
		// stores when a drawable name is not found.
		int app_icon = intent.getIntExtra("notify.app_icon", 0);
		int notify_icon = intent.getIntExtra("notify.notify_icon", 0);

        Log.d("AndroidLog","LocalNotification app_icon:"+app_icon);

		Bitmap bitImg = null;
		// The app icon becomes a 64 dp square large icon; at density 3.0 that is 192 pixels a
		// side.
		if (app_icon != 0) {
			bitImg = BitmapFactory.decodeResource(context.getResources(), app_icon);
			final float scale = context.getResources().getDisplayMetrics().density;
			int iconDP = 64;
			int iconPX = (int) (iconDP * scale);
			bitImg = Bitmap.createScaledBitmap(bitImg, iconPX, iconPX, true);
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intentToFire = new Intent(context, MainActivity.class);
		intentToFire.putExtra("notify.title", intent.getStringExtra("notify.title"));
		intentToFire.putExtra("notify.text", intent.getStringExtra("notify.text"));
		intentToFire.putExtra("notify.id", intent.getStringExtra("notify.id"));
		intentToFire.putExtra("notify.type", intent.getStringExtra("notify.type"));
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the
		// activity receives this notification's extras rather than an older set.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setTicker(text)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setDefaults(android.app.Notification.DEFAULT_ALL);

		// A notification needs a small icon: without a notify icon the app's own icon stands in.
		builder.setSmallIcon(notify_icon != 0 ? notify_icon : context.getApplicationInfo().icon);
		if(bitImg != null){
			builder.setLargeIcon(bitImg);
		}

		// From 21:00 through 10:59 the notification is posted silently, since setDefaults(0)
		// removes sound, vibration and lights. For example, hours 22 and 10 are quiet and hour 11
		// is not.
		Date date = new Date(System.currentTimeMillis());
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		Log.d("AndroidLog","LocalNotification fire hour:"+hour);
		if(hour >= 21 || hour <= 10) {
		   builder.setDefaults(0);
		}

		Notification notification = builder.getNotification();
		// Id 0 is fixed, so a newer local notification replaces one still shown.
		mNotificationManager.notify(0, notification);
	}
}
