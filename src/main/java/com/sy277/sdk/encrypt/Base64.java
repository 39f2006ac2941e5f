/*
 * Uses the JDK's standard alphabet, with padding and no line breaks.
 */
package com.sy277.sdk.encrypt;

public class Base64 {

    /**
     * 标准 Base64 编码
     */
    public static byte[] encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
