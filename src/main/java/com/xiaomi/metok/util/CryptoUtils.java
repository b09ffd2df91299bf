/*
 * Provides Base64 encoding without line breaks and symmetric encryption and decryption. The key
 * bytes are always treated as an AES key, and the caller picks the full transformation string.
 */
package com.xiaomi.metok.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
	/**
	 * Uses the platform default charset for the string's bytes. The output has no line breaks.
	 */
	public static final String encodeBase64(String str) {
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}

	public static final String encodeBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
 
    /**
     * Returns null on any failure, such as a bad key length or an unknown transformation string.
     * The stack trace is printed and nothing is thrown.
     */
    public static byte[] encrypt(byte[] rawKey, String tranformation, byte[] src) {  
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");  
        byte[] encrypted = null;  
  
        try {  
            Cipher cipher = Cipher.getInstance(tranformation);  
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);  
            encrypted = cipher.doFinal(src);  
        } catch (Exception e) {  
            e.printStackTrace();  
        } 
        return encrypted;  
    }

    /**
     * Works like encrypt but uses DECRYPT_MODE; a wrong key or bad padding also gives null rather
     * than an exception.
     */
    public static byte[] decrypt(byte[] rawKey, String tranformation, byte[] encrypted) {  
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");  
        byte[] decrypted = null;  
  
        try {  
            Cipher cipher = Cipher.getInstance(tranformation);  
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);  
            decrypted = cipher.doFinal(encrypted);  
        } catch (Exception e) {  
            e.printStackTrace();  
        } 
        return decrypted;   
    } 
}
