package com.fensavio.transceiver.transceivertool.util;

import android.util.Log;

import java.io.File;

/**
 * Logging through android.util.Log, dropping messages below the current level. The default,
 * Log.INFO, hides v and d; the debug log mode lowers it to Log.VERBOSE.
 */
public class LogUtil {
    private static final int DEFAULT_LEVEL = Log.INFO;
    private static volatile int level = DEFAULT_LEVEL;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    // The debug log mode is on when this file exists.
    public static boolean checkDebugLogFile(String path) {
        return new File(path).exists();
    }

    // Back to the default level.
    public static void closeAllLogMode() {
        level = DEFAULT_LEVEL;
    }

    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }
}
