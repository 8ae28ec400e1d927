/*
 * Stand-in for Unity's player: a message for the game's scripts is handed on to the log (tag
 * "Unity"), so a run can see what the game received.
 */
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
