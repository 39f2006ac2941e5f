package com.bytedance.vemsgchannel;

// 共享内存数据流的读写同步
interface IStreamLockInterface {
    void waitRemoteStreamReady();
    void readCompleted();
}
