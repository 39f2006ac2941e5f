/*
 * Process-wide holder for the logged-in username and token; both stay null until set.
 */
package com.sy277.sdk.model;

/**
 * 当前登录的用户
 */
public class SY277Model {
    private static final SY277Model instance = new SY277Model();
    private String username;
    private String token;

    private SY277Model() {
    }

    public static SY277Model getInstance() {
        return instance;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
