/*
 * Encrypts one string in a single block with PKCS#1 v1.5, so the plaintext can be at most the key
 * size minus 11 bytes, for example 117 bytes for a 1024-bit key. Exceptions go to the caller.
 */
package com.sy277.sdk.encrypt;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

    /**
     * 用公钥加密（RSA/ECB/PKCS1Padding），返回 Base64 文本
     *
     * @param data      明文
     * @param publicKey Base64 的 X.509 公钥
     */
    public static String encryptByPublic(String data, String publicKey) throws Exception {
        byte[] keyBytes = java.util.Base64.getDecoder().decode(publicKey);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return new String(Base64.encodeBase64(cipher.doFinal(data.getBytes("UTF-8"))));
    }
}
