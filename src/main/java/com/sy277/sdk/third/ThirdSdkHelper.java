/*
 * Keeps the last Application and Activity passed to its two callbacks in static fields, and each
 * later call overwrites the value stored before.
 */
package com.sy277.sdk.third;

import android.app.Activity;
import android.app.Application;

/**
 * 第三方统计的入口（统计能力暂时预留，见 Analytics）：只记下交来的 Application 与 Activity
 */
public class ThirdSdkHelper {
    private static Application app;
    private static Activity activity;

    public static void onAppCreated(Application application) {
        app = application;
    }

    public static void onActivityCreated(Activity _activity) {
        activity = _activity;
    }
}
