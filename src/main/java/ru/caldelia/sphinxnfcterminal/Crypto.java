/*
 * encrypt and decrypt share one key spec, built when the class loads, and one SecureRandom. Each
 * call builds and finishes its own Cipher, so concurrent callers share no cipher state and every
 * call handles one whole message. decrypt expects exactly the layout that encrypt produces.
 */
package ru.caldelia.sphinxnfcterminal;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.caldelia.sphinxnfcterminal.util.Common;

/**
 * AES/CBC/PKCS5Padding with a fixed 128-bit key, the same as the server's. The output is a random
 * 16-byte IV followed by the ciphertext.
 */
public class Crypto {

    private static final String sTransformation = "AES/CBC/PKCS5Padding";
    private static final SecretKeySpec sKey = new SecretKeySpec(
            Common.hexStringToBytes("5f1c9a3e7b2d4806a1e3c5b7d9f02468"), "AES");
    private static final int sIvLength = 16;
    private static final SecureRandom sRandom = new SecureRandom();

    private Crypto() {
    }

    public static byte[] encrypt(byte[] plain) {
        byte[] iv = new byte[sIvLength];
        sRandom.nextBytes(iv);
        byte[] cipherText;
        try {
            Cipher cipher = Cipher.getInstance(sTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, sKey, new IvParameterSpec(iv));
            cipherText = cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // PKCS5 padding always adds 1 to 16 bytes, so a 5-byte input gives 16 bytes of ciphertext
        // and a 32-byte result, and a 16-byte input gives 48.
        byte[] result = new byte[sIvLength + cipherText.length];
        System.arraycopy(iv, 0, result, 0, sIvLength);
        System.arraycopy(cipherText, 0, result, sIvLength, cipherText.length);
        return result;
    }

    public static byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(sTransformation);
            // An array shorter than 16 bytes makes the IV spec throw IllegalArgumentException. A
            // wrong key or damaged bytes fail padding in doFinal as a GeneralSecurityException,
            // rethrown below.
            cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(data, 0, sIvLength));
            return cipher.doFinal(data, sIvLength, data.length - sIvLength);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
