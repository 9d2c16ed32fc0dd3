/*
 * Turns an incoming push message, delivered as intent extras to a background service, into a
 * system notification. onHandleIntent passes the extras to sendNotification, which reads the text
 * fields and downloads the optional picture and icon on the service's worker thread. It then picks
 * one of four layouts, depending on which downloads succeeded. The result is posted only when the
 * app is not in the foreground or the message is marked important. The small icon is a resource id
 * that must already be stored in the "_resources_" preferences; without it nothing is shown.
 */
package com.obrivo.notifications;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.obrivo.MainActivity;
import com.obrivo.external.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the blocking
 * downloads in sendNotification can run here.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.v("AndroidLog", "GcmIntentService::onHandleIntent");

		Bundle extras = intent.getExtras();

		// An empty bundle produces no notification but still reaches the wake lock release below.
		// Any exception escaping sendNotification is logged and swallowed.
		if (!extras.isEmpty()) {
			try {
				sendNotification(extras);
			} catch (Exception e) {
				Log.v("AndroidLog", "GcmIntentService::ERROR");
				e.printStackTrace();
			}
		}
		// Releases the wake lock taken by the starting receiver once the work (downloads included)
		// is done; failures are caught above, so the lock is released even when handling fails.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(Bundle bundle) {

		Log.v("AndroidLog", "GcmIntentService::" + " sendNotification" + bundle);
		String message = bundle.getString("message");
		Log.v("AndroidLog", "GcmIntentService::" + " message " + message);
		String title = bundle.getString("title");
		Log.v("AndroidLog", "GcmIntentService::" + " title " + title);
		String img = bundle.getString("img");
		Log.v("AndroidLog", "GcmIntentService::" + " img " + img);
		String icon = bundle.getString("icon");
		Log.v("AndroidLog", "GcmIntentService::" + " icon " + icon);
		String data = bundle.getString("v_data");
		Log.v("AndroidLog", "GcmIntentService::" + " data " + data);

		// Only the exact string "true" marks a message important; a missing key or any other
		// value, even "TRUE", leaves it false.
		boolean important = false;
		if (bundle.getString("important") != null)
			important = bundle.getString("important").equals("true");
		Log.v("AndroidLog", "GcmIntentService::" + " important " + important);

		final Context context = getApplicationContext();
		final String contextPackage = context.getPackageName();

		if (title == null || title.length() == 0) {
			title = "Slash Arena: Online";
		}

		Log.v("AndroidLog", "GcmIntentService::" + " Start handling images");

		// The small icon is a resource id stored under "notify_icon", and -1 means none was
		// stored. In that case the message is dropped here, before either download starts.
		SharedPreferences settings = getSharedPreferences("_resources_", Context.MODE_PRIVATE);
		int notifyIconDef = settings.getInt("notify_icon", -1);
		if (notifyIconDef == -1) {
			Log.v("AndroidLog", "GcmIntentService::" + " NOTIFICATION ICON NOT SETTED");
			return;
		}

		Bitmap bitImg = null;
		// Each download fails on its own: a malformed or unreachable URL throws an IOException
		// (MalformedURLException is one), which leaves that bitmap null and moves on.
		try {
			URL urlImage = new URL(img);
			InputStream urlImageStream = (InputStream) urlImage.getContent();
			bitImg = BitmapFactory.decodeStream(urlImageStream);
			urlImageStream.close();
			Log.v("AndroidLog", "GcmIntentService::" + " image loaded");
		} catch (IOException ex) {
			Log.v("AndroidLog", "GcmIntentService::" + " ! image loaded ");
		}

		Bitmap bitIcon = null;
		try {
			Log.v("AndroidLog", "GcmIntentService::" + " icon loaded");
			URL urlIcon = new URL(icon);
			InputStream urlIconStream = (InputStream) urlIcon.getContent();
			bitIcon = BitmapFactory.decodeStream(urlIconStream);
			urlIconStream.close();

			// The icon is scaled to a 64 dp square in pixels; at density 2.0 that is 128 x 128,
			// and at 1.5 it is 96 x 96.
			int iconDP = 64;
			final float scale = getResources().getDisplayMetrics().density;
			int iconPX = (int) (iconDP * scale);
			// Content that is no image decodes to null and is left out, as a failed download is.
			if (bitIcon != null)
				bitIcon = Bitmap.createScaledBitmap(bitIcon, iconPX, iconPX, true);
		} catch (IOException ex) {
			Log.v("AndroidLog", "GcmIntentService::" + " ! icon loaded ");
		}

		// The big-text style set here stays only when just the icon loaded; each other branch
		// below sets its own style.
		NotificationCompat.Builder bNot = new NotificationCompat.Builder(this)
				.setSmallIcon(notifyIconDef)
				.setContentTitle(title)
				.setTicker(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setAutoCancel(true)
				.setDefaults(android.app.Notification.DEFAULT_SOUND);

		// Picture and icon give a big picture with the icon as its expanded large icon. Picture
		// only gives a big picture with the message as summary. Icon only gives a collapsed large
		// icon and keeps the big text. Neither gives big text again.
		if (bitImg != null && bitIcon != null) {
			bNot.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(bitImg)
					.setSummaryText(message)
					.bigLargeIcon(bitIcon));
			Log.v("AndroidLog", "Received Push Style #1");
		} else if (bitImg != null) {
			bNot.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(bitImg)
					.setSummaryText(message));
			Log.v("AndroidLog", "Received Push Style #2");
		} else if (bitIcon != null) {
			bNot.setLargeIcon(bitIcon);
			Log.v("AndroidLog", "Received Push Style #3");
		} else {
			bNot.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			Log.v("AndroidLog", "Received Push Style #4");
		}

		Log.v("AndroidLog", "GcmIntentService: start finding app");

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

		// Set when any foreground process has the same name as the package, which by default is
		// the name of the app's main process.
		boolean isFogreground = false;
		for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				if (contextPackage.equals(processInfo.processName)) {
					Utils.Log("Notification : app found in foreground process");
					isFogreground = true;
				}
			}
		}

		Log.v("AndroidLog", "GcmIntentService: find results: " + isFogreground);

		// A push is shown when the app is not in the foreground, and always when it is important;
		// otherwise it is only logged.
		if (!isFogreground || important) {

			Intent intent = new Intent(this, MainActivity.class);

			// Request code 1, as the notification id, so that the local notification's pending intent
			// (request code 0) neither cancels nor replaces this one.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			bNot.setContentIntent(contentIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 1 is fixed, so each push replaces one still shown from an earlier push instead of
			// stacking.
			mNotificationManager.notify(1, bNot.build());

			Utils.Log("Notification : NOTIFICATION HANDLED");
		}

		Log.v("AndroidLog", "GcmIntentService::" + " finish");
	}
}
