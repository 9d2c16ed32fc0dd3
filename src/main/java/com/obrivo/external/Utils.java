/*
 * Writes debug log lines under one fixed tag, AndroidLog.
 */
package com.obrivo.external;

import android.util.Log;

public class Utils
{
    public static void Log(String message)
    {
        Log.d("AndroidLog", message);
    }
}
