/*
 * Logs the SDK's messages under one tag at four levels; Log joins its parts into a single debug
 * message, and every call is dropped while IGNORE_LOG is set.
 */
package com.selterix.sdk;

import android.util.Log;

/**
 * Debug log of the SDK under AppConfig.DEBUG_TAG; silent while AppConfig.IGNORE_LOG is set.
 */
public class DebugM {

	public static void Log(String... sMsgs) {
		StringBuilder sb = new StringBuilder();
		for (String s : sMsgs) {
			// Parts are joined with no separator; a call with no arguments logs an empty message.
			sb.append(s);
		}
		d(sb.toString());
	}

	public static void d(String sMsg) {
		if (!AppConfig.IGNORE_LOG) Log.d(AppConfig.DEBUG_TAG, String.valueOf(sMsg));
	}

	public static void i(String sMsg) {
		if (!AppConfig.IGNORE_LOG) Log.i(AppConfig.DEBUG_TAG, String.valueOf(sMsg));
	}

	public static void w(String sMsg) {
		if (!AppConfig.IGNORE_LOG) Log.w(AppConfig.DEBUG_TAG, String.valueOf(sMsg));
	}

	public static void e(String sMsg) {
		if (!AppConfig.IGNORE_LOG) Log.e(AppConfig.DEBUG_TAG, String.valueOf(sMsg));
	}
}
