// Stands in for com.mustafaferhan.debuglog.DebugLog: android.util.Log under one tag, prefixed
// with the caller's class and method.
package com.mustafaferhan.debuglog;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void d(String message) {
        Log.d(TAG, where() + message);
    }

    public static void i(String message) {
        Log.i(TAG, where() + message);
    }

    public static void e(String message) {
        Log.e(TAG, where() + message);
    }

    // frame 2 is the caller of d/i/e
    private static String where() {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String name = caller.getClassName();
        return "[" + name.substring(name.lastIndexOf('.') + 1) + "." + caller.getMethodName() + "] ";
    }
}
