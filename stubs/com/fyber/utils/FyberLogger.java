// Plain stand-in of Fyber's logger: it writes to the Android log while logging is on.
package com.fyber.utils;

import android.util.Log;

public class FyberLogger {

    private static boolean enabled;

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    public static void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }
}
