/*
 * Static helpers that move bytes between arrays, lists and upper-case hex text, compute SHA-256
 * and MD5 digests, and decrypt and check AES-encrypted data. The hex writers all funnel into
 * toHex(byte[]), and list inputs are first copied to an array with toByteArray. decrypt and
 * verifyHmac are independent calls: the caller supplies key, IV and MAC and decides the order.
 */
package com.lannetro.tools.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex and byte-list conversions, digests, and the AES/HMAC of the server's encrypted replies.
 */
public final class CryptoUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private CryptoUtils() {
    }

    public static void doNothing() {
    }

    /**
     * Upper case, no separator; null gives null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first; the 0x0F mask after the shift keeps a
            // negative byte's sign bits out, so (byte) 0xA7 gives "A7".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String toHex(ArrayList<Byte> bytes) {
        return bytes == null ? null : toHex(toByteArray(bytes));
    }

    public static String listToHex(ArrayList<Byte> bytes) {
        return toHex(bytes);
    }

    /**
     * Text of a tag uid.
     */
    public static String convert(ArrayList<Byte> bytes) {
        return toHex(bytes);
    }

    public static byte[] toByteArray(ArrayList<Byte> list) {
        final byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    public static ArrayList<Byte> toByteList(byte[] bytes) {
        final ArrayList<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    public static ArrayList<Byte> hexToByteList(String hex) {
        final ArrayList<Byte> list = new ArrayList<>(hex.length() / 2);
        // Reads two characters per byte and ignores an odd trailing character, so "ABC" gives the
        // single byte 0xAB; values above 7F become negative bytes through the cast.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            list.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return list;
    }

    public static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    public static byte[] md5(ArrayList<Byte> data) {
        return digest("MD5", toByteArray(data));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide both algorithms, so the checked exception is
            // rethrown unchecked rather than passed on to callers.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * AES/CBC/PKCS5Padding.
     */
    public static byte[] decrypt(byte[] key, byte[] cipherText, byte[] iv) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(cipherText);
    }

    /**
     * True when mac is the HmacSHA256, keyed with cipherText, of iv followed by plain.
     */
    public static boolean verifyHmac(byte[] mac, byte[] plain, byte[] cipherText, byte[] iv) throws Exception {
        final Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(cipherText, "HmacSHA256"));
        hmac.update(iv);
        // isEqual also returns false when the lengths differ, so a truncated mac fails.
        return MessageDigest.isEqual(mac, hmac.doFinal(plain));
    }
}
