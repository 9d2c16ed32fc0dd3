package com.obrivo.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives GCM's push broadcast and hands its extras to GcmIntentService, holding a wake lock
 * until the service completes the intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, new Intent(context, GcmIntentService.class).putExtras(intent));
	}
}
