/*
 * A process-wide singleton front end to the channel. init builds a MessageChannelDelegate for the
 * given ids, attaches the handler, connects, and registers a broadcast receiver for the MCS init
 * and release actions, which it forwards to the current delegate. Sends wrap text in a VeMessage
 * and go through the delegate, and they return null before init or after destroy. The repeatInit
 * flag is shared between init and the receiver so that one release broadcast after a re-init is
 * ignored. destroy unregisters the receiver and then tears down the delegate.
 */
package com.bytedance.vemsgchannel.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bytedance.vemsgchannel.channel.MessageChannelDelegate;
import com.bytedance.vemsgchannel.utils.Logger;

/**
 * <pre>
 * MessageChannel 客户端
 *
 * 使用流程：
 *          1.VeMessageChannelClient.getInstance()
 *          2.init(context,channelUid,accessKey,messageHandler)
 *          3.通过sendMessageToClient发送消息，通过IMessageHandler接收消息回调
 *          4.destroy()
 * </pre>
 */
public class VeMessageChannelClient {
    /**
     * Created eagerly, and the constructor is private, so getInstance returns this one instance
     * every time.
     */
    private static VeMessageChannelClient sMsgChannelClient = new VeMessageChannelClient();
    /**
     * 消息通道链路断开的原因，Binder服务意外退出
     */
    public static final int DISCONNECT_REASON_BINDER_DIED = 1;
    /**
     * 消息通道链路断开的原因，服务断开
     */
    public static final int DISCONNECT_REASON_SERVICE_DISCONNECT = 2;
    /**
     * 消息通道链路断开的原因，心跳超时
     */
    public static final int DISCONNECT_REASON_HEARTBEAT_TIMEOUT = 3;
    /**
     * 消息通道链路断开的原因，无效值
     */
    public static final int DISCONNECT_REASON_INVALID = -1000;
    /**
     * 消息通道链路已处于连接状态
     *
     * @see IMessageHandler#onConnectionStateChanged(int)
     */
    public static final int CONNECTION_STATE_CONNECTED = 1;
    /**
     * 消息通道链路还没处于连接状态
     *
     * @see IMessageHandler#onConnectionStateChanged(int)
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 2;
    /**
     * 消息通道已暂停
     */
    public static final int CONNECTION_STATE_STOP = 3;
    /**
     * 消息通道已恢复
     */
    public static final int CONNECTION_STATE_RESTARTED = 4;
    /**
     * MCS 广播Action
     */
    private final String ACTION_MCS_INIT = "com.volcengine.messagechannel.MCS_INIT";
    /**
     * MCS 广播Action
     */
    private final String ACTION_MCS_RELEASE_CHANNEL = "com.volcengine.messagechannel.MCS_RELEASE_CHANNEL";
    private MessageChannelDelegate mMessageChannelDelegate;
    private Context mContext;
    private MCSStatusReceiver mMCSStatusReceiver;
    /**
     * Set by init when a delegate already existed. The receiver then skips the next release
     * broadcast and clears the flag, so that broadcast does not release the newly created
     * delegate.
     */
    private boolean repeatInit;

    private VeMessageChannelClient() {
    }

    /**
     * 获取单例
     */
    public static VeMessageChannelClient getInstance() {
        return sMsgChannelClient;
    }

    /**
     * 初始化消息通道，重复调用时会先销毁之前的通道
     */
    public void init(Context context, String channelUid, String cloudUid, IMessageHandler iMessageHandler) {
        Logger.d("init, channelUid: " + channelUid);
        // Records whether this call replaces an existing delegate; this must happen before the old
        // delegate is destroyed and the field is overwritten.
        if (this.mMessageChannelDelegate != null) {
            repeatInit = true;
        } else {
            repeatInit = false;
        }
        if (this.mMessageChannelDelegate != null) {
            this.mMessageChannelDelegate.destroy();
        }
        // Keeps the application context so the receiver is registered and later unregistered on
        // the same context, while the delegate receives the context exactly as the caller passed
        // it.
        this.mContext = context.getApplicationContext();
        this.mMessageChannelDelegate = new MessageChannelDelegate(context, channelUid, cloudUid);
        this.mMessageChannelDelegate.setMessageHandler(iMessageHandler);
        // The handler is attached before connect, so it is already in place when the delegate
        // starts connecting.
        this.mMessageChannelDelegate.connect();
        // 监听Android传来的消息
        monitorMCSStatus();
    }

    /**
     * 注册监听传递到SDK的相关事件
     */
    private void monitorMCSStatus() {
        Logger.d("monitorMCSStatus");
        // 注册传入Android传入SDK的Receiver
        if (this.mMCSStatusReceiver == null) {
            this.mMCSStatusReceiver = new MCSStatusReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        // 接受Android传入到VeSDK的事件
        intentFilter.addAction(ACTION_MCS_INIT);
        intentFilter.addAction(ACTION_MCS_RELEASE_CHANNEL);
        mContext.registerReceiver(this.mMCSStatusReceiver, intentFilter);
    }

    /**
     * 当前是否是云环境
     */
    public boolean isCloudRuntime() {
        // Returns false before init or after destroy, because no delegate exists then.
        if (mMessageChannelDelegate != null) {
            return mMessageChannelDelegate.isCloudRuntime();
        }
        return false;
    }

    /**
     * 发送消息
     *
     * @param text                消息内容
     * @param needSendResultNotify true : 需要发送结果回调; false : 不需要发送结果回调
     */
    public VeMessage sendMessageToClient(String text, boolean needSendResultNotify, long timeoutMs) {
        // Before init or after destroy nothing is sent and null is returned, so callers must
        // null-check the result.
        if (mMessageChannelDelegate == null) {
            return null;
        }
        // The returned message carries the generated mid, which the caller can match with
        // IMessageHandler.onSendResult.
        VeMessage msg = new VeMessage();
        msg.text = text;
        mMessageChannelDelegate.sendMessageToClient(msg, needSendResultNotify, timeoutMs);
        return msg;
    }

    /**
     * 发送消息
     *
     * @param text                消息内容
     * @param needSendResultNotify true : 需要发送结果回调; false : 不需要发送结果回调
     */
    public VeMessage sendMessageToClient(String text, boolean needSendResultNotify) {
        // The default timeout is 30 * 1000 = 30000 ms.
        return sendMessageToClient(text, needSendResultNotify, 30 * 1000);
    }

    /**
     * 消息通道释放
     */
    public void destroy() {
        Logger.d("destroy");
        // Unregisters the receiver before destroying the delegate, and both fields are nulled, so
        // a second destroy does nothing and later sends return null.
        if (this.mMCSStatusReceiver != null && this.mContext != null) {
            this.mContext.unregisterReceiver(this.mMCSStatusReceiver);
            this.mMCSStatusReceiver = null;
        }
        if (this.mMessageChannelDelegate != null) {
            this.mMessageChannelDelegate.destroy();
            this.mMessageChannelDelegate = null;
        }
    }

    private class MCSStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("onReceive BroadCast: " + intent.getAction());
            switch (intent.getAction()) {
                case ACTION_MCS_INIT:
                    mMessageChannelDelegate.onRecvMcsInit();
                    break;
                case ACTION_MCS_RELEASE_CHANNEL:
                    // This branch swallows exactly one release broadcast after a re-init and
                    // resets the flag; any later release reaches the delegate.
                    if (repeatInit) {
                        repeatInit = false;
                        return;
                    }
                    mMessageChannelDelegate.onRecvMcsReleaseChannel();
                    break;
                default:
                    Logger.w("unknown broadcast action: " + intent.getAction());
                    break;
            }
        }
    }

    /**
     * 打印控制
     *
     * @param debug true : 打印日志, false 不打印日志 ；
     */
    public void setDebug(boolean debug) {
        Logger.setDebug(debug);
    }
}
