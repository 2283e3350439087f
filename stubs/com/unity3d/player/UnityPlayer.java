// Stands in for Unity's com.unity3d.player.UnityPlayer: the engine is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	// The game's activity, set by UnityPlayerActivity.onCreate.
	public static Activity currentActivity;

	// Logs one line per message under the tag "UnitySendMessage": object.method(message).
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs, unlike Unity, which delivers the message to the game object.
		Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
	}
}
