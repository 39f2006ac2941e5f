/*
 * Stand-in for the cloud ROM's message-channel service (the Volcano Engine cloud phone's
 * com.bytedance.vemsgchannelservice.message.ConnectionService), which only exists on the cloud host.
 * It plays the client's side of the protocol in MessagePacket / MessageChannelDelegate: it answers a
 * sniffer (type 4) with type 4, a heartbeat (type 6) with 106, acks a type-0 message with type 1 and its
 * ack_id, records what the game sends, sends client messages to the game, and makes / reads data streams
 * with the project's MemoryFileOutputStream / MemoryFileInputStreamThread.
 * It is not registered anywhere: a test registers it, in a system package (the client binds only to a
 * system app's service), for the intent action and for bindService.
 * State is static so tests can set and read it; reset() clears it.
 */
package com.bytedance.vemsgchannelservice.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.bytedance.vemsgchannel.IConnectionManagerInterface;
import com.bytedance.vemsgchannel.IMsgChannelInterface;
import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.api.Constant;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.channel.MessagePacket;
import com.bytedance.vemsgchannel.datastream.MemoryFileInputStreamThread;
import com.bytedance.vemsgchannel.datastream.MemoryFileOutputStream;
import com.bytedance.vemsgchannel.utils.GsonUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionService extends Service {
    public static final String ACTION = "com.bytedance.vemsgchannelservice.message.ConnectionService";
    private static final String TAG = "ConnectionService";
    private static final Type PACKET_TYPE = new TypeToken<MessagePacket<VeMessage>>() {
    }.getType();

    // 测试可改的设置
    /** 回复给游戏的客户端版本，20220813 及以上游戏才发心跳 */
    public static volatile int clientVersion = MessagePacket.CLIENT_VERSION_HEARTBEAT;
    /** true: connect 拒绝 accessKey，返回 null */
    public static volatile boolean refuseKey = false;
    /** false: 不回复 type 0 消息的 ack */
    public static volatile boolean answerAcks = true;
    /** false: 不回复心跳 */
    public static volatile boolean answerHeartbeats = true;

    // 连接状态
    public static volatile int connects;
    public static volatile String userId;
    public static volatile String packageName;
    public static volatile String accessKey;
    /** 游戏的接收端 */
    public static volatile IMsgChannelInterface receiver;
    /** connect 交给游戏的发送端 binder */
    public static volatile IMsgChannelInterface.Stub sender;

    // 记录
    /** 游戏发来的每个包，按顺序 */
    public static final List<MessagePacket<VeMessage>> packets = new CopyOnWriteArrayList<>();
    /** 游戏发给客户端的消息（type 0 与 3） */
    public static final List<VeMessage> messages = new CopyOnWriteArrayList<>();
    /** 游戏发来的数据流：streamId -> 收到的数据段 */
    public static final Map<String, List<byte[]>> streamData = new ConcurrentHashMap<>();
    public static final List<String> closedStreams = new CopyOnWriteArrayList<>();
    public static final List<String> failedStreams = new CopyOnWriteArrayList<>();
    /** 发给游戏的数据流 */
    private static final Map<String, MemoryFileOutputStream> sOutStreams = new ConcurrentHashMap<>();

    private static final IConnectionManagerInterface.Stub sManager = new IConnectionManagerInterface.Stub() {
        @Override
        public IBinder connect(String uid, String pkg, String key, IBinder receiverBinder) {
            connects++;
            Log.i(TAG, "connect " + uid + " " + pkg + " refuseKey=" + refuseKey);
            if (refuseKey) {
                return null;
            }
            userId = uid;
            packageName = pkg;
            accessKey = key;
            receiver = IMsgChannelInterface.Stub.asInterface(receiverBinder);
            sender = new Sender();
            return sender;
        }

        @Override
        public void disconnect(String uid) {
            Log.i(TAG, "disconnect " + uid);
            receiver = null;
            sender = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return sManager;
    }

    /**
     * 发给游戏一条客户端消息：needAck 为 true 时 type 0（游戏回 ack），否则 type 3
     */
    public static VeMessage sendMessage(String text, boolean needAck) {
        VeMessage message = new VeMessage();
        message.text = text;
        send(needAck ? MessagePacket.TYPE_MSG : MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK, message, null);
        return message;
    }

    /**
     * 发给游戏一个包，user_id 为客户端角色，带上 clientVersion
     */
    public static void send(int type, VeMessage message, String ackId) {
        MessagePacket<VeMessage> packet = new MessagePacket<>(type);
        packet.setUserId(Constant.Role.CLIENT.desc);
        packet.setDest_user_id(userId);
        packet.setVersion(String.valueOf(clientVersion));
        packet.setMessage(message);
        packet.setAckId(ackId);
        IMsgChannelInterface r = receiver;
        if (r == null) {
            Log.w(TAG, "send type " + type + ": not connected");
            return;
        }
        try {
            r.onMessage(Constant.Role.CLIENT.desc, Constant.Role.GAME.desc, GsonUtil.toJson(packet));
        } catch (RemoteException e) {
            Log.w(TAG, "send: " + e.getMessage());
        }
    }

    /**
     * 开一条发给游戏的数据流，返回 streamId
     */
    public static String createStream(int capacity) {
        MemoryFileOutputStream stream = new MemoryFileOutputStream(capacity);
        sOutStreams.put(stream.getStreamId(), stream);
        try {
            receiver.onMemoryFileInputStream(stream.getStreamId(), capacity, stream.getDescriptor(),
                    stream.getStreamLockInterface());
        } catch (RemoteException e) {
            Log.w(TAG, "createStream: " + e.getMessage());
        }
        return stream.getStreamId();
    }

    public static int sendStream(String streamId, byte[] data) {
        MemoryFileOutputStream stream = sOutStreams.get(streamId);
        return stream == null ? -1 : stream.send(data, 0, data.length);
    }

    public static void closeStream(String streamId, boolean force) {
        MemoryFileOutputStream stream = sOutStreams.remove(streamId);
        if (stream != null) {
            stream.close(force);
        }
    }

    public static void reset() {
        clientVersion = MessagePacket.CLIENT_VERSION_HEARTBEAT;
        refuseKey = false;
        answerAcks = true;
        answerHeartbeats = true;
        connects = 0;
        userId = null;
        packageName = null;
        accessKey = null;
        receiver = null;
        sender = null;
        packets.clear();
        messages.clear();
        streamData.clear();
        closedStreams.clear();
        failedStreams.clear();
        for (String streamId : sOutStreams.keySet()) {
            closeStream(streamId, true);
        }
    }

    /**
     * 游戏的发送端：收游戏发给客户端（或系统）的包和数据流
     */
    private static class Sender extends IMsgChannelInterface.Stub {
        @Override
        public void onMessage(String from, String to, String msg) {
            MessagePacket<VeMessage> packet = GsonUtil.fromJson(msg, PACKET_TYPE);
            packets.add(packet);
            switch (packet.getType()) {
                case MessagePacket.TYPE_MSG_NET_SNIFFER:
                    send(MessagePacket.TYPE_MSG_NET_SNIFFER, packet.getMessage(), null);
                    break;
                case MessagePacket.TYPE_MSG_HEARTBEAT:
                    if (answerHeartbeats) {
                        send(MessagePacket.TYPE_MSG_HEARTBEAT_ACK, new VeMessage(), null);
                    }
                    break;
                case MessagePacket.TYPE_MSG:
                    messages.add(packet.getMessage());
                    if (answerAcks) {
                        send(MessagePacket.TYPE_ACK, null, packet.getMessage().mid);
                    }
                    break;
                case MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK:
                    messages.add(packet.getMessage());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMemoryFileInputStream(final String streamId, int capacity, ParcelFileDescriptor pfd,
                                            IStreamLockInterface lockInterface) {
            final List<byte[]> chunks = new CopyOnWriteArrayList<>();
            streamData.put(streamId, chunks);
            MemoryFileInputStreamThread thread = new MemoryFileInputStreamThread(streamId, capacity, pfd, lockInterface);
            thread.setDataStreamListener(new IRemoteStreamChannelListener() {
                @Override
                public void onReceiveStream(String id, byte[] data) {
                    chunks.add(data);
                }

                @Override
                public void onFailed(int code, String msg) {
                    Log.w(TAG, "stream " + streamId + " failed " + code + ": " + msg);
                    failedStreams.add(streamId);
                }

                @Override
                public void onClosed() {
                    closedStreams.add(streamId);
                }
            });
            thread.start();
        }
    }
}
