/*
 * Keeps the application instance in a static field and starts the social SDK once per process,
 * after the platform's own setup.
 */
package com.obrivo;

import android.app.Application;

import com.obrivo.external.Vkontakte;

public class MainApplication extends Application
{
    public static Application _application;

    @Override
    public void onCreate()
    {
        super.onCreate();
        _application = this;
        // VKSdk.initialize must run from Application.onCreate.
        Vkontakte.GetInstance().Init();
    }
}
