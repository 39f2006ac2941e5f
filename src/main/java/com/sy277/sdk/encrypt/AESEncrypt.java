/*
 * Holds one process-wide random key and encrypts with it. setRandomKey must run before
 * encodeBytes, which reads the key through the singleton, applies PKCS5 padding and returns Base64
 * text. On any failure encodeBytes returns null.
 */
package com.sy277.sdk.encrypt;

import com.sy277.sdk.utils.L;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128（AES/ECB/PKCS5Padding），密钥为 SDKConst.getAESKey() 生成的16位随机串，
 * 服务端通过 access_token（RSA 公钥加密的该密钥）取得它
 */
public class AESEncrypt {
    private static final AESEncrypt instance = new AESEncrypt();
    private String randomKey;

    private AESEncrypt() {
    }

    public static AESEncrypt getInstance() {
        return instance;
    }

    public void setRandomKey(String randomKey) {
        this.randomKey = randomKey;
    }

    /**
     * AES 加密，返回 Base64 文本
     */
    public static String encodeBytes(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must be 16, 24 or 32 long to form a valid AES key; any other
            // length lands in the catch and returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(instance.randomKey.getBytes("UTF-8"), "AES"));
            return new String(Base64.encodeBase64(cipher.doFinal(data)));
        } catch (Exception e) {
            e.printStackTrace();
            L.e("AESEncrypt error :" + e.getMessage());
            return null;
        }
    }
}
