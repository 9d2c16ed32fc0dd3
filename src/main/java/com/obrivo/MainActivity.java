/*
 * Hosts the engine's activity and ties the native modules to its lifecycle. Creation starts
 * billing, the social login and both kinds of notification. Results of started activities go to
 * billing and then to the social module. Resume, pause and destroy go to the local notification
 * manager.
 */
package com.obrivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mirerex.puzzle.cards.R;
import com.obrivo.external.Billing;
import com.obrivo.external.Vkontakte;
import com.obrivo.notifications.LocalNotificationAdapter;
import com.obrivo.notifications.LocalNotificationMng;
import com.obrivo.notifications.RemoteNotification;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{
    public static Activity _activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the static reference is already filled while the engine's
        // own creation runs.
        _activity = this;
        super.onCreate(savedInstanceState);

        Billing.GetInstance().Init();
        Vkontakte.GetInstance().InitActivity();
        LocalNotificationAdapter.GetInstance().Init();
        RemoteNotification.Init();
        // GcmIntentService reads the small icon of a push from here.
        getSharedPreferences("_resources_", MODE_PRIVATE).edit().putInt("notify_icon", R.drawable.notify_icon).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither return value is checked, so both handlers see every result in this order.
        Billing.GetInstance().onActivityResult(requestCode, resultCode, data);
        Vkontakte.GetInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalNotificationMng.GetInstance().onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalNotificationMng.GetInstance().onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Runs before super.onDestroy, the reverse of resume and pause, which call the manager
        // after super.
        LocalNotificationMng.GetInstance().onDestroy();
        super.onDestroy();
    }
}
