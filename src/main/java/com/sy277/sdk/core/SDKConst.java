/*
 * Base state shared by the SDK core: the host's SY277Callback, the HTTP key, a per-instance AES
 * key and the debug-log switch.
 */
package com.sy277.sdk.core;

import com.sy277.sdk.callback.SY277Callback;
import com.sy277.sdk.encrypt.AESEncrypt;
import com.sy277.sdk.encrypt.RandomUtil;
import com.sy277.sdk.utils.L;

public class SDKConst {
    public static final String TAG = "277sdk";
    public final String HTTP_KEY = "YOUR_HTTP_KEY";
    private SY277Callback mCallback = null;

    public SY277Callback getCallback() {
        return mCallback;
    }

    public void registerCallback(SY277Callback callback) {
        mCallback = callback;
    }

    private String aesKey = null;

    /**
     * The first call creates the key with RandomUtil.getRandom(16) and hands it to AESEncrypt;
     * later calls return the same key.
     */
    public String getAESKey() {
        if (aesKey == null) {
            aesKey = RandomUtil.getRandom(16);
            AESEncrypt.getInstance().setRandomKey(aesKey);
        }

        return aesKey;
    }

    public void setDebug(boolean isDebug) {
        L.isLogEnabled = isDebug;
    }

}
