/*
 * Thin wrapper over Android logging that writes debug, verbose and error messages under one fixed
 * tag, and writes nothing while the public isLogEnabled flag is false.
 */
package com.sy277.sdk.utils;

import android.util.Log;

public class L {
    public static boolean isLogEnabled = true;
    private static final String TAG = "277sdk";

    public static void d(String msg) {
        if (isLogEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (isLogEnabled) {
            Log.v(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isLogEnabled) {
            Log.e(TAG, msg);
        }
    }

}
