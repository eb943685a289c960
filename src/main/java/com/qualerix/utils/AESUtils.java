/*
 * Encrypts strings with AES into uppercase hex text and decrypts that hex back, with the 128-bit
 * key drawn from a SHA1PRNG generator seeded with the password bytes. The two methods rebuild the
 * key the same way, so any change to that derivation must be made in both or round trips fail. Any
 * exception is printed and the method returns null.
 */
package com.qualerix.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密/解密工具类<br/>
 *
 */
public class AESUtils {
    /**
     * AES加密
     *
     * @param content 需要加密的内容
     * @param key     加密密码
     */
    public static String encrypt(String content, String key) {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(key.getBytes());
            kgen.init(128, secureRandom);
            byte[] enCodeFormat = kgen.generateKey().getEncoded();
            SecretKeySpec skeySpec = new SecretKeySpec(enCodeFormat, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// 创建密码器
            byte[] byteContent = content.getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);// 初始化
            // PKCS5 padding always adds at least one byte, up to the next 16-byte block. So 5
            // input bytes give 16 cipher bytes (32 hex characters), and 16 input bytes give 32
            // cipher bytes.
            byte[] result = cipher.doFinal(byteContent);
            return parseByte2HexStr(result); // 加密
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES解密
     *
     * @param content 待解密内容
     * @param key     解密密钥
     */
    public static String decrypt(String content, String key) {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(key.getBytes());
            kgen.init(128, secureRandom);
            byte[] enCodeFormat = kgen.generateKey().getEncoded();
            SecretKeySpec skeySpec = new SecretKeySpec(enCodeFormat, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// 创建密码器
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);// 初始化
            byte[] result = cipher.doFinal(parseHexStr2Byte(content));
            // The plaintext bytes are turned back into text with the platform default charset.
            return new String(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将二进制转换成16进制
     */
    public static String parseByte2HexStr(byte buf[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps a negative byte into 0 to 255, so -1 becomes "ff". One-digit
            // values get a leading zero, so 10 becomes "0A", which keeps two characters per byte.
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 将16进制转换为二进制
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        // Empty input gives null. With an odd length, the integer division drops the last
        // character. A non-hex character makes parseInt throw NumberFormatException.
        if (hexStr.length() < 1)
            return null;
        byte[] result = new byte[hexStr.length()/2];
        for (int i = 0;i< hexStr.length()/2; i++) {
            int high = Integer.parseInt(hexStr.substring(i*2, i*2+1), 16);
            int low = Integer.parseInt(hexStr.substring(i*2+1, i*2+2), 16);
            // "1F" gives 1*16+15 = 31. "FF" gives 255, which the cast wraps to the byte -1.
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }
}
