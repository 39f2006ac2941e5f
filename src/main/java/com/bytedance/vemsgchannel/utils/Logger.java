/*
 * Wraps android.util.Log under one fixed tag. The d, v, w and e methods log only after
 * setDebug(true), because the static sDebug flag starts false. The fi and fe methods log with the
 * caller's own tag whatever the flag says.
 */
package com.bytedance.vemsgchannel.utils;

import android.util.Log;

/**
 * 日志工具，d/v/w/e 受 setDebug 控制，fi/fe 总是打印
 */
public class Logger {
    private static final String TAG = "VeMessageChannel";
    private static boolean sDebug = false;

    /**
     * This is a process-wide switch, so it affects every later d, v, w and e call from any class.
     */
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String msg) {
        if (sDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (sDebug) {
            Log.v(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (sDebug) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (sDebug) {
            Log.e(TAG, msg);
        }
    }

    public static void fi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void fe(String tag, String msg) {
        Log.e(tag, msg);
    }
}
