/*
 * Holds a saved account's username, password, time added and app id; all four are set once in the
 * constructor and only read afterwards.
 */
package com.sy277.sdk.db;

/**
 * 本机保存的账号（登录页 saveSdkUser 写入，getSdkUser 读出）
 */
public class UserBean {
    private String username;
    private String password;
    private long addTime;
    private String appId;

    public UserBean(String username, String password, long addTime, String appId) {
        this.username = username;
        this.password = password;
        this.addTime = addTime;
        this.appId = appId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public long getAddTime() {
        return addTime;
    }

    public String getAppId() {
        return appId;
    }
}
