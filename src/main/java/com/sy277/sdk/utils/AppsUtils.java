/*
 * Two separate helpers: one checks how important this app's own process is, and the other opens
 * another installed app by package name with a JSON string attached.
 */
package com.sy277.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AppsUtils {

    /**
     * 当前应用是否在后台
     */
    public static boolean isAppBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly like the package is checked. If none matches or
                // the list is null, the method returns false, which means foreground.
                if (process.processName.equals(context.getPackageName())) {
                    // Any importance other than FOREGROUND, such as VISIBLE or SERVICE, counts as
                    // background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * 打开指定包名的应用，并把 json 带过去
     */
    public static void toApp(Activity activity, String json, String packageName) {
        // This is null when the package is not installed or has no launcher activity. That case is
        // logged and nothing starts.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            L.e("toApp: 找不到启动页 " + packageName);
            return;
        }
        // The JSON travels under the extra key "json", which the target app has to read.
        intent.putExtra("json", json);
        activity.startActivity(intent);
    }
}
