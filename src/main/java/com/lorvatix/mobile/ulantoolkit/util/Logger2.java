/*
 * Thin static wrappers over android.util.Log, with no filtering or state. init only writes one
 * info line naming the package.
 */
package com.lorvatix.mobile.ulantoolkit.util;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log: every line goes to android.util.Log under the caller's tag.
 */
public final class Logger2 {

    private Logger2() {
    }

    public static void init(Context context) {
        info(Logger2.class.getSimpleName(), "log started for " + context.getPackageName());
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable throwable) {
        // Passing the throwable makes Log print its stack trace.
        Log.d(tag, msg, throwable);
    }

    public static void log(String tag, String msg) {
        // log writes at verbose level, which is below debug.
        Log.v(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg) {
        // Same as error: both write at error level.
        Log.e(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
