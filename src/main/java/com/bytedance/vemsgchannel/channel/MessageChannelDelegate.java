/*
 * Runs the game side of a message channel: it binds an Android service that exposes
 * IConnectionManagerInterface, passes the returned sender binder to an AidlDataHandler, and
 * exchanges JSON-encoded MessagePacket objects with the client and system roles. Incoming packets
 * are parsed on the calling thread, then handled on a main-looper Handler, which also drives the
 * sniffer retry, heartbeat, ack-timeout and rebind timers. A small state object (idle, connected,
 * disconnected, stopped, restarted) decides what each connect, disconnect, MCS init or MCS release
 * event does. Messages whose send returns nonzero are held in a bounded pending queue and resent
 * when the connected state is entered again.
 */
package com.bytedance.vemsgchannel.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.vemsgchannel.IConnectionManagerInterface;
import com.bytedance.vemsgchannel.api.Constant;
import com.bytedance.vemsgchannel.api.IMessageHandler;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;
import com.bytedance.vemsgchannel.api.VeCmd;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.api.VeMessageChannelClient;
import com.bytedance.vemsgchannel.utils.FileDescriptorUtils;
import com.bytedance.vemsgchannel.utils.GsonUtil;
import com.bytedance.vemsgchannel.utils.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Game-side endpoint of the message channel: binds the connection service and
 * exchanges packets with the client and the system.
 */
public class MessageChannelDelegate {

    /**
     * Handler `what` codes below share one main-looper Handler; each timer is a self-rescheduling
     * message of its own code, so removing that code stops the timer.
     */
    private static final int HANDLER_MESSAGE_RECEIVE_MSG = 1;

    /**
     * Delays in milliseconds, passed to Handler.sendMessageDelayed: the ack wait used for resent
     * messages, the sniffer retry period, the heartbeat period and the rebind retry period.
     */
    public static final long MESSAGE_ACK_DEFAULT_TIMEOUT = 30000;
    private static final long SNIFFER_TIMEOUT = 500;
    private static final long HEARTBEAT_TIMEOUT = 2000;
    private static final long REBIND_TIMEOUT = 200;

    private static final int HANDLER_MESSAGE_ON_STREAM_ADD = 2;
    private static final int HANDLER_MESSAGE_RECEIVE_CMD = 3;
    private static final int HANDLER_MESSAGE_SNIFFER = 4;
    public static final int HANDLER_MESSAGE_HEARTBEAT_TIMER = 5;

    public static final int HANDLER_MESSAGE_REBIND = 6;
    public static final int HANDLER_WAIT_FOR_ACK_MSG = 7;

    /**
     * Set to null by destroy(); init() creates a new one, which happens again when the restarted
     * state is entered.
     */
    private Handler mMainThreadHandler;
    /**
     * Becomes true on the first sniffer reply or channel-status ack from the client, so
     * onInitSuccess is reported once per init until destroy() clears it.
     */
    private boolean isInitSuccess;

    private Context mContext;
    private String mPackageName;
    private String mUserId;
    private String mAccessKey;
    private Constant.Role mSelf;
    /**
     * Set by destroy() and cleared when the restarted state is entered; while set, the rebind loop
     * neither starts nor reconnects.
     */
    private boolean mDestroy;
    /**
     * True once the service binder has connected, false after a connect failure (no matching
     * system service or bind refused).
     */
    private boolean mIsCloudRuntime;

    private int mConnectionStatus = VeMessageChannelClient.CONNECTION_STATE_DISCONNECTED;

    private AidlDataHandler mDataHandler;
    private ServiceConnection mServiceConnection;
    private IConnectionManagerInterface mAidlConnectInterface;

    /**
     * Messages sent with needsAck, keyed by message id, until their ack arrives or the ack-wait
     * timeout removes them.
     */
    private Map<String, VeMessage> mSendingMsgQueue;
    /**
     * Messages whose send returned nonzero; drained and resent on entry to the connected state,
     * capped at 200 entries.
     */
    private LinkedList<PendingMessage> mPendingQueue = new LinkedList<>();

    private IMessageHandler mMessageHandler;
    /**
     * Makes the sniffer start only on the first binder connection after init or destroy, not on
     * every rebind.
     */
    private boolean mBinderFirstConnected = false;

    /**
     * Heartbeats sent since the last heartbeat ack; reset to zero by each ack.
     */
    private int mHeartbeatCount = 0;
    private int HEARTBEAT_COUNT_THRESHOLD = 3;
    /**
     * Random id carried in every sniffer packet, made once per first binder connection.
     */
    private String mSnifferId;
    /**
     * Learned from the version field of the first packet handled from the client; heartbeats run
     * only when it is at least CLIENT_VERSION_HEARTBEAT.
     */
    private int mClientVersion = MessagePacket.CLIENT_VERSION_NOT_INITIALIZED;

    public MessageChannelDelegate(Context context, String userId, String accessKey) {
        // The state starts as idle before init(), so every later callback finds a non-null state
        // to forward to.
        mConnectionState = mConnectionStateIdle;
        mConnectionState.enter();
        init(context, userId, accessKey);
    }

    /**
     * Stores identity fields and creates the send-tracking map, the Handler, the data handler and
     * the service connection; it does not bind, which connect() does.
     */
    private void init(Context context, String userId, String accessKey) {
        Logger.d("MessageChannelDelegate, userId: " + userId + ", accessKey: " + accessKey);
        mContext = context.getApplicationContext();
        mPackageName = context.getPackageName();
        mUserId = userId;
        mSelf = Constant.Role.GAME;
        mAccessKey = accessKey;
        mSendingMsgQueue = new ConcurrentHashMap<>();

        initHandler();
        mDataHandler = new AidlDataHandler(this);
        mDataHandler.setOnDataHandleListener(new AidlDataHandler.OnDataHandleListener() {
            @Override
            public void onMessage(String from, String to, String message) {
                Logger.d("+++DataHandler onMessage from " + from + " to " + to + " message " + message);
                // Routing is by sender role: client text is parsed as a full MessagePacket, system
                // text is parsed straight into a VeCmd, and text from any other role is dropped.
                Constant.Role who = Constant.Role.who(from);
                if (who == Constant.Role.CLIENT) {
                    MessageChannelDelegate.this.onMessage(message);
                } else if (who == Constant.Role.SYSTEM) {
                    // A null parse result is skipped, so an unparsable system command produces no
                    // callback.
                    VeCmd ve = GsonUtil.fromJson(message, VeCmd.class);
                    if (ve != null) {
                        onCommand(ve);
                    }
                }
            }

            @Override
            public void onStreamAdd(String streamId) {
                MessageChannelDelegate.this.onStreamAdd(streamId);
            }

            @Override
            public void onFailed(int code, String msg) {
                MessageChannelDelegate.this.onFailed(code, msg);
            }
        });
        // Binding flow: asInterface wraps the service, connect() hands over the identity and our
        // receiver binder, and the binder it returns becomes the sender used by every later
        // send().
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.d("onServiceConnected");
                mAidlConnectInterface = IConnectionManagerInterface.Stub.asInterface(service);
                try {
                    IBinder receiverBinder = mDataHandler.getReceiverBinder();
                    IBinder binder = mAidlConnectInterface.connect(mUserId, mPackageName, mAccessKey, receiverBinder);
                    // A null binder means the service rejected the credentials; the failure is
                    // reported and onBinderConnected is not called, so no sniffer or state change
                    // follows.
                    if (binder == null) {
                        onFailed(Constant.ERROR_CODE_CONNECT_VERIFY_FAILED, "Verified failed, check the accessKey");
                        return;
                    }
                    mDataHandler.setMessageSender(binder);
                } catch (RemoteException e) {
                    Logger.e("onServiceConnected: " + e.getMessage());
                    return;
                }
                onBinderConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.w("onServiceDisconnected thread:" + Thread.currentThread());
                onBinderDisconnected(VeMessageChannelClient.DISCONNECT_REASON_SERVICE_DISCONNECT);
            }
        };
    }

    private void initHandler() {
        // All timer, receive and command dispatch runs here on the main looper, so fields changed
        // only in these cases are read and written from one thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_RECEIVE_MSG:
                        handleReceiveMessage((MessagePacket<VeMessage>) msg.obj);
                        break;
                    case HANDLER_MESSAGE_SNIFFER:
                        Logger.v("mMainThreadHandler： " + mMainThreadHandler + " sniffer-loop " );
                        sendMessageSniffer();
                        break;
                    // Ack-wait timeout: the entry is dropped from the sending map, so a late ack
                    // finds nothing and reports nothing; the result is a timeout while connected
                    // and a disconnect otherwise.
                    case HANDLER_WAIT_FOR_ACK_MSG: {
                        mSendingMsgQueue.remove(msg.obj);
                        if (mMessageHandler != null) {
                            boolean isClientOnline = mConnectionState instanceof ConnectionStateConnected;
                            mMessageHandler.onSendResult(isClientOnline ? IMessageHandler.SEND_FAILED_TIMEOUT : IMessageHandler.SEND_FAILED_DISCONNECT, (String) msg.obj);
                        }
                    }
                    break;

                    case HANDLER_MESSAGE_HEARTBEAT_TIMER: {
                        // Clients older than the heartbeat version never reply to heartbeats, so
                        // the timer stops itself without rescheduling.
                        if (mClientVersion < MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                            return;
                        }
                        // Clearing pending ticks before rescheduling keeps a single timer alive,
                        // even when startHeartbeatTimer is called again on re-entry into the
                        // connected state.
                        removeMessages(HANDLER_MESSAGE_HEARTBEAT_TIMER);
                        sendMessageHeartbeat();
                        mHeartbeatCount++;
                        // Example: ticks run at 0, 2, 4 and 6 seconds, making the count 1, 2, 3
                        // and 4; with no ack in between, the fourth tick exceeds the threshold of
                        // 3 and the state is told it is disconnected.
                        if (mHeartbeatCount > HEARTBEAT_COUNT_THRESHOLD) {
                            Logger.w("Heartbeat timeout: " + mHeartbeatCount);
                            if (mClientVersion >= MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                                mConnectionState.onDisconnected(VeMessageChannelClient.DISCONNECT_REASON_HEARTBEAT_TIMEOUT);
                            }
                        }
                        // The timer keeps running after a heartbeat timeout, so a later heartbeat
                        // ack moves the state from disconnected back to connected.
                        sendEmptyMessageDelayed(HANDLER_MESSAGE_HEARTBEAT_TIMER, HEARTBEAT_TIMEOUT);
                    }
                    break;

                    // Rebind loop: every 200 ms it tries to bind again until onBinderConnected
                    // posts stopRebindLoop or destroy() clears the Handler's messages.
                    case HANDLER_MESSAGE_REBIND: {
                        removeMessages(HANDLER_MESSAGE_REBIND);
                        reconnect();
                        sendEmptyMessageDelayed(HANDLER_MESSAGE_REBIND, REBIND_TIMEOUT);
                    }
                    break;

                    case HANDLER_MESSAGE_RECEIVE_CMD:
                        // 系统命令按系统角色交给游戏
                        if (mMessageHandler != null) {
                            mMessageHandler.onReceivedMessage(Constant.Role.SYSTEM.desc, (VeCmd) msg.obj);
                        }
                        break;

                    default:
                        Logger.d("Message type is unknown: " + msg.what);
                }
            }
        };
        Logger.d("initHandler mMainThreadHandler: " + mMainThreadHandler);
    }

    /**
     * Called by the data handler with a raw packet from the client; the parsed packet is
     * handled on the main thread.
     * @param msg msg.
     */
    public void onMessage(String msg) {
        Logger.d("---onMessage " + msg + ", mMainThreadHandler " + mMainThreadHandler);
        MessagePacket<VeMessage> info = null;
        try {
            // The hand-built ParameterizedType makes Gson read the packet as
            // MessagePacket<VeMessage>, so its message field is built as a VeMessage and not as a
            // generic map.
            info = GsonUtil.fromJson(msg, new ParameterizedType() {
                @Override
                public Type[] getActualTypeArguments() {
                    return new Type[]{VeMessage.class};
                }

                @Override
                public Type getRawType() {
                    return MessagePacket.class;
                }

                @Override
                public Type getOwnerType() {
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            IMessageHandler handler = mMessageHandler;
            String errMsg = "formating string:" + msg;
            if (handler != null) {
                handler.onFailed(Constant.ERROR_CODE_MESSAGE_FORMAT, errMsg);
            }
        }

        // A failed parse leaves info null, so nothing is acked or dispatched.
        if (info != null) {
            // Only TYPE_MSG is acked, and the ack goes out right away on this thread, before the
            // packet reaches the main-thread handler.
            if (info.getType() == MessagePacket.TYPE_MSG) {
                ackMessage(info.getMessage());
            }

            Message message = Message.obtain();
            message.what = HANDLER_MESSAGE_RECEIVE_MSG;
            message.obj = info;
            mMainThreadHandler.sendMessage(message);
        }
    }

    /**
     * Posts the stream id to the main-thread Handler as HANDLER_MESSAGE_ON_STREAM_ADD.
     */
    public void onStreamAdd(String streamId) {
        Message message = Message.obtain();
        message.what = HANDLER_MESSAGE_ON_STREAM_ADD;
        message.obj = streamId;
        mMainThreadHandler.sendMessage(message);
    }

    /**
     * Posts the command to the main thread, where the handler delivers it to the message handler
     * under the system role.
     */
    public void onCommand(VeCmd cmd) {
        Message message = Message.obtain();
        message.what = HANDLER_MESSAGE_RECEIVE_CMD;
        message.obj = cmd;
        mMainThreadHandler.sendMessage(message);
    }

    /**
     * Runs on the main thread; besides dispatching by packet type, it fixes the client version
     * from the first packet seen.
     */
    private void handleReceiveMessage(MessagePacket<? extends VeMessage> msgInfo) {
        Logger.v("handleReceiveMessage: " + msgInfo);
        // The version is read once: a packet with an empty version sets it to
        // CLIENT_VERSION_INITIAL_VALUE, and later packets do not change it until destroy() resets
        // it.
        if (mClientVersion == MessagePacket.CLIENT_VERSION_NOT_INITIALIZED) {
            if (!TextUtils.isEmpty(msgInfo.getVersion())) {
                mClientVersion = Integer.parseInt(msgInfo.getVersion());
            } else {
                mClientVersion = MessagePacket.CLIENT_VERSION_INITIAL_VALUE;
            }
        }
        switch (msgInfo.getType()) {
            case MessagePacket.TYPE_MSG:
            case MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK:
                Logger.w("onMessage.type:TYPE_TEXT, onMessage:" + msgInfo);
                IMessageHandler handler = mMessageHandler;
                if (handler != null) {
                    handler.onReceivedMessage(msgInfo.getUserId(), msgInfo.getMessage());
                }
                break;
            case MessagePacket.TYPE_ACK:
                Logger.w("onMessage.type:TYPE_ACK, onMessage:" + msgInfo);
                // Removing by ack id returns the message put in by sendMessageToClient, or null if
                // the ack-wait timeout already removed it or the id is unknown.
                VeMessage matchedMessage = mSendingMsgQueue.remove(msgInfo.getAckId());
                // OK is reported only while the timeout message is still pending, so each message
                // gets exactly one result. Handler matches obj by reference, and this works
                // because matchedMessage is the stored instance whose mid was used as the
                // timeout's obj.
                if (matchedMessage != null && mMessageHandler != null && mMainThreadHandler.hasMessages(HANDLER_WAIT_FOR_ACK_MSG, matchedMessage.mid)) {
                    mMainThreadHandler.removeMessages(HANDLER_WAIT_FOR_ACK_MSG, matchedMessage.mid);

                    mMessageHandler.onSendResult(IMessageHandler.SEND_RESULT_OK, msgInfo.getAckId());
                }
                break;
            case MessagePacket.TYPE_MSG_NET_SNIFFER:
                Logger.d("mMainThreadHandler " + mMainThreadHandler + " sniffer :isInitSuccess " + isInitSuccess);
                // The client's sniffer reply ends the 500 ms sniffer retry loop.
                mMainThreadHandler.removeMessages(HANDLER_MESSAGE_SNIFFER);
                if (!isInitSuccess) {
                    isInitSuccess = true;
                    mConnectionState.onConnected();

                    IMessageHandler messageHandler = mMessageHandler;
                    if (messageHandler != null) {
                        messageHandler.onInitSuccess();
                    }
                }
                break;

            // A channel-status ack completes init the same way a sniffer reply does, but leaves
            // any sniffer retry that is still pending untouched.
            case MessagePacket.TYPE_MSG_CHANNEL_STATUS_ACK:
                if (!isInitSuccess) {
                    isInitSuccess = true;
                    mConnectionState.onConnected();

                    if (mMessageHandler != null) {
                        mMessageHandler.onInitSuccess();
                    }
                }
                break;

            case MessagePacket.TYPE_MSG_HEARTBEAT_ACK:
                // A heartbeat ack marks the link as alive: it resets the miss counter and, if the
                // state was disconnected, moves it back to connected.
                mConnectionState.onConnected();
                mHeartbeatCount = 0;
                break;
        }
    }

    /**
     * Acks are addressed to the client and carry the received message's id as the ack id, which
     * the sender matches against its own sending map.
     */
    private void ackMessage(VeMessage message) {
        Logger.d("---ackMessage " + message);
        MessagePacket<VeMessage> ackInfo = new MessagePacket<>(MessagePacket.TYPE_ACK);
        ackInfo.setUserId(mUserId);
        ackInfo.setAckId(message.mid);
        send(Constant.Role.CLIENT, ackInfo);
    }

    /**
     * Turns internal failure codes into callbacks on the message handler; a null handler means the
     * failure is only logged.
     */
    private void onFailed(int code, String msg) {
        Logger.e("onFailed, code: " + code + ", msg: " + msg);
        switch (code) {
            // Failing to find or bind the service is reported as not running in the cloud runtime,
            // and isCloudRuntime() then returns false.
            case Constant.ERROR_CODE_CONNECT_FAILED:
                mIsCloudRuntime = false;
                IMessageHandler handler = mMessageHandler;
                if (handler != null) {
                    handler.onFailed(Constant.ERROR_CODE_NOT_CLOUD_RUNTIME, "Not in cloud Runtime.");
                }
                break;
            case Constant.ERROR_CODE_SEND_FAILED:
                if (mMessageHandler != null) {
                    mMessageHandler.onFailed(Constant.ERROR_CODE_SEND_FAILED, "消息发送失败.");
                }
                break;
            default:
                handler = mMessageHandler;
                if (handler != null) {
                    handler.onFailed(code, msg);
                }
                break;
        }
    }

    /**
     * The posted block runs on the main thread: it marks the cloud runtime, starts the sniffer on
     * the first connection only, and stops the rebind loop.
     */
    private void onBinderConnected() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> {
            mIsCloudRuntime = true;
            Logger.fi("VeMessageChannelClient", "mBinderFirstConnected: " + mBinderFirstConnected);
            if (!mBinderFirstConnected) {
                mBinderFirstConnected = true;
                mSnifferId = FileDescriptorUtils.generateId();
                sendMessageSniffer();
            }
            stopRebindLoop();
        });
        Logger.fi("VeMessageChannelClient", "mClientVersion: " + mClientVersion);
        // Clients older than the heartbeat version have no heartbeat acks to confirm the link, so
        // a known old version counts the binder connection itself as connected. An unknown version
        // waits for the sniffer instead.
        if (mClientVersion < MessagePacket.CLIENT_VERSION_HEARTBEAT && mClientVersion != MessagePacket.CLIENT_VERSION_NOT_INITIALIZED) {
            if (mConnectionState != null) {
                mConnectionState.onConnected();
            }
        }
    }

    /**
     * Called when the service disconnects. On the main thread it updates the state, starts the
     * rebind loop and stops the heartbeat timer, in that order.
     */
    public void onBinderDisconnected(int reason) {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> {
            mConnectionState.onDisconnected(reason);
            startRebindLoop();
            stopHeartbeatTimer();
        });
    }

    /**
     * Posting first and then sending an immediate tick means the first heartbeat tick runs on the
     * main thread with no delay.
     */
    private void startHeartbeatTimer() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> {
            mMainThreadHandler.sendEmptyMessage(HANDLER_MESSAGE_HEARTBEAT_TIMER);
        });
    }

    private void stopHeartbeatTimer() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> {
            mMainThreadHandler.removeMessages(HANDLER_MESSAGE_HEARTBEAT_TIMER);
        });
    }

    /**
     * Does nothing after destroy(), so a disconnect that follows release does not start rebinding.
     */
    private void startRebindLoop() {
        Logger.fi("VeMessageChannelClient", "");
        if (mDestroy) {
            return;
        }
        mMainThreadHandler.post(() -> {
            mMainThreadHandler.sendEmptyMessage(HANDLER_MESSAGE_REBIND);
        });
    }

    private void stopRebindLoop() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> {
            mMainThreadHandler.removeMessages(HANDLER_MESSAGE_REBIND);
        });
    }

    /**
     * Called by each rebind tick; the destroy check is repeated here because ticks already queued
     * can still run after mDestroy is set.
     */
    private void reconnect() {
        Logger.w("call reconnect: destroy = " + mDestroy);
        if (!mDestroy) {
            connect();
        }
    }

    /**
     * Binding is asynchronous: true from bindService only means the request was accepted, and the
     * real connection arrives in onServiceConnected.
     */
    public void connect() {
        boolean success = findAndBindService(mContext);
        if (!success) {
            onFailed(Constant.ERROR_CODE_CONNECT_FAILED, "service not found");
        }
    }

    /**
     * Returns false unless the action resolves to exactly one service and that service belongs to
     * a system app; any exception thrown while resolving or binding is logged and also gives
     * false.
     */
    private boolean findAndBindService(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intentServices = new Intent("com.bytedance.vemsgchannelservice.message.ConnectionService");
            List<ResolveInfo> services = packageManager.queryIntentServices(intentServices, 0);

            // Zero matches and more than one match are both treated as service not found.
            if (services.size() == 1) {
                ResolveInfo serviceInfo = services.get(0);
                // 只绑定云手机系统自带的服务，不把 userId、accessKey 交给其他应用
                if ((serviceInfo.serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    return false;
                }
                // Get component info
                String packageName = serviceInfo.serviceInfo.packageName;
                String className = serviceInfo.serviceInfo.name;

                ComponentName componentName = new ComponentName(packageName, className);
                intentServices.setComponent(componentName);
                // An explicit component is set on the intent before binding, so only the resolved
                // service is bound.
                return context.bindService(intentServices, mServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Serializes the packet to JSON and sends it from the game role; the returned code is zero on
     * success, and callers queue the message for resend on any other value.
     */
    public int send(Constant.Role target, MessagePacket<? extends VeMessage> messagePacket) {
        Logger.v("send:" + messagePacket);
        return mDataHandler.sendMessageTo(mSelf, target, GsonUtil.toJson(messagePacket));
    }

    public void setMessageHandler(IMessageHandler messageHandler) {
        this.mMessageHandler = messageHandler;
    }

    /**
     * The five state objects are built once and reused; a transition calls exit() on the old
     * state, swaps mConnectionState, then calls enter() on the new one.
     */
    private IConnectionState mConnectionState;
    private final IConnectionState mConnectionStateIdle = new ConnectionStateIdle();
    private final IConnectionState mConnectionStateConnected = new ConnectionStateConnected();
    private final IConnectionState mConnectionStateDisconnected = new ConnectionStateDisconnected();
    private final IConnectionState mConnectionStateStopped = new ConnectionStateStopped();
    private final IConnectionState mConnectionStateRestarted = new ConnectionStateRestarted();

    /**
     * Events each state reacts to: enter and exit run on transitions, and the other four are
     * driven by binder, packet, heartbeat and MCS callbacks.
     */
    private interface IConnectionState {
        void enter();

        void onMCSInit();

        void onConnected();

        void onDisconnected(int reason);

        void onMCSReleaseChannel();

        void exit();
    }

    /**
     * Start state: connecting leads to connected, an MCS init leads to restarted, an MCS release
     * leads to stopped, and a disconnect is ignored.
     */
    private class ConnectionStateIdle implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
        }

        @Override
        public void onMCSInit() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateRestarted;
            mConnectionState.enter();
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
        }

        @Override
        public void onMCSReleaseChannel() {
            exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
            Logger.d("state: " + getClass().getSimpleName());
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }
    }

    /**
     * Terminal state until the next MCS init: entering it notifies the stop state and calls
     * destroy(), and only onMCSInit leads out, to restarted.
     */
    private class ConnectionStateStopped implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());

            mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_STOP);
            destroy();
        }

        @Override
        public void onMCSInit() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateRestarted;
            mConnectionState.enter();
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + getClass().getSimpleName());
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }
    }

    /**
     * Entering this state starts heartbeats for new clients, resends pending messages and reports
     * the connected state; it leaves on disconnect or MCS release.
     */
    private class ConnectionStateConnected implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
            Logger.fi("VeMessageChannelClient", "mClientVersion: " + mClientVersion);
            if (mClientVersion >= MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                sendMessageHeartbeat();
                startHeartbeatTimer();
            }

            Logger.w("reconnect succcess, pendingSize=" + mPendingQueue.size());
            // The queue is copied and cleared before resending because a resend that fails again
            // adds itself back to mPendingQueue; looping over the live list would then change it
            // while iterating.
            List<PendingMessage> pendingQueue = new ArrayList<>(mPendingQueue);
            mPendingQueue.clear();

            // Commands go back to the system and other messages to the client; client messages are
            // resent with the default 30-second ack wait, not the timeout first given.
            for (PendingMessage pendingMessage : pendingQueue) {
                if (pendingMessage.msg instanceof VeCmd) {
                    sendCommandToSystem((VeCmd) pendingMessage.msg);
                } else {
                    sendMessageToClient(pendingMessage.msg, pendingMessage.needsAck, MESSAGE_ACK_DEFAULT_TIMEOUT);
                }
            }

            if (mMessageHandler != null) {
                mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_CONNECTED);
            }
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + getClass().getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
            exit();
            mConnectionState = mConnectionStateDisconnected;
            mConnectionState.enter();
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }
    }

    /**
     * Entering this state reports the disconnected state; a heartbeat ack, sniffer reply or
     * old-client binder connect calls onConnected and moves it back to connected.
     */
    private class ConnectionStateDisconnected implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
            mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_DISCONNECTED);
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + getClass().getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }
    }

    /**
     * Entering this state rebuilds the channel from scratch: clearing mDestroy re-enables the
     * rebind loop, init() makes a new Handler, data handler and service connection, and connect()
     * binds again.
     */
    private class ConnectionStateRestarted implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
            mDestroy = false;
            init(mContext, mUserId, mAccessKey);
            connect();
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + getClass().getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }
    }

    /**
     * A queued message plus whether it asked for an ack, so a resend keeps the same packet type.
     */
    private static class PendingMessage {
        private final VeMessage msg;
        private final boolean needsAck;

        public PendingMessage(VeMessage msg, boolean needsAck) {
            this.msg = msg;
            this.needsAck = needsAck;
        }
    }

    /**
     * Fails through onFailed, without queueing, unless the state is connected and the timeout is
     * positive; otherwise it builds a packet, arms the ack wait if asked, and sends.
     */
    public void sendMessageToClient(VeMessage message, boolean needsAck, long timeout) {
        boolean isOnline = mConnectionState instanceof ConnectionStateConnected;
        if (!isOnline) {
            IMessageHandler handler = mMessageHandler;
            if (handler != null) {
                handler.onFailed(Constant.ERROR_CODE_SEND_FAILED, "not connected!");
            }
            return;
        }
        if (timeout <= 0) {
            IMessageHandler handler = mMessageHandler;
            if (handler != null) {
                handler.onFailed(Constant.ERROR_CODE_SEND_FAILED, "Bad timeout!");
            }
            return;
        }

        // TYPE_MSG asks the receiver to ack; TYPE_MSG_DO_NOT_NEED_ACK is delivered with no ack and
        // no timeout.
        MessagePacket<VeMessage> msg = new MessagePacket<>(needsAck ? MessagePacket.TYPE_MSG : MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK);
        msg.setUserId(mUserId);
        msg.setVersion(String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT));
        msg.setMessage(message);

        // The message is stored under its id and a timeout message is posted with the same id as
        // obj, so a matching ack can find and cancel it.
        if (needsAck) {
            // Report the send result after the timeout unless an ack removes this first.
            Message handlerMsg = Message.obtain();
            handlerMsg.what = HANDLER_WAIT_FOR_ACK_MSG;
            handlerMsg.obj = message.mid;

            mSendingMsgQueue.put(message.mid, message);
            mMainThreadHandler.sendMessageDelayed(handlerMsg, timeout);
        }

        // A nonzero result queues the message to be resent when the connected state is next
        // entered.
        int result = send(Constant.Role.CLIENT, msg);
        if (result != 0) {
            putMessageToPendingQueue(message, needsAck);
        }
    }

    /**
     * Appends to the pending queue, dropping the oldest entry when the queue grows past 200.
     */
    private void putMessageToPendingQueue(VeMessage message, boolean needsAck) {
        mPendingQueue.add(new PendingMessage(message, needsAck));
        // limit size for PendingQueue
        if (mPendingQueue.size() > 200) {
            // Example: adding the 201st message makes the size 201, so the oldest is removed and
            // 200 remain.
            mPendingQueue.removeFirst();
        }
    }

    /**
     * Sends a sniffer packet carrying mSnifferId and schedules itself again in 500 ms; the loop
     * ends when the client's sniffer reply clears the pending sniffer message.
     */
    public void sendMessageSniffer() {
        Logger.v("---sniffer");
        MessagePacket<VeMessage> msg = new MessagePacket<>(MessagePacket.TYPE_MSG_NET_SNIFFER);
        VeMessage message = new VeMessage();
        message.text = mSnifferId;
        msg.setMessage(message);
        msg.setVersion(String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT));
        msg.setUserId(mUserId);

        send(Constant.Role.CLIENT, msg);
        mMainThreadHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_SNIFFER, SNIFFER_TIMEOUT);
    }

    /**
     * Sends a single heartbeat packet with empty text; repeating it and counting misses are
     * handled by the heartbeat timer case.
     */
    public void sendMessageHeartbeat() {
        Logger.v("---heartbeat");
        MessagePacket<VeMessage> msg = new MessagePacket<>(MessagePacket.TYPE_MSG_HEARTBEAT);
        VeMessage message = new VeMessage();
        message.text = "";
        msg.setMessage(message);
        msg.setVersion(String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT));
        msg.setUserId(mUserId);

        send(Constant.Role.CLIENT, msg);
    }

    /**
     * Sends a command packet to the system role; a nonzero result queues it, without an ack, for
     * resend on reconnect.
     */
    public void sendCommandToSystem(VeCmd cmd) {
        MessagePacket<VeCmd> msg = new MessagePacket<>(MessagePacket.TYPE_CMD);
        msg.setUserId(mUserId);
        msg.setMessage(cmd);
        msg.setVersion(String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT));

        int result = send(Constant.Role.SYSTEM, msg);
        if (result != 0) {
            putMessageToPendingQueue(cmd, false);
        }
    }

    /**
     * Stream methods pass straight through to the data handler, which holds the stream state.
     */
    public String createDataStream(int type) {
        return mDataHandler.createDataStream(type);
    }

    public int sendStreamData(String streamId, byte[] data, int offset, int length) {
        return mDataHandler.sendStreamData(streamId, data, offset, length);
    }

    public void releaseDataStream(String streamId) {
        mDataHandler.releaseDataStream(streamId, false);
    }

    public void subscribeStream(String streamId, IRemoteStreamChannelListener listener) {
        mDataHandler.subscribeStream(streamId, listener);
    }

    /**
     * Tears down the session: resetting the version, first-connect and init flags makes the next
     * init repeat version detection, the sniffer and onInitSuccess.
     */
    public void destroy() {
        mDestroy = true;
        mClientVersion = MessagePacket.CLIENT_VERSION_NOT_INITIALIZED;
        mBinderFirstConnected = false;
        isInitSuccess = false;
        if (mMainThreadHandler != null) {
            // Removing all callbacks and messages stops the sniffer, heartbeat, rebind and
            // ack-wait timers in one call.
            mMainThreadHandler.removeCallbacksAndMessages(null);
            mMainThreadHandler = null;
        }

        mDataHandler.destroy();
        if (mAidlConnectInterface != null) {
            try {
                mAidlConnectInterface.disconnect(mUserId);
            } catch (RemoteException e) {
                Logger.w(e.getMessage());
            }
        }
        // Unbinding is wrapped because Context.unbindService throws if the connection is not
        // currently bound; the error is only logged.
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }
        // Pending and unacked messages are dropped without any send result being reported.
        mPendingQueue.clear();
        if (mSendingMsgQueue != null) {
            mSendingMsgQueue.clear();
        }
    }

    /**
     * Reflects the last binder outcome: true after onServiceConnected succeeds, false after a
     * connect failure.
     */
    public boolean isCloudRuntime() {
        return this.mIsCloudRuntime;
    }

    /**
     * Forwards an MCS init to the current state; only the idle and stopped states act on it,
     * moving to restarted.
     */
    public void onRecvMcsInit() {
        Logger.d("");
        mConnectionState.onMCSInit();
    }

    /**
     * Forwards an MCS release to the current state; every state except stopped moves to stopped,
     * whose enter() calls destroy().
     */
    public void onRecvMcsReleaseChannel() {
        Logger.d("");
        mConnectionState.onMCSReleaseChannel();
    }
}
