/*
 * Stand-in for the Unity engine's player view (the host program is not part of this project).
 * It only keeps the activity the engine runs in and records, logs and prints every message the
 * Java side sends to the game's C# objects.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;
	/** Each message sent to the engine: {object, method, message}, oldest first. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String obj, String method, String msg) {
		synchronized (messages) {
			messages.add(new String[] { obj, method, msg });
		}
		Log.i("Unity", obj + "." + method + "(" + msg + ")");
		System.out.println("engine <- " + obj + "." + method + ": " + msg);
	}
}
