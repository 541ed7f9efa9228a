package com.selterix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each connectivity change on to Selterix.SendConnectMsg.
 */
public class NetworkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's contents are not read; the state comes from ConnectivityManager at the
		// moment of the broadcast.
		Selterix.SendConnectMsg(Util.isNetworkAvailable(context));
	}
}
