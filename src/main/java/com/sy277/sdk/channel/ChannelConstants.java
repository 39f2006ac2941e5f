/*
 * Fixed values for channel-data code; SHORT_LENGTH works out to 2 (16 bits / 8) and V1_MAGIC holds
 * eight bytes.
 */
package com.sy277.sdk.channel;

public class ChannelConstants {
    static final int SHORT_LENGTH = Short.SIZE / Byte.SIZE;
    static final byte[] V1_MAGIC = {'l', 't', 'l', 'o', 'v', 'e', 'z', 'h'};

    public static final int CHANNEL_BLOCK_ID = 0x881155ff;

    public static final String CONTENT_CHARSET = "UTF-8";

}
