/*
 * Hosts the engine's player view as its content and starts the SDK in onCreate. The SDK's network
 * receiver is registered in onResume and unregistered in onPause, so it is only registered while
 * the activity is resumed. Activity results go first to the store plugin and then to the SDK, and
 * RecvMsg passes the SDK's messages on to the engine.
 */
package com.selterix.allstars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selterix.sdk.Selterix;
import com.selterix.sdk.UnityMessageListener;
import com.telvero.plugin.storekit.Storekit;
import com.unity3d.player.UnityPlayer;

/**
 * The game's main activity: it hosts the engine's player, joins the SDK and hands the SDK's
 * messages on to the engine.
 */
public class UnityPlayerNativeActivity extends Activity implements UnityMessageListener {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		Selterix.initSelterix(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(Selterix.getNetworkReceiver(), Selterix.getIntentFilter());
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, the reverse of the order used in onResume.
		unregisterReceiver(Selterix.getNetworkReceiver());
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Storekit.handleActivityResult(requestCode, resultCode, data);
		Selterix.onActivtyResult(this, requestCode, resultCode, data);
	}

	@Override
	public void RecvMsg(String ObjectName, String MethodName, String Msg) {
		UnityPlayer.UnitySendMessage(ObjectName, MethodName, Msg);
	}
}
