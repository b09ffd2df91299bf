/*
 * Provides single-line Base64 encoding and one-shot AES encryption and decryption with a
 * transformation string chosen by the caller; the static methods share no state.
 */
package com.xiaomi.metok.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtils {

    public final static String encodeBase64(String str) {
        // The bytes come from the platform default charset, so non-ASCII text may encode
        // differently across devices; NO_WRAP keeps the output on one line.
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    public final static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    // Returns null if encryption fails.
    public static byte[] encrypt(byte[] deriveAesKey, String algorithm,
            byte[] encryptTemplate) {
        // Built outside the try, so a null or empty key throws IllegalArgumentException to the
        // caller instead of returning null.
        SecretKeySpec skeySpec = new SecretKeySpec(deriveAesKey, "AES");
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            // An AES key must be 16, 24 or 32 bytes; any other length makes init throw, which
            // yields null.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(encryptTemplate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Returns null if decryption fails.
    public static byte[] decrypt(byte[] deriveAesKey, String algorithm,
            byte[] decryptTemplate) {
        // Same key handling as encrypt, so a key that encrypted data decrypts it.
        SecretKeySpec skeySpec = new SecretKeySpec(deriveAesKey, "AES");
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(decryptTemplate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
