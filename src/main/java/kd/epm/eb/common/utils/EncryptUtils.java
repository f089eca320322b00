/*
 * Decrypts Base64 AES text (ECB with PKCS5 padding) into UTF-8 text, with a key read from the
 * system property epm.eb.aeskey on each call.
 */
package kd.epm.eb.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 参数加解密：AES（ECB、PKCS5 填充），密文为 Base64 文本；密钥取自系统参数 epm.eb.aeskey（16、24 或 32 字节）
 */
public class EncryptUtils {

    /** 解密 Base64 的 AES 密文，返回明文（UTF-8） */
    public static String aesDecrypt(String cipherText) {
        // Null or empty input comes back unchanged, even when no key is set.
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText;
        }
        String key = System.getProperty("epm.eb.aeskey");
        if (key == null || key.isEmpty()) {
            // A missing key fails before any decryption is tried.
            throw new IllegalStateException("epm.eb.aeskey is not set");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key is the property's UTF-8 bytes, and AES takes only 16, 24 or 32 of them.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a key of the wrong length or wrong padding all end up here as one
            // IllegalArgumentException that keeps the cause.
            throw new IllegalArgumentException("aes decrypt failed", e);
        }
    }
}
