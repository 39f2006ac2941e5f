/*
 * The message body sent over the channel. Gson serializes mid, text and the creation time (under
 * "time"), and VeMessageChannelClient fills in text after construction.
 */
package com.bytedance.vemsgchannel.api;

import com.bytedance.vemsgchannel.utils.FileDescriptorUtils;
import com.google.gson.annotations.SerializedName;

/**
 * 消息通道发送消息
 */
public class VeMessage {
    @SerializedName("mid")
    public String mid;
    @SerializedName("text")
    public String text;
    @SerializedName("time")
    public long timeMillis;

    /**
     * Each instance gets a fresh id from FileDescriptorUtils.generateId and the current wall-clock
     * time, so its mid can be matched against a later onSendResult.
     */
    public VeMessage() {
        this.mid = FileDescriptorUtils.generateId();
        this.timeMillis = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "Message{" +
                "mid='" + mid + '\'' +
                ", text='" + text + '\'' +
                ", timeMillis=" + timeMillis +
                '}';
    }
}
