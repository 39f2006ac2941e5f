/*
 * Callbacks the game registers with the SDK; HttpCore posts onInit to the UI thread once the init
 * request answers.
 */
package com.sy277.sdk.callback;

/**
 * 游戏实现的回调：初始化、登录、支付、退出、注销
 */
public interface SY277Callback {
    void onInit(boolean isSuccess, String msg);

    void onLogin(boolean isSuccess, String username, String token, String msg);

    void onPay(boolean isSuccess, String msg);

    void onExit(boolean isSuccess, String msg);

    void onUserLogout();
}
