package com.bytedance.vemsgchannel.api;

/**
 * 对端数据流的接收回调
 */
public interface IRemoteStreamChannelListener {
    /**
     * 收到一段数据
     *
     * @param streamId 数据流id
     * @param data     数据内容
     */
    void onReceiveStream(String streamId, byte[] data);

    /**
     * 数据流出错
     *
     * @param code {@link Constant#ERROR_CODE_STREAM_INTERRUPTED}
     * @param msg  错误描述
     */
    void onFailed(int code, String msg);

    /**
     * 数据流关闭
     */
    void onClosed();
}
