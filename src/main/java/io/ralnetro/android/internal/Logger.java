package io.ralnetro.android.internal;

import android.util.Log;

/**
 * The SDK's messages to the Android log, all under one tag.
 */
public final class Logger {

    private static final String TAG = "RalneTro";

    private Logger() {
    }

    public static void info(final String message) {
        Log.i(TAG, message);
    }

    public static void warn(final String message) {
        Log.w(TAG, message);
    }

}
