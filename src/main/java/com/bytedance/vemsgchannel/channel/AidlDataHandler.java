/*
 * Bridges the AIDL IMsgChannelInterface between this side and its peer. mReceiver is the stub
 * handed to the peer through getReceiverBinder, and it forwards incoming messages and stream
 * offers to OnDataHandleListener. mReply, built from the peer's binder in setMessageSender, sends
 * messages and offers outgoing shared-memory streams. Outgoing streams live in mStreamMap by id,
 * and incoming reader threads live in mThreadMap until they report back through onThreadClose.
 * Binder death or destroy closes every stream and thread; death also reports
 * DISCONNECT_REASON_BINDER_DIED to the delegate.
 */
package com.bytedance.vemsgchannel.channel;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IMsgChannelInterface;
import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.api.Constant;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;
import com.bytedance.vemsgchannel.api.VeMessageChannelClient;
import com.bytedance.vemsgchannel.datastream.MemoryFileInputStreamThread;
import com.bytedance.vemsgchannel.datastream.MemoryFileOutputStream;
import com.bytedance.vemsgchannel.utils.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * aidl 消息转发
 */
public class AidlDataHandler implements MemoryFileInputStreamThread.OnCloseListener {
    /**
     * 数据流生产者，管理一组MemoryFileOutputStream，key value对应
     */
    private ConcurrentHashMap<String, MemoryFileOutputStream> mStreamMap = new ConcurrentHashMap<>();

    /**
     * 数据流消费者，管理一组MemoryFileInputStreamThread，key value对应
     */
    private ConcurrentHashMap<String, MemoryFileInputStreamThread> mThreadMap = new ConcurrentHashMap<>();

    /**
     * Each stub method only forwards to a private method of this class; these calls come in from
     * the peer over binder.
     */
    private IMsgChannelInterface mReceiver = new IMsgChannelInterface.Stub() {
        /**
         * 收到对端消息
         * @param from 信息源的用户ID
         * @param to   目标的用户ID
         * @param msg  传递的信息文本
         */
        @Override
        public void onMessage(String from, String to, String msg) throws RemoteException {
            onReceiveMessage(from, to, msg);
        }

        /**
         * 对端数据流通道接入
         */
        @Override
        public void onMemoryFileInputStream(final String streamid, final int capacity, ParcelFileDescriptor pfd,
                                            IStreamLockInterface lockInterface)
                throws RemoteException {
            // The peer is offering a stream it writes to; onRemoteAddStream creates and starts the
            // local reader thread for it.
            onRemoteAddStream(streamid, capacity, pfd, lockInterface);
        }
    };
    /**
     * aidl 相关回调接口
     */
    private OnDataHandleListener mListener;
    //发送消息的通道
    private IMsgChannelInterface mReply;
    private BinderDeathRecipient mBinderDeathRecipient;
    private MessageChannelDelegate mMessageChannelDelegate;

    public AidlDataHandler(MessageChannelDelegate messageChannelDelegate) {
        this.mMessageChannelDelegate = messageChannelDelegate;
    }

    /**
     * 设置发送器
     */
    public void setMessageSender(IBinder messengerBinder) {
        Logger.d("setMessageSender");
        // asInterface wraps the peer's binder, and mReply is the only path for outgoing messages
        // and stream offers, so nothing can be sent before this runs.
        mReply = IMsgChannelInterface.Stub.asInterface(messengerBinder);
        //记录binder died信息
        mBinderDeathRecipient = new BinderDeathRecipient(messengerBinder,
                new BinderDeathRecipient.OnDeadListener() {
                    @Override
                    public void onBinderDied() {
                        // On death, local streams and threads are closed first, and only then is
                        // the delegate told about the disconnect.
                        Logger.e("msg binder died.");
                        closeStreaming();
                        mMessageChannelDelegate.onBinderDisconnected(VeMessageChannelClient.DISCONNECT_REASON_BINDER_DIED);
                    }
                });
    }

    /**
     * 获取消息接收器
     */
    public IBinder getReceiverBinder() {
        // This binder is handed to the peer so it can call onMessage and onMemoryFileInputStream
        // on this side.
        return mReceiver.asBinder();
    }

    /**
     * 设置消息回调
     */
    public void setOnDataHandleListener(OnDataHandleListener listener) {
        mListener = listener;
    }

    /**
     * 接收到消息发送回调
     */
    private void onReceiveMessage(String from, String to, String msg) {
        Logger.d("+++onReceiveMessage from " + from + " to " + to + " msg " + msg);
        if (mListener != null) {
            mListener.onMessage(from, to, msg);
        }
    }

    /**
     * 退出后释放资源
     */
    public void destroy() {
        // Unlinking stops a later binder death from reaching the delegate, and nulling mReply
        // makes later sendMessageTo calls return -3.
        closeStreaming();
        if (mBinderDeathRecipient != null) {
            mBinderDeathRecipient.unlinkToDeath();
        }
        mListener = null;
        mReply = null;
    }

    /**
     * 关闭数据流
     */
    private void closeStreaming() {
        // ConcurrentHashMap iterators tolerate removal, so releaseDataStream can remove each key
        // during this loop; force is true for every stream.
        for (String streamid : mStreamMap.keySet()) {
            releaseDataStream(streamid, true);
        }

        // Threads also remove themselves through onThreadClose, but the clear makes sure the map
        // is empty afterwards either way.
        for (MemoryFileInputStreamThread thread : mThreadMap.values()) {
            thread.close();
        }
        mThreadMap.clear();
    }

    /**
     * 创建数据流，发送
     */
    public String createDataStream(int capacity) {
        // The stream is registered before it is offered. If mReply is null or the offer throws
        // RemoteException, it is removed and force-closed and null is returned; otherwise the
        // returned id is what sendStreamData and releaseDataStream expect.
        MemoryFileOutputStream mfos = new MemoryFileOutputStream(capacity);
        String streamid = mfos.getStreamId();
        ParcelFileDescriptor pfd = mfos.getDescriptor();
        IStreamLockInterface lockInterface = mfos.getStreamLockInterface();
        mStreamMap.put(streamid, mfos);
        Logger.w("createDataStream:" + "streamId=" + streamid + ", capacity=" + capacity);
        if (mReply != null) {
            try {
                mReply.onMemoryFileInputStream(streamid, capacity, pfd, lockInterface);
                return streamid;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // 对端没有收到数据流：释放，返回 null
        releaseDataStream(streamid, true);
        return null;
    }

    /**
     * 发送数据流
     *
     * @param buffer   数据
     * @param offset   偏移值
     * @param len      数据长度
     * @return 发送结果，数据流不存在时返回 -1
     */
    public int sendStreamData(String streamid, byte[] buffer, int offset, int len) {
        // Returns -1 for an unknown or already released id; otherwise it returns whatever
        // stream.send reports.
        int sendCount = -1;
        MemoryFileOutputStream stream = mStreamMap.get(streamid);
        if (stream != null) {
            sendCount = stream.send(buffer, offset, len);
        }
        return sendCount;
    }

    public void releaseDataStream(String streamid, boolean force) {
        // Removing first means a released id can no longer be sent on, and releasing the same id
        // twice does nothing.
        MemoryFileOutputStream stream = mStreamMap.remove(streamid);
        if (stream != null) {
            stream.close(force);
        }
    }

    /**
     * 接收数据流方法回调
     */
    public void subscribeStream(String streamid, IRemoteStreamChannelListener receiver) {
        // This only takes effect once onRemoteAddStream has registered the id, for example from
        // within onStreamAdd; unknown or closed ids are ignored silently.
        MemoryFileInputStreamThread thread = mThreadMap.get(streamid);
        //设置数据流回调
        if (thread != null) {
            thread.setDataStreamListener(receiver);
        }
    }

    private void onRemoteAddStream(String streamid, int capacity, ParcelFileDescriptor pfd, IStreamLockInterface lockInterface) {
        Logger.w("onDataStreamAdd, streamId:" + streamid + ", capacity:" + capacity);
        // The thread is put in the map and the listener is told before start(), so subscribeStream
        // called from onStreamAdd can find it and attach a receiver before the thread runs.
        MemoryFileInputStreamThread thread = new MemoryFileInputStreamThread(streamid, capacity, pfd, lockInterface);
        thread.setOnCloseListener(this);
        mThreadMap.put(streamid, thread);
        if (mListener != null) {
            // 数据流添加
            mListener.onStreamAdd(streamid);
        }
        thread.start();
    }

    /**
     * 发送消息
     *
     * @return 0 成功，-1 未发送，-2 远程调用异常，-3 通道为空或发给自己
     */
    public int sendMessageTo(Constant.Role from, Constant.Role to, String message) {
        // Every path overwrites this value: 0 on success, -2 on RemoteException, and -3 when
        // mReply is null or from equals to. The last two cases also report ERROR_CODE_SEND_FAILED
        // to the listener.
        int ret = -1;
        if (mReply != null && from != to) {
            try {
                mReply.onMessage(from.desc, to.desc, message);
                ret = 0;
            } catch (RemoteException e) {
                ret = -2;
                Logger.e("sendMessageTo e: " + e.getMessage());
                if (mListener != null) {
                    mListener.onFailed(Constant.ERROR_CODE_SEND_FAILED, e.getMessage());
                }
            }
        } else {
            ret = -3;
            if (mListener != null) {
                String failedMsg = mReply == null ? "messenger null" : "can't send message to self.";
                mListener.onFailed(Constant.ERROR_CODE_SEND_FAILED, failedMsg);
            }
        }
        Logger.v("---sendMessageTo from " + from + " to " + to + " message " + message + " ret " + ret);
        return ret;
    }

    @Override
    public void onThreadClose(String streamid) {
        // The reader thread calls this when it closes, so its entry is dropped and subscribeStream
        // no longer finds it.
        mThreadMap.remove(streamid);
    }

    public interface OnDataHandleListener {
        /**
         * 收到消息
         *
         * @param msg 消息内容
         */
        void onMessage(String from, String to, String msg);

        /**
         * 数据流添加
         * @param streamId 数据流id
         */
        void onStreamAdd(String streamId);

        /**
         * 发生错误
         */
        void onFailed(int code, String msg);
    }
}
