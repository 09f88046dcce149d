package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.BuildConfig;

/**
 * Writes to android.util.Log while logging is enabled: in debug builds at first, then as
 * RoamReaderUnifiedAPI.enableDebugLogging sets it.
 */
public final class LogUtils {

    private static boolean enabled = BuildConfig.DEBUG;

    private LogUtils() {
    }

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    public static void write(String tag, String message) {
        if (enabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void write(String tag, Throwable throwable) {
        if (enabled) {
            Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
        }
    }
}
