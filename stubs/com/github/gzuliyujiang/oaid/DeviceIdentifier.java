// Stand-in for the OAID device-identity library (com.github.gzuliyujiang:oaid): reads only what
// Android itself gives and answers empty for OAID and IMEI, as a device without those services does.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public final class DeviceIdentifier {
    private static final String PREFS_NAME = "device_identifier";
    private static final String KEY_GUID = "guid";

    private DeviceIdentifier() {
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * 随机生成一个UUID并保存在应用的SharedPreferences中，之后一直返回这个值
     */
    public static String getGUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String guid = sp.getString(KEY_GUID, "");
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_GUID, guid).apply();
        }
        return guid;
    }

    public static String getOAID(Context context) {
        return "";
    }

    public static String getIMEI(Context context) {
        return "";
    }
}
