// Stand-in for the ZhiPian cloud host's message SDK (com.xcloudplay.messagesdk): no host here, so init
// answers at once, the game runs on the cloud only when the example or a test says so, and the
// intercepted payment url is kept where a test can read it.
package com.xcloudplay.messagesdk;

import android.app.Activity;

public class MessageSdkHelper {
    private static boolean sRunningOnCloud = false;
    private static String sInitError = null;
    private static String sLastPaymentUrl = null;

    /**
     * 连接云端主机，成功回调onSuccess，失败回调onError
     */
    public static void init(Activity activity, MessageHandler handler, CallbackListener listener) {
        if (sInitError != null) {
            listener.onError(sInitError);
            return;
        }
        listener.onSuccess("init success");
    }

    public static boolean isRunningOnCloud() {
        return sRunningOnCloud;
    }

    /**
     * 把支付地址交给云端主机处理
     */
    public static void paymentInterception(String url, boolean intercept) {
        sLastPaymentUrl = url;
    }

    // ---- 以下供示例和测试使用 ----

    public static void setRunningOnCloud(boolean runningOnCloud) {
        sRunningOnCloud = runningOnCloud;
    }

    /**
     * 设置后init回调onError(error)，传null恢复为onSuccess
     */
    public static void setInitError(String error) {
        sInitError = error;
    }

    public static String getLastPaymentUrl() {
        return sLastPaymentUrl;
    }
}
