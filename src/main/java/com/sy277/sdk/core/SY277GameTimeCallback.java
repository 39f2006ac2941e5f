/*
 * Receives the certification level, running online seconds and each upload's outcome.
 */
package com.sy277.sdk.core;

public interface SY277GameTimeCallback {
    void onUserIdCardType(int idCardType);
    void onTimeUpdate(long onlineTime);
    void onSend(boolean isOk);
}
