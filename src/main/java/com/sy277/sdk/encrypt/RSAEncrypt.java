/*
 * Holds a single constant, the platform public key as a Base64 string, kept static and final so it
 * can be read without an instance.
 */
package com.sy277.sdk.encrypt;

public class RSAEncrypt {
    /**
     * 平台的 RSA 公钥（1024位，Base64 的 X.509），用来加密 AES 密钥（access_token）
     */
    public static final String pub = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+wfASlze8pprPpixjdIeDpNO8+rmrCHjyK/++cQrKiHdOrVOYTCf8vR+sXrJyQcAIrr39wnvPIhHnAdLdn6yb8HRrYx7mXyECdiU3BG12ZJkWmdNnuaUbMiv4H35M49Y0Qn+RpdlnzSITyAzz3o1mD2hyhlJWRFeRHGL/zHmIBQIDAQAB";
}
