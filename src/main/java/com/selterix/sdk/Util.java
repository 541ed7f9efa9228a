/*
 * Static helpers with no state of their own: getTimeStamp and getCheckSum give each request its
 * timestamp and signature, and the preference methods read and write one private preference file.
 * isNetworkAvailable and getCurrentTime read the device's current state.
 */
package com.selterix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the SDK: request signature, stored preferences and network state.
 */
public class Util {
	/**
	 * Every preference method uses this one file, so keys such as muid, key and mode share one
	 * namespace.
	 */
	private static final String PREF_NAME = "selterix";

	public static String getTimeStamp() {
		// Whole seconds since the epoch, truncated: 12345678 ms gives "12345".
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	/**
	 * Request signature: lowercase hex MD5 of the five values joined, a null joined as "null".
	 */
	public static String getCheckSum(String sCmd, String sGcd, String sMuid, String sKey, String sTimeStamp) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// UTF-8 makes the hashed bytes the same on every device, whatever its default charset.
			byte[] digest = md.digest((sCmd + sGcd + sMuid + sKey + sTimeStamp).getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as positive, and %032x pads with leading zeros,
			// so the result is always 32 characters even when the first byte is below 0x10.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			DebugM.e(e.toString());
			// Any failure yields "" as the checksum instead of an exception.
			return "";
		}
	}

	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void setAppPreferences(Context context, String sKey, String sValue) {
		// commit writes synchronously, so the value is stored before a following read or
		// restartApp.
		getPref(context).edit().putString(sKey, sValue).commit();
	}

	public static String getAppPreferencesString(Context context, String sKey, String sDefault) {
		return getPref(context).getString(sKey, sDefault);
	}

	public static void setAppPreferencesBoolean(Context context, String sKey, boolean bValue) {
		getPref(context).edit().putBoolean(sKey, bValue).commit();
	}

	public static boolean getAppPreferencesBoolean(Context context, String sKey, boolean bDefault) {
		return getPref(context).getBoolean(sKey, bDefault);
	}

	public static void setAppPreferencesInt(Context context, String sKey, int nValue) {
		getPref(context).edit().putInt(sKey, nValue).commit();
	}

	public static int getAppPreferencesInt(Context context, String sKey, int nDefault) {
		return getPref(context).getInt(sKey, nDefault);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network or it is not connected.
		return info != null && info.isConnected();
	}

	public static String getCurrentTime() {
		// Locale.US keeps ASCII digits on any device; the time is in the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
	}
}
