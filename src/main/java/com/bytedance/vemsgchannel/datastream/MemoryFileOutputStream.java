/*
 * Sends byte packets to another process through a shared MemoryFile, one packet at a time. send
 * copies the data into a pooled StreamBean and queues it in a two-slot blocking queue.
 * StreamSenderThread takes each packet, writes a 4-byte big-endian length at offset 0 and the
 * payload at offset 4, then sets mWriteCompleted and wakes the reader. The reader calls
 * waitRemoteStreamReady and readCompleted on the IStreamLockInterface stub; readCompleted clears
 * the flag and wakes the sender, so the file holds at most one unread packet. Closing drains the
 * queue and ends with an EOF length, while a forced close sets mReleased so neither side keeps
 * waiting.
 */
package com.bytedance.vemsgchannel.datastream;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.utils.FileDescriptorUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryFileOutputStream {
    static final boolean DEBUG = false;

    /**
     * Size of both the queue and the bean pool; send blocks once two packets are waiting.
     */
    private static final int BUFFER_SIZE = 2;
    public static final int CONTROL_BYTE_LENGTH = 4;
    public static final int EOF = -1;
    private final Object mWriteLock = new Object();
    private final Object mRemoteReadLock = new Object();
    private final ByteBuffer mControlBuffer = ByteBuffer.allocate(CONTROL_BYTE_LENGTH);
    private final BlockingQueue<StreamBean> mStreamBeanQueue = new ArrayBlockingQueue<>(BUFFER_SIZE);
    private String mStreamId;
    private MemoryFile mMemoryFile;
    private ParcelFileDescriptor mDescriptor;
    private StreamSenderThread mSenderThread;
    /**
     * True from the moment a packet is written until the reader calls readCompleted.
     */
    private final AtomicBoolean mWriteCompleted = new AtomicBoolean();
    // 强制关闭后两端都不再等待对方
    private final AtomicBoolean mReleased = new AtomicBoolean();

    private final IStreamLockInterface mStreamLockInterface = new IStreamLockInterface.Stub() {
        @Override
        public void waitRemoteStreamReady() throws RemoteException {
            synchronized (mRemoteReadLock) {
                // 写完一包（或强制关闭）才返回，虚假唤醒或中断时接着等
                while (!mWriteCompleted.get() && !mReleased.get()) {
                    try {
                        mRemoteReadLock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void readCompleted() throws RemoteException {
            synchronized (mWriteLock) {
                // Clearing the flag under mWriteLock lets waitRemoteReadCompleted leave its loop.
                mWriteCompleted.set(false);
                mWriteLock.notify();
            }
        }
    };

    public MemoryFileOutputStream(int capacity) {
        try {
            mStreamId = FileDescriptorUtils.generateId();
            // The extra 4 bytes hold the length header in front of the payload, so a payload of up
            // to capacity bytes fits.
            mMemoryFile = new MemoryFile(mStreamId, capacity + CONTROL_BYTE_LENGTH);//控制长度单元
            mDescriptor = FileDescriptorUtils.getParcelFileDesc(mMemoryFile);
            mSenderThread = new StreamSenderThread();
            mSenderThread.start();
        } catch (Exception e) {
            // On failure the exception is only printed, and the fields not yet assigned stay null.
            e.printStackTrace();
        }
    }

    public IStreamLockInterface getStreamLockInterface() {
        return mStreamLockInterface;
    }

    public String getStreamId() {
        return mStreamId;
    }

    public ParcelFileDescriptor getDescriptor() {
        return mDescriptor;
    }

    public int send(byte[] buffer, int offset, int size) {
        StreamBean bean = StreamBean.obtain();
        try {
            // Copies up to offset + size so that offset still indexes the same bytes: offset 10
            // and size 5 copy 15 bytes, and the sender writes bytes 10 to 14. The copy lets the
            // caller reuse its array once send returns.
            bean.data = Arrays.copyOf(buffer, offset + size);
            bean.offset = offset;
            bean.size = size;
            // put blocks while the queue is full, which holds the caller to the reader's pace.
            mStreamBeanQueue.put(bean);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Without force, the sender finishes queued packets and the EOF handshake before releasing;
     * with force, EOF is written and the file is closed at once.
     */
    public void close(boolean force) {
        if (force) {
            mReleased.set(true);
            release();
        }
        if (mSenderThread != null) {
            mSenderThread.close();
        }
    }

    private void release() {
        if (mMemoryFile != null) {
            try {
                // 结束标记：强制关闭时被唤醒的读端读到 EOF 就结束，不会把旧数据当成新的一包
                writeControlInfo(EOF);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMemoryFile.close();
        }
        synchronized (mRemoteReadLock) {
            // Both sides are woken so that neither a reader in waitRemoteStreamReady nor the
            // sender in waitRemoteReadCompleted stays blocked after release.
            mRemoteReadLock.notify();
        }
        synchronized (mWriteLock) {
            mWriteLock.notify();
        }
    }

    private void writeControlInfo(int size) throws IOException {
        mControlBuffer.clear();
        mControlBuffer.putInt(size);
        mMemoryFile.writeBytes(mControlBuffer.array(), 0, 0, CONTROL_BYTE_LENGTH);
    }

    private static class StreamBean {
        private static LinkedList<StreamBean> buffer = new LinkedList<>();
        private byte[] data;
        private int offset;
        private int size;

        private String from;
        private String to;

        static synchronized StreamBean obtain() {
            return buffer.size() > 0 ? buffer.poll() : new StreamBean();
        }

        static StreamBean obtain(String from, String to) {
            StreamBean tmp = obtain();
            tmp.from = from;
            tmp.to = to;
            return tmp;
        }

        static synchronized void recycle(StreamBean bean) {
            bean.data = null;
            bean.size = 0;
            bean.offset = 0;
            // The pool keeps at most BUFFER_SIZE beans; extra ones are left to the garbage
            // collector.
            if (buffer.size() < BUFFER_SIZE)
                buffer.offer(bean);
        }
    }

    private class StreamSenderThread extends Thread {
        private AtomicBoolean mClose = new AtomicBoolean();

        public StreamSenderThread() {
            super("StreamSender_" + mStreamId);
        }

        @Override
        public void run() {
            // The loop keeps running after close until the queue is empty, so packets sent before
            // close are still delivered.
            while (!mClose.get() || mStreamBeanQueue.size() > 0) {
                try {
                    // 如果上次的数据还没读取，则等待远程数据读取完
                    waitRemoteReadCompleted();
                    // 限时等数据，关闭后没有数据时回到循环条件退出
                    StreamBean bean = mStreamBeanQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (bean == null) {
                        continue;
                    }
                    writeControlInfo(bean.size);
                    mMemoryFile.writeBytes(bean.data, bean.offset, CONTROL_BYTE_LENGTH, bean.size);
                    StreamBean.recycle(bean);
                    synchronized (mRemoteReadLock) {
                        // Setting the flag while holding mRemoteReadLock, paired with the reader's
                        // wait loop, avoids a missed wake-up.
                        mWriteCompleted.set(true);
                        mRemoteReadLock.notify();
                    }
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                    // An error stops the loop once the queue is drained; the EOF sequence below
                    // still runs.
                    close();
                }
            }
            // A forced close has already written EOF and closed the file in release.
            if (mReleased.get()) {
                return;
            }
            // 对端已读完时不再等待，否则等它读完
            waitRemoteReadCompleted();
            try {
                // After the last packet has been read, this EOF length tells the reader to close
                // its thread.
                writeControlInfo(EOF);
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (mRemoteReadLock) {
                mWriteCompleted.set(true);
                mRemoteReadLock.notify();
            }
            if (mReleased.get()) {
                return;
            }
            // 对端已读完 EOF 时不再等待，否则等它读完
            waitRemoteReadCompleted();
            // Runs only after the reader has consumed the EOF; release writes EOF again and closes
            // the memory file.
            release();
        }

        /**
         * 等对端读完上一包（强制关闭时不再等）
         */
        private void waitRemoteReadCompleted() {
            synchronized (mWriteLock) {
                // The loop guards against spurious wake-ups, and mReleased lets a forced close end
                // the wait.
                while (mWriteCompleted.get() && !mReleased.get()) {
                    try {
                        mWriteLock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void close() {
            mClose.set(true);
        }
    }
}
