package com.bytedance.vemsgchannel;

import com.bytedance.vemsgchannel.IStreamLockInterface;

// 消息通道：收发消息与数据流
interface IMsgChannelInterface {
    void onMessage(String from, String to, String msg);
    void onMemoryFileInputStream(String streamid, int capacity, in ParcelFileDescriptor pfd, IStreamLockInterface lockInterface);
}
