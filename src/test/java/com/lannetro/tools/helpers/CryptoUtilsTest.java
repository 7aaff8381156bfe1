/*
 * Builds a reply with the JCE: AES-CBC with PKCS5 padding, then HMAC-SHA256. It checks that
 * CryptoUtils.decrypt recovers the plaintext, that verifyHmac accepts the matching MAC, and that
 * it rejects a MAC with one bit flipped.
 */
package com.lannetro.tools.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoUtilsTest {

    @Test
    public void decryptsAndVerifiesAReplySignedByTheServerRules() throws Exception {
        final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        final byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        final byte[] plain = "{\"tags\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        final byte[] cipherText = cipher.doFinal(plain);
        final Mac hmac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the ciphertext itself, and the MAC covers the IV followed by the
        // plaintext; verifyHmac is given the same three inputs.
        hmac.init(new SecretKeySpec(cipherText, "HmacSHA256"));
        hmac.update(iv);
        final byte[] mac = hmac.doFinal(plain);

        final byte[] decrypted = CryptoUtils.decrypt(key, cipherText, iv);
        assertArrayEquals(plain, decrypted);
        assertTrue(CryptoUtils.verifyHmac(mac, decrypted, cipherText, iv));

        // Flipping one bit of the MAC must make verification fail.
        mac[0] ^= 1;
        assertFalse(CryptoUtils.verifyHmac(mac, decrypted, cipherText, iv));
    }
}
