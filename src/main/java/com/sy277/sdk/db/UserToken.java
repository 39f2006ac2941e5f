/*
 * Holds a user id, a session token and a millisecond timestamp, and rebuilds one from JSON text.
 * fromJSON gives null unless all three values are present. isExpire compares the stored timestamp
 * with the current clock.
 */
package com.sy277.sdk.db;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserToken {
    private String uid;
    private String token;
    private long time;

    /**
     * token是否过期，24小时
     *
     */
    public boolean isExpire() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, and the test is strictly greater. A token with time
        // T expires only once the clock passes T + 86,400,000; at exactly 24 hours it still counts
        // as valid.
        return System.currentTimeMillis() - time > (24 * 60 * 60) * 1000;
    }

    public UserToken(String uid, String token, long time) {
        this.uid = uid;
        this.token = token;
        this.time = time;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Null or empty input returns null without parsing.
     */
    public static UserToken fromJSON(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String uid = jsonObject.optString("uid", "");
                String token = jsonObject.optString("token", "");
                long time = jsonObject.optLong("time", 0);
                // Missing keys fall back to "" and 0, so {"uid":"a","token":"b"} has no time and
                // yields null instead of a partial token.
                if (!uid.isEmpty() && !token.isEmpty() && time != 0)
                    return new UserToken(uid, token, time);
                else
                    return null;
            } catch (JSONException e) {
                // Malformed JSON is not turned into null; it propagates as an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

}
