/*
 * Sets the channel fields of the shared SDKModel from a channel comment read from the APK. When
 * there is no comment it falls back to a tgid cached on disk under PLATFORM_APP_TGID, then to a
 * fixed default. Otherwise the comment is parsed as JSON for tgid, pf and cloud.
 */
package com.sy277.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.sy277.sdk.channel.ChannelReaderUtil;
import com.sy277.sdk.model.ACache;
import com.sy277.sdk.model.CacheManager;
import com.sy277.sdk.model.SDKModel;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
    private final static String TARGET_TGID = "PLATFORM_APP_TGID";

    public static void readApkComment(Context context) {
        String commentStr = ChannelReaderUtil.getChannel(context);
        SDKModel sm = SDKModel.getInstance();
        // Null or empty comment: channel and oldChannel both get the cached or default tgid, and
        // pf and cloudType are left as they were.
        if (TextUtils.isEmpty(commentStr)) {
            String platformTgid = getPlatformAppTgid();
            if (TextUtils.isEmpty(platformTgid)) {
                platformTgid = "ea00000002";
            }
            sm.channel = platformTgid;
            sm.oldChannel = platformTgid;
            return;
        }

        try {
            L.e("zip commen : " + commentStr);
            // If the comment is not valid JSON the exception is caught and none of the fields
            // below change.
            JSONObject comment = new JSONObject(commentStr);
            // Missing keys take defaults, e.g. a comment holding only tgid sets pf to 277sy and
            // cloudType to 0.
            String channel = comment.optString("tgid", "ea0000002");
            sm.channel = channel;
            sm.oldChannel = channel;
            L.e("zip commen channel: " + sm.channel);

            String pf = comment.optString("pf", "277sy");
            sm.pf = pf;
            L.e("zip commen pf: " + sm.pf);

            String cloud = comment.optString("cloud", "");
            L.e("zip commen cloud: " + cloud);
            // hsc gives cloudType 1, zpc gives 2, an absent or any other value gives 0.
            if (cloud.equals("hsc")) {
                sm.cloudType = 1;
            } else if (cloud.equals("zpc")) {
                sm.cloudType = 2;
            } else {
                sm.cloudType = 0;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String getPlatformAppTgid() {
        try{
            File cacheDir = CacheManager.getInstance().getDataCacheFileDir();
            ACache aCache = ACache.get(cacheDir);
            String data = aCache.getAsString(TARGET_TGID);
            // No stored value, or any failure reading the cache below, returns an empty string so
            // the caller applies its default.
            if (TextUtils.isEmpty(data)) return "";
            return data;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
