/*
 * Starts the game activity under Robolectric and checks two things: an engine command's reply
 * reaches the object and method named in its JSON, and the engine's current activity is this one.
 */
package com.selterix.allstars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.selterix.sdk.Selterix;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {

	@Test
	public void startJoinsTheSdkToTheEngine() {
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		// Cleared after setup so that index 0 holds this command's reply.
		UnityPlayer.messages.clear();

		Selterix.SendMsg("SetGameEnvironment", "{\"type\":\"STG\",\"obj\":\"Game\",\"method\":\"OnEnv\"}");

		assertArrayEquals(new String[] { "Game", "OnEnv", "" }, UnityPlayer.messages.get(0));
		assertSame(activity, UnityPlayer.currentActivity);
	}
}
