/*
 * Collects several device identifiers into shared static fields and picks one of them as the
 * device ID. init reads the SDK's current activity and fills the Android ID, OAID, GUID and IMEI
 * on the calling thread, then starts a background thread that fills the advertising ID later.
 * getDeviceId returns the first non-empty value in a fixed priority order, so a call made right
 * after init can return a different value than a later call.
 */
package com.sy277.sdk.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sy277.sdk.core.SY277SDK;

public class DeviceHelper {
    public static String mOAID = "";

    public static String mIMEI = "";

    public static String mANDROIDID = "";

    public static String mGUID = "";

    /**
     * volatile because it is written by the background thread started in getGAID and read on other
     * threads through getDeviceId.
     */
    public static volatile String mGAID = "";

    /**
     * 获取Android设备ID
     */
    @Deprecated
    public String getAndroidId(Context context) {
        ContentResolver cr = context.getContentResolver();
        return Settings.System.getString(cr, Settings.Secure.ANDROID_ID);
    }

    /**
     * 查询最终使用的设备ID
     */
    public static String getDeviceId() {
        // Priority is IMEI, OAID, advertising ID, Android ID, then GUID; e.g. with IMEI empty and
        // both OAID and advertising ID set, the OAID is returned. If every field is null or empty,
        // as before init, the literal unknown is returned.
        String device_id = "unknown";
        if (!TextUtils.isEmpty(mIMEI)) {
            return mIMEI;
        } else if (!TextUtils.isEmpty(mOAID)) {
            return mOAID;
        } else if (!TextUtils.isEmpty(mGAID)) {
            return mGAID;
        } else if (!TextUtils.isEmpty(mANDROIDID)) {
            return mANDROIDID;
        } else if (!TextUtils.isEmpty(mGUID)) {
            return mGUID;
        } else {
            return device_id;
        }
    }

    public static void init() {
        Activity activity = SY277SDK.getInstance().sdkActivity;
        // With no SDK activity yet, nothing is filled and the fields keep their earlier values,
        // empty strings at start.
        if (activity != null) {
            mANDROIDID = DeviceIdentifier.getAndroidID(activity);
            mOAID = DeviceIdentifier.getOAID(activity);
            mGUID = DeviceIdentifier.getGUID(activity);
            mIMEI = DeviceIdentifier.getIMEI(activity);
            // Returns before the advertising ID is known, so mGAID may still be empty when init
            // returns.
            getGAID(activity);
        }
    }

    /**
     * 获取gaid
     *
     * @param activity Activity
     */
    private static void getGAID(final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // getAdvertisingIdInfo must not be called on the main thread, hence the
                    // separate thread; any exception leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String id = "";
                if (adInfo != null) {
                    id = adInfo.getId();
                }
                // On failure the field becomes an empty string, so getDeviceId falls through to
                // the Android ID or GUID.
                mGAID = id;
                System.out.println("mGAID=" + mGAID);
            }
        }.start();
    }
}
