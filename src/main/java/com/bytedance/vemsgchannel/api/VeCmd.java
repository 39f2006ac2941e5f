/*
 * A command variant of VeMessage: it inherits the generated mid and creation time and adds a cmd
 * string, which Gson writes under the key "cmd".
 */
package com.bytedance.vemsgchannel.api;

import com.google.gson.annotations.SerializedName;

/**
 * 消息通道命令
 */
public class VeCmd extends VeMessage {
    @SerializedName("cmd")
    public String cmd;

    public VeCmd(String cmd) {
        this.cmd = cmd;
    }

    @Override
    public String toString() {
        return "Cmd{" +
                "mid='" + mid + '\'' +
                ", cmd='" + cmd + '\'' +
                ", text='" + text + '\'' +
                ", timeMillis=" + timeMillis +
                '}';
    }
}
