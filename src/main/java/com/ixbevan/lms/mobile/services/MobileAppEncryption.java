package com.ixbevan.lms.mobile.services;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the app's fixed 16-byte key and IV; cipher text travels as Base64
 * without line breaks. EncryptWS is for the receipt API fields, EncryptQR and DecryptQR for the
 * QR codes shown to and scanned from a cashier.
 */
public class MobileAppEncryption {

    private static final byte[] KEY = "IxbLmsMobileKey1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "IxbLmsMobileIV16".getBytes(StandardCharsets.UTF_8);

    public static String EncryptWS(String text) throws Exception {
        return EncryptQR(text);
    }

    public static String EncryptQR(String text) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String DecryptQR(String text) throws Exception {
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
