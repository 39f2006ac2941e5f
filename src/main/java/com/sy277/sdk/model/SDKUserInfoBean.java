/*
 * Reads username and token from a JSON object into a bean. A null object gives a bean whose fields
 * stay null, and a missing key gives an empty string through optString.
 */
package com.sy277.sdk.model;

import org.json.JSONObject;

public class SDKUserInfoBean {
    private String username;
    private String token;

    public static SDKUserInfoBean parse(JSONObject jsonObject) {
        SDKUserInfoBean bean = new SDKUserInfoBean();
        if (jsonObject == null) return bean;

        bean.username = jsonObject.optString("username");
        bean.token = jsonObject.optString("token");
        return bean;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}
