/*
 * A process-wide singleton holding SDK state. It stores caller-set keys and ids, the parsed
 * SDKInfoBean and SDKUserInfoBean, an emulator flag, the current UserToken and anti-addiction
 * values. getInstance creates it lazily with double-checked locking on a volatile field.
 * setSDKInfo and setUserInfo take a raw response string and replace their bean only when state is
 * "ok". clearSDKInfo drops both beans and resets the init flag.
 */
package com.sy277.sdk.model;

import com.sy277.sdk.db.UserToken;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKModel {
    private String sdkPlatformTag;
    private String sdkVersion;

    public String desKey;
    public String gameID;
    public String channel;
    public String oldChannel;
    public String pf;
    public String appID;
    public String appKey;
    public String signKey;
    public int cloudType;
    public UserToken ut;

    private volatile SDKInfoBean sdkInfoBean;
    private volatile SDKUserInfoBean userInfoBean;
    private static volatile SDKModel instance;

    /**
     * Static rather than per instance; with a single instance the two behave the same.
     */
    private static boolean isInit = false;
    private boolean isEmulator = false;

    public int idCardType = 0;// 防沉迷类型
    public int maxTime = 5400;// 在线最长时间
    public int onlineTime = 0;// 在线时长
    public String description = "";// 未成年提示内容
    public String description2 = "";//防沉迷页面提示内容
    public int startTime = 0;
    public int endTime = 0;

    /**
     * Private, so getInstance is the only way to obtain the object; channel, oldChannel and pf
     * start at these defaults.
     */
    private SDKModel() {
        oldChannel = "ea0000002";
        channel = "ea0000002";
        pf = "277sy";
    }

    public static SDKModel getInstance() {
        if (instance == null) {
            synchronized (SDKModel.class) {
                if (instance == null) {
                    instance = new SDKModel();
                }
            }
        }
        return instance;
    }

    /**
     * sdkInfoBean is volatile, so a bean stored by setSDKInfo on another thread is visible here.
     */
    public synchronized SDKInfoBean getSDKInfo() {
        return sdkInfoBean;
    }

    public void setSDKInfo(String backString) {
        try {
            JSONObject jsonObject = new JSONObject(backString);
            // getString throws when state is missing, and the JSONException is only logged. A
            // missing state, a non-"ok" state or a non-object data all leave the previous bean in
            // place.
            String state = jsonObject.getString("state");
            if ("ok".equals(state)) {
                JSONObject returnData = jsonObject.getJSONObject("data");
                sdkInfoBean = SDKInfoBean.parse(returnData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setIsInit(boolean isInit) {
        SDKModel.isInit = isInit;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setUserInfo(String backString) {
        try {
            JSONObject jsonObject = new JSONObject(backString);
            String state = jsonObject.optString("state");
            if ("ok".equals(state)) {
                // optJSONObject yields null for a missing or non-object data, and that null is
                // passed straight to SDKUserInfoBean.parse.
                JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                userInfoBean = SDKUserInfoBean.parse(dataJsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SDKUserInfoBean getUserInfo() {
        return userInfoBean;
    }

    public String getSdkPlatformTag() {
        return sdkPlatformTag;
    }

    public void setSdkPlatformTag(String sdkPlatform) {
        this.sdkPlatformTag = sdkPlatform;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getDesKey() {
        return desKey;
    }

    public void setDesKey(String desKey) {
        this.desKey = desKey;
    }

    public String getSignKey() {
        return signKey;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Only the init flag and the two beans are reset. Keys, channel, emulator flag, ut and the
     * anti-addiction values stay unchanged.
     */
    public void clearSDKInfo() {
        isInit = false;
        this.sdkInfoBean = null;
        this.userInfoBean = null;
    }

    public boolean isEmulator() {
        return isEmulator;
    }

    public void setEmulator(boolean emulator) {
        isEmulator = emulator;
    }

    /**
     * Replaces all seven values together. Before the first call, maxTime is 5400, the descriptions
     * are "" and the rest are 0.
     */
    public void setIdInfo(int idCardType, int maxTime, int onlineTime, String description, String description2, int startTime, int endTime) {
        this.idCardType = idCardType;
        this.maxTime = maxTime;
        this.onlineTime = onlineTime;
        this.description = description;
        this.description2 = description2;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void setUt(UserToken ut) {
        this.ut = ut;
    }
}
