/*
 * Detects whether the game runs inside a cloud runtime and sends payments to the client side
 * there. init and pay both read SDKModel's cloudType and pick one of two message SDKs: 1 selects
 * VeMessageChannelClient, 2 selects MessageSdkHelper, and any other value does nothing. The static
 * flags are set only from the SDKs' asynchronous callbacks, so isCloudGame stays false until an
 * init succeeds and its runtime check passes. On the first path, an auth handshake stores a
 * decoded credential string in _receivedCloudMsg.
 */
package com.sy277.sdk.core;

import android.app.Activity;

import com.bytedance.vemsgchannel.api.IMessageHandler;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.api.VeMessageChannelClient;
import com.sy277.sdk.encrypt.MD5Utils;
import com.sy277.sdk.model.SDKModel;
import com.xcloudplay.messagesdk.CallbackListener;
import com.xcloudplay.messagesdk.MessageHandler;
import com.xcloudplay.messagesdk.MessageSdkHelper;
import com.xcloudplay.messagesdk.entity.MessageInfo;

public class CloudSdkHelper {
    public static boolean isCloudGame = false;
    static boolean isHuoShanSDKInitOk = false;
    static boolean isZhiPianSDKInitOk = false;

    /**
     * Holds the last decoded auth payload that passed the uid/token check; it stays empty until
     * such a message arrives.
     */
    static String _receivedCloudMsg = "";

    public static void init(Activity context) {
        int cloudType = SDKModel.getInstance().cloudType;
        if (cloudType == 1) {
            huoShanInit(context);
        } else if (cloudType == 2) {
            zhiPianInit(context);
        }
    }

    /**
     * 火山云初始化
     */
    private static void huoShanInit(Activity context) {
        // The client id is made different on each call by appending the current millisecond time;
        // the next argument is derived from the package name through MD5Utils.encode.
        VeMessageChannelClient.getInstance().init(context, "yq" + System.currentTimeMillis(),
                MD5Utils.encode(context.getPackageName()),
                new IMessageHandler() {

                    @Override
                    public void onConnectionStateChanged(int i) {
                    }

                    @Override
                    public void onSendResult(int i, String s) {
                    }

                    @Override
                    public void onInitSuccess() {
                        //判断连接是否成功
                        if (VeMessageChannelClient.getInstance().isCloudRuntime()) {
                            isHuoShanSDKInitOk = true;
                            isCloudGame = true;
                            //发送消息给client
                            String msg = "{\"type\":\"auth\"}";
                            VeMessageChannelClient.getInstance().sendMessageToClient(msg, false);
                        }
                    }

                    @Override
                    public void onFailed(int i, String s) {
                    }

                    @Override
                    public void onReceivedMessage(String s, VeMessage veMessage) {
                        String str = veMessage.text;
                        // Only messages prefixed with yqauth: are handled. The prefix is stripped,
                        // the rest is decoded by SY277SDK.decode, and the result must contain uid,
                        // token, & and = to be accepted. Example: a decoded "uid=5&token=ab" is
                        // stored and auth_ok is sent; a result lacking any of the four gets
                        // auth_err.
                        if (str.startsWith("yqauth:")) {
                            String receivedCloudMsg = str.trim().replace("yqauth:", "");
                            receivedCloudMsg = SY277SDK.getInstance().decode(receivedCloudMsg);
                            if (receivedCloudMsg.contains("uid") && receivedCloudMsg.contains("token") & (receivedCloudMsg.contains("&")) & (receivedCloudMsg.contains("="))) {
                                _receivedCloudMsg = receivedCloudMsg;
                                String msg = "{\"type\":\"auth_ok\"}";
                                VeMessageChannelClient.getInstance().sendMessageToClient(msg, false);
                            } else {
                                String msg = "{\"type\":\"auth_err\"}";
                                VeMessageChannelClient.getInstance().sendMessageToClient(msg, false);
                            }
                        }
                    }
                });
    }

    /**
     * 至片云初始化
     */
    private static void zhiPianInit(Activity context) {
        // Makes repeat calls do nothing once an init has succeeded; onError resets the flag, so
        // init can be tried again.
        if (isZhiPianSDKInitOk) return;
        MessageSdkHelper.init(context, new MessageHandler() {
            @Override
            public void onReceiveMessage(MessageInfo messageInfo) {
            }
        }, new CallbackListener() {
            @Override
            public void onSuccess(String s) {
                isZhiPianSDKInitOk = true;
                // A successful init alone does not mark a cloud game; the runtime check must also
                // pass.
                if (MessageSdkHelper.isRunningOnCloud()) {
                    isCloudGame = true;
                }
            }

            @Override
            public void onError(String s) {
                isZhiPianSDKInitOk = false;
            }
        });
    }

    /**
     * 支付拦截，返回到client处理支付业务
     *
     * @param payUrl 支付地址
     */
    public static void pay(String payUrl) {
        // Uses the same dispatch as init; with a cloudType other than 1 or 2, the payment URL is
        // dropped without notice.
        int cloudType = SDKModel.getInstance().cloudType;
        if (cloudType == 1) {
            huoShanPay(payUrl);
        } else if (cloudType == 2) {
            zhiPianPay(payUrl);
        }
    }

    private static void huoShanPay(String payUrl) {
        // Builds the JSON by string joining; for example, payUrl p/x gives
        // {"type":"pay","payUrl":"p/x"}.
        String msg = "{\"type\":\"pay\",\"payUrl\":\"" + payUrl + "\"}";
        VeMessageChannelClient.getInstance().sendMessageToClient(msg, false);
    }

    private static void zhiPianPay(String payUrl) {
        MessageSdkHelper.paymentInterception(payUrl, true);
    }
}
