package com.bytedance.vemsgchannel;

// 云手机 ROM 的连接服务：连接后返回发送消息的 binder
interface IConnectionManagerInterface {
    IBinder connect(String userId, String packageName, String accessKey, IBinder receiver);
    void disconnect(String userId);
}
