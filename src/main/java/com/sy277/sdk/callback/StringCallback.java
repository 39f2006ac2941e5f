package com.sy277.sdk.callback;

/**
 * 网络请求的回调，result 为返回的内容，请求失败时为 null
 */
public interface StringCallback {
    void onResult(String result);
}
