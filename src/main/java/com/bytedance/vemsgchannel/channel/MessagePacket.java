/*
 * The Gson-serialized envelope sent over the channel. It carries a type code, a generic message
 * body, an ack id, sender and destination user ids, and a version string. The constants list the
 * type codes and the client version markers.
 */
package com.bytedance.vemsgchannel.channel;

import com.google.gson.annotations.SerializedName;

/**
 * 消息通道传递的消息
 *
 * @param <M> 消息体类型
 */
public class MessagePacket<M> {

    /**
     * 普通消息
     */
    public static final int TYPE_MSG = 0;
    /**
     * 主动消息回执 ACK，携带ack_id
     */
    public static final int TYPE_ACK = 1;
    /**
     * 协议指令
     */
    public static final int TYPE_CMD = 2;
    /**
     * 不需要客户端回复ack并转发给游戏层的消息
     */
    public static final int TYPE_MSG_DO_NOT_NEED_ACK = 3;
    /**
     * 用于做网络质量测试的消息
     */
    public static final int TYPE_MSG_NET_SNIFFER = 4;
    /**
     * 消息通道状态
     */
    public static final int TYPE_MSG_CHANNEL_STATUS = 5;
    /**
     * 客户端版本初始值
     */
    public static final int CLIENT_VERSION_INITIAL_VALUE = 0;
    /**
     * A sentinel for a version that has not been set yet, kept distinct from
     * CLIENT_VERSION_INITIAL_VALUE (0).
     */
    public static final int CLIENT_VERSION_NOT_INITIALIZED = -1;
    /**
     * 为了适配该类型的心跳这里需要客户端版本是 20220813的
     */
    public static final int CLIENT_VERSION_HEARTBEAT = 20220813;
    /**
     * 比 {@link #TYPE_MSG_CHANNEL_STATUS} 多 100
     */
    public static final int TYPE_MSG_CHANNEL_STATUS_ACK = TYPE_MSG_CHANNEL_STATUS + 100;
    /**
     * client 回复的心跳包
     */
    public static final int TYPE_MSG_HEARTBEAT_ACK = 106;
    /**
     * 心跳包
     */
    public static final int TYPE_MSG_HEARTBEAT = TYPE_MSG_CHANNEL_STATUS + 1;
    /**
     * Holds one of the TYPE_ constants. The channel-status codes pair with acks at +100: status 5
     * with ack 105, and heartbeat 5 + 1 = 6 with ack 106.
     */
    @SerializedName("type")
    private int type;

    /**
     * M is erased at runtime, so deserializing a concrete body type with Gson needs the full
     * generic type, for example via a TypeToken.
     */
    @SerializedName("message")
    private M message;

    @SerializedName("ack_id")
    private String ackId;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("dest_user_id")
    public String dest_user_id;

    /**
     * Serialized as a String, while the CLIENT_VERSION_ constants are ints, so comparing the two
     * requires a conversion.
     */
    @SerializedName("version")
    private String version;

    /**
     * Only type is set here; the other fields stay null until set, and Gson leaves null fields out
     * by default.
     */
    public MessagePacket(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public M getMessage() {
        return message;
    }

    public void setMessage(M message) {
        this.message = message;
    }

    public String getAckId() {
        return ackId;
    }

    public void setAckId(String ackId) {
        this.ackId = ackId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDest_user_id() {
        return dest_user_id;
    }

    public void setDest_user_id(String dest_user_id) {
        this.dest_user_id = dest_user_id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "MessagePacket{" +
                "type=" + type +
                ", userId='" + userId + '\'' +
                ", dest_user_id='" + dest_user_id + '\'' +
                ", message=" + message +
                ", ackId='" + ackId + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
