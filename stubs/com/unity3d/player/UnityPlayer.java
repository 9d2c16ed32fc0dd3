// Stand-in for the Unity engine's UnityPlayer (the engine isn't rebuilt): each message to the game
// is written to the log under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", gameObject + " " + method + " " + message);
    }
}
