/*
 * Registers the device for push messages in the background and stores the resulting token in
 * Config. Init builds the shared instance from the main activity, and the constructor starts
 * registration at once. A failed registration is logged and not retried.
 */
package com.obrivo.notifications;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.obrivo.Config;
import com.obrivo.MainActivity;
import com.obrivo.external.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class RemoteNotification {

	/**
	 * These fields are static: the messaging client is created once and reused, and the activity
	 * and token are shared by every instance.
	 */
	static private GoogleCloudMessaging gcm;
	static private String token;
	static private Activity mActivity;
	public static RemoteNotification remoteNotificationInstance;

	public static void Init() {
		remoteNotificationInstance = new RemoteNotification(MainActivity._activity);
	}

	public RemoteNotification(Activity activity) {
		mActivity = activity;
		registerInBackground();
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mActivity);
					}
					// register blocks on the network, which is why it runs in doInBackground; the
					// token is saved only when no IOException is thrown.
					token = gcm.register(Config.GetRemoteNotificationSenderId());
					Config.SetRemoteNotificationToken(token);

					Utils.Log("Device registered");
				} catch (IOException ex) {
					Log.v("AndroidLog", "push remote fail " + ex.getMessage());
				}
				return "";
			}

			@Override
			protected void onPostExecute(String msg) {
			}

		}.execute(null, null, null);
	}
}
