/*
 * Reads packets from a shared memory file that another process writes, on its own thread, and
 * passes each one to a listener. Each loop turn blocks in the remote lock's waitRemoteStreamReady
 * until a packet is written. It then rewinds to offset 0, reads a 4-byte length and that many
 * payload bytes, and calls readCompleted so the writer may reuse the file. An EOF length or any
 * exception ends the loop through close, which tells the OnCloseListener and the stream listener.
 * The listener field is guarded by the thread object's monitor, so setters and callbacks do not
 * interleave.
 */
package com.bytedance.vemsgchannel.datastream;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.api.Constant;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryFileInputStreamThread extends Thread {

    private final String mStreamId;
    private final ParcelFileDescriptor mDescriptor;
    private final int mCapacity;
    private final FileInputStream mFileInputStream;
    private IRemoteStreamChannelListener mDataStreamListener;
    private IStreamLockInterface mRemoteLock;
    private AtomicBoolean mClose = new AtomicBoolean();
    private byte[] mControlBuffer = new byte[MemoryFileOutputStream.CONTROL_BYTE_LENGTH];


    public MemoryFileInputStreamThread(String streamId, int capacity,
                                       ParcelFileDescriptor descriptor, IStreamLockInterface lockInterface) {
        super("DataStream_" + streamId);
        mStreamId = streamId;
        mCapacity = capacity;
        mDescriptor = descriptor;
        // The stream reads the same shared region the writer fills; its channel position is reset
        // before each packet.
        mFileInputStream = new FileInputStream(descriptor.getFileDescriptor());
        mRemoteLock = lockInterface;
    }

    public void setDataStreamListener(IRemoteStreamChannelListener listener) {
        synchronized (this) {
            mDataStreamListener = listener;
        }
    }

    @Override
    public void run() {
        while (!mClose.get()) {
            try {
                mRemoteLock.waitRemoteStreamReady();
                // The writer puts every packet at the start of the file, so without rewinding the
                // next read would continue after the previous payload.
                mFileInputStream.getChannel().position(0);
                //读取长度
                mFileInputStream.read(mControlBuffer, 0, MemoryFileOutputStream.CONTROL_BYTE_LENGTH);
                // ByteBuffer reads big-endian, matching the writer's putInt.
                int len = ByteBuffer.wrap(mControlBuffer).getInt();
                // Lengths outside 0..capacity are rejected unless they equal EOF; with capacity
                // 1024, a length of 2000 throws here and ends the stream as a failure.
                if (len != MemoryFileOutputStream.EOF && (len < 0 || len > mCapacity)) {
                    throw new IOException("invalid stream length: " + len);
                }
                if (len != MemoryFileOutputStream.EOF) {
                    byte[] buffer = new byte[len];
                    int readLength = mFileInputStream.read(buffer);
                    if (readLength != -1) {
                        synchronized (this) {
                            if (mDataStreamListener != null) {
                                mDataStreamListener.onReceiveStream(mStreamId, buffer);
                            }
                        }
                    }
                } else {
                    close();
                }
                // This also runs after EOF, so the writer waiting for the EOF to be consumed is
                // released.
                mRemoteLock.readCompleted();
                //释放锁
            } catch (RemoteException | IOException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (mDataStreamListener != null) {
                        mDataStreamListener.onFailed(Constant.ERROR_CODE_STREAM_INTERRUPTED, "remote exception close:" + e.getMessage());
                    }
                }
                //出现异常后退出线程和流
                close();
            }
        }
    }

    /**
     * Setting the flag ends run after the current turn; the listener is cleared afterwards, so
     * later callbacks from run are dropped.
     */
    public void close() {
        mClose.set(true);
        if (mListener != null) {
            mListener.onThreadClose(mStreamId);
        }
        synchronized (this) {
            if (mDataStreamListener != null) {
                mDataStreamListener.onClosed();
            }
            mDataStreamListener = null;
        }
    }

    private OnCloseListener mListener;

    public void setOnCloseListener(OnCloseListener listener) {
        mListener = listener;
    }

    public interface OnCloseListener {
        void onThreadClose(String id);
    }
}
