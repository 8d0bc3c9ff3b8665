/*
 * Encrypts and decrypts with DES in CBC mode with PKCS5 padding, and converts between bytes and
 * uppercase hex so that ciphertext can be stored as text. The string forms chain charset encoding,
 * the byte-level cipher and hex conversion. decrypt reverses encrypt only when both use the same
 * key string and charset.
 */
package com.nortetia.tennis.utils;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtils {

    public static String encrypt(String sourceString, Charset charset, String skey) {
        return parseByte2HexStr(encrypt(sourceString.getBytes(charset), skey));
    }

    public static String decrypt(String sourceString, Charset charset, String skey) throws Exception {
        byte[] decrypt = decrypt(parseHexStr2Byte(sourceString), skey);
        return new String(decrypt, charset);
    }

    /**
     * The key string must encode to exactly eight bytes in the platform default charset, or
     * DESKeySpec and the CBC IV will not accept it. Any failure is printed and returns null,
     * whereas decrypt throws.
     */
    public static byte[] encrypt(byte[] sourceBytes, String skey) {
        try {
            byte[] bytes = skey.getBytes();
            IvParameterSpec iv = new IvParameterSpec(bytes);
            DESKeySpec dks = new DESKeySpec(bytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // PKCS5 padding rounds the output up to a multiple of eight bytes, so a 5-byte input
            // gives 8 bytes, or 16 hex characters.
            return cipher.doFinal(sourceBytes);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same key rules as encrypt, but errors such as a wrong key or bad padding are passed
     * to the caller.
     */
    public static byte[] decrypt(byte[] sourceBytes, String skey) throws Exception {
        byte[] bytes = skey.getBytes();
        IvParameterSpec iv = new IvParameterSpec(bytes);
        DESKeySpec desKeySpec = new DESKeySpec(bytes);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(sourceBytes);
    }

    public static String parseByte2HexStr(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        String tmp;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF reads each byte as 0 to 255, so -1 gives FF. The added leading
            // zero turns 10 into 0A.
            tmp = Integer.toHexString(bytes[i] & 0xFF);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            sb.append(tmp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Empty input returns null. Otherwise each pair of hex digits, upper or lower case, becomes
     * one byte: A5 gives 165, which is stored as the signed byte -91.
     */
    public static byte[] parseHexStr2Byte(String hexString) {
        if (hexString.length() < 1) {
            return null;
        }
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            int high = Integer.parseInt(hexString.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(hexString.substring(i * 2 + 1, i * 2 + 2), 16);
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }

}
