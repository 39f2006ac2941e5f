package com.bytedance.vemsgchannel.api;

/**
 * 消息事件回调
 */
public interface IMessageHandler {
    /** 消息成功送达。*/
    int SEND_RESULT_OK = 0;
    /** 发送失败，连接断开 */
    int SEND_FAILED_DISCONNECT = 1;
    /** 发送失败，超时 */
    int SEND_FAILED_TIMEOUT = 2;

    /**
     * 消息通道连接初始化成功，开始建立连接
     */
    void onInitSuccess();

    /**
     * 收到消息
     *
     * @param from    发送端角色 {@link com.bytedance.vemsgchannel.api.Constant.Role}
     * @param message 消息内容
     */
    void onReceivedMessage(String from, VeMessage message);

    /**
     * 消息发送结果
     *
     * @param mid    消息id {@link VeMessage#mid}
     * @param status 发送状态 {@link #SEND_RESULT_OK} or {@link #SEND_FAILED_DISCONNECT}
     */
    void onSendResult(int status, String mid);

    /**
     * 发生错误
     */
    void onFailed(int code, String msg);

    /**
     * 连接状态发生变化的回调。
     *
     * @param state 连接状态，如:
     *              <ul>
     *              <li>1 - 已经建立连接。
     *              <li>2 - 已经断开连接。
     *              </ul>
     */
    void onConnectionStateChanged(int state);
}
