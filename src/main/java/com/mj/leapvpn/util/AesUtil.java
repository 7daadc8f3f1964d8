/*
 * Decrypts node configuration text by Base64-decoding it, running AES in ECB mode with PKCS5
 * padding under the UTF-8 bytes of Const.aes, and reading the plaintext as UTF-8.
 */
package com.mj.leapvpn.util;

import com.mj.leapvpn.Const;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 节点配置的解密：AES/ECB/PKCS5Padding，密钥为 Const.aes，密文为 Base64 文本。
 */
public class AesUtil {
    public static String decrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 form must be 16, 24 or 32 bytes long, or init throws an
            // InvalidKeyException, which the catch below turns into an IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Const.aes.getBytes(StandardCharsets.UTF_8), "AES"));
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped ciphertext still decodes.
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("无法解密节点配置", e);
        }
    }
}
