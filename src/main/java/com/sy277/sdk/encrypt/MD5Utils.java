/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits, or "" on failure.
 */
package com.sy277.sdk.encrypt;

import java.security.MessageDigest;

public class MD5Utils {

    /**
     * MD5，返回32位小写十六进制
     */
    public static String encode(String str) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The & 0xff mask turns a signed byte positive; for example, -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
