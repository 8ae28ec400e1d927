/*
 * Stand-in for Unity's game activity: a plain Activity, so the project's activity runs without the
 * engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerGameActivity extends Activity {
}
