/*
 * Holds process-wide static settings and state for the SDK: the host activities, values reported
 * by the server, ignore flags and the app state. It also has helpers that read the app version and
 * the screen size. The helpers that touch MainActivity need it set before they are called.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.util.Locale;

class AppConfig {
	public static SelterixServerType SERVER_MODE;
	public static Activity MainActivity;
	public static SelterixActivity SelterixActivity;

	public static final float fMargin = 0.05f;
	public static String GAME_VERSION = null;
	public static String ServerVersion;
	public static String Maintenance;
	public static String NoticeMessage;
	public static String Gcd;
	public static String IsTerms;
	public static int nReviewDate;
	public static boolean IGNORE_LOG = false;
	public static boolean IGNORE_MAINTENANCE = false;
	public static boolean IGNORE_UPDATE = false;
	public static final int TIMEOUT_NUM = 60 * 1000;

	public static final String defaultImage = "../Common/images/img_photo.png";
	public static final String defaultTalk = "Today is...";
	public static final String DEBUG_TAG = "selterix";
	/**
	 * -1 marks the margin as not yet computed; getMargin fills it once and reuses it afterwards.
	 */
	private static int nMarginsize = -1;

	public static String defaultUpdateUrl = "market://details?id=com.selterix.puzmon";
	public static final String SELTERIX_SDK_VERSION = "0.3";

	private static AppState mAppState = AppState.INITCHECK;
	public static AppState getAppState() {
		return mAppState;
	}
	public static void setAppState(AppState appState) {
		mAppState = appState;
	}

	/**
	 * GAME_VERSION, when set, overrides the package versionName; a failed package lookup gives an
	 * empty string.
	 */
	public static final String getAppVersion() {
		String version;
		
		if(GAME_VERSION != null) {
			version = GAME_VERSION;
		}
		else {
			PackageInfo info = getPackageInfo();
			version = info != null ? info.versionName : "";
		}
		return version;
	}

	public static final String getAppCode() {
		PackageInfo info = getPackageInfo();
		return info != null ? Integer.toString(info.versionCode) : "";
	}

	private static final PackageInfo getPackageInfo() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = MainActivity.getPackageManager().getPackageInfo(MainActivity.getPackageName(), 0);
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * Returns the language's display name, such as English, not its code.
	 */
	public static final String getLang() {
		Locale systemLocale = MainActivity.getResources().getConfiguration().locale;
		return systemLocale.getDisplayLanguage();
	}

	/**
	 * Compares dot-separated parts from left to right, for as many parts as the app version has,
	 * so ServerVersion must be set with at least that many numeric parts. It returns 2 if an app
	 * part is higher, -1 if lower, 1 if exactly three parts all match, and -99 otherwise. For
	 * example, app 1.2.3 against 1.3.0 gives -1, and 1.2 against 1.2 gives -99.
	 */
	public static int CompareAppVersion() {
		String sAppVer = getAppVersion();
		String[] sArrServer = ServerVersion.split("[.]");
		String[] sArrApp = sAppVer.split("[.]");

		int nApp,nServer;
		int nEqual = 0;
		int result = 0;
		for(int i = 0; i < sArrApp.length; ++i) {
			nApp = Integer.parseInt(sArrApp[i]);
			nServer = Integer.parseInt(sArrServer[i]);

			if(nApp != nServer) {
				result = nApp > nServer?2:-1;
				return result;
			}
			else {
				nEqual += 1;
			}
		}

		if(nEqual == 3) {
			result = 1;
		}
		else if(result == 0) {
			result = -99;
		}
		return result;
	}

	public static int getMargin() {
		if(nMarginsize == -1) {
			DisplayMetrics dm = new DisplayMetrics();
			MainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Takes the shorter screen side times fMargin, truncated; a 1080 by 1920 display gives
			// 54.
			nMarginsize = dm.widthPixels > dm.heightPixels ? dm.heightPixels:dm.widthPixels;
			nMarginsize = (int)(nMarginsize * AppConfig.fMargin);
		}

		return nMarginsize;
	}
}
