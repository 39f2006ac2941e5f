/*
 * Reads a channel string from the APK. It scans the file tail backwards to find the ZIP End of
 * Central Directory, then takes the central directory offset and the comment length from it. It
 * tries the ID-value pair in the v2 signing block first and falls back to the magic-terminated v1
 * comment. Every read goes through read, which returns little-endian buffers, as both formats use.
 * A missing record or any exception yields "".
 */
package com.sy277.sdk.channel;

import android.content.Context;

import com.sy277.sdk.utils.L;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 读取打包工具写进 APK 的渠道信息：先读 v2 签名块里的 ID-value，再读 v1 的 ZIP 注释
 */
public class ChannelReaderUtil {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    /**
     * 16 ASCII bytes, compared with the 16 bytes that sit just before the central directory.
     */
    private static final byte[] APK_SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes();

    /**
     * @return 渠道内容，没有或出错时返回 ""
     */
    public static String getChannel(Context context) {
        RandomAccessFile apk = null;
        try {
            apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r");
            long fileLength = apk.length();
            // 找 ZIP End of Central Directory（注释最长 0xffff）
            int tailLength = (int) Math.min(fileLength, EOCD_MIN_SIZE + 0xffff);
            ByteBuffer tail = read(apk, fileLength - tailLength, tailLength);
            int eocd = -1;
            // Scans backwards from the last offset where a 22-byte record fits. A candidate counts
            // only if its comment length at +20 reaches exactly the end of the file, which rejects
            // the signature when it appears inside a comment. For example, with tailLength 65557
            // and i = 65535, the comment length must be 0.
            for (int i = tailLength - EOCD_MIN_SIZE; i >= 0; i--) {
                if (tail.getInt(i) == EOCD_SIGNATURE
                        && (tail.getShort(i + 20) & 0xffff) == tailLength - EOCD_MIN_SIZE - i) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                return "";
            }
            // The offset at +16 is an unsigned 32-bit value; masking it into a long keeps offsets
            // above 2 GB positive.
            long cdOffset = tail.getInt(eocd + 16) & 0xffffffffL;
            int commentLength = tail.getShort(eocd + 20) & 0xffff;

            // v2 wins when both are present; v1 is read only when v2 gives null.
            String channel = readV2(apk, cdOffset);
            if (channel == null) {
                channel = readV1(tail, eocd + EOCD_MIN_SIZE, commentLength);
            }
            return channel == null ? "" : channel;
        } catch (Exception e) {
            L.e("read channel error: " + e);
            return "";
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * APK Signing Block: [uint64 size][(uint64 len, uint32 id, value)...][uint64 size]["APK Sig Block 42"]，紧挨着中央目录
     */
    private static String readV2(RandomAccessFile apk, long cdOffset) throws IOException {
        // The footer is an 8-byte size followed by the 16-byte magic, 24 bytes that end right at
        // the central directory.
        if (cdOffset < 24) {
            return null;
        }
        ByteBuffer footer = read(apk, cdOffset - 24, 24);
        byte[] magic = new byte[16];
        footer.position(8);
        footer.get(magic);
        if (!Arrays.equals(magic, APK_SIG_BLOCK_MAGIC)) {
            return null;
        }
        // The size counts everything after the leading size field. That puts the pairs at cdOffset
        // - blockSize, and blockSize - 24 drops the trailing size and magic; for example,
        // blockSize 4120 gives 4096 bytes of pairs.
        long blockSize = footer.getLong(0);
        ByteBuffer pairs = read(apk, cdOffset - blockSize, (int) (blockSize - 24));
        // Each pair starts with an 8-byte length and a 4-byte id, 12 bytes in all; the length
        // covers the id plus the value, hence the - 4.
        while (pairs.remaining() >= 12) {
            long length = pairs.getLong();
            int id = pairs.getInt();
            if (id == ChannelConstants.CHANNEL_BLOCK_ID) {
                byte[] value = new byte[(int) (length - 4)];
                pairs.get(value);
                return new String(value, ChannelConstants.CONTENT_CHARSET);
            }
            // Jumps over the value of a pair whose id does not match.
            pairs.position((int) (pairs.position() + length - 4));
        }
        return null;
    }

    /**
     * ZIP 注释末尾: [content][content length, SHORT_LENGTH 字节][V1_MAGIC]
     */
    private static String readV1(ByteBuffer tail, int commentStart, int commentLength) throws IOException {
        int magicLength = ChannelConstants.V1_MAGIC.length;
        // A comment too short to hold the magic and the length field has no v1 channel.
        if (commentLength < magicLength + ChannelConstants.SHORT_LENGTH) {
            return null;
        }
        int end = commentStart + commentLength;
        byte[] magic = new byte[magicLength];
        tail.position(end - magicLength);
        tail.get(magic);
        if (!Arrays.equals(magic, ChannelConstants.V1_MAGIC)) {
            return null;
        }
        // Reading backwards from the comment end: first the magic, then the length field, then the
        // content directly before it.
        int lengthPos = end - magicLength - ChannelConstants.SHORT_LENGTH;
        int contentLength = tail.getShort(lengthPos) & 0xffff;
        byte[] content = new byte[contentLength];
        tail.position(lengthPos - contentLength);
        tail.get(content);
        return new String(content, ChannelConstants.CONTENT_CHARSET);
    }

    /**
     * Seeks to an absolute offset and fills exactly length bytes; readFully throws EOFException if
     * the file ends first, and getChannel turns that into "".
     */
    private static ByteBuffer read(RandomAccessFile apk, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
