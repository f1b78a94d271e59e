package com.manager.smart.smb;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Scrambles saved passwords with AES under a key derived from the given phrase, so they are not
 * kept as plain text in the preferences. Each store uses its own phrase. The stored form is
 * Base64 of a random IV followed by the cipher text; null and "" pass through unchanged, and a
 * value that cannot be decrypted reads as "".
 */
public class PasswordCipher {
    private final SecretKeySpec key;

    public PasswordCipher(String phrase) {
        byte[] digest;
        try {
            // SHA-256 gives 32 bytes, and the first 16 make an AES-128 key. The same phrase always
            // gives the same key, so a store must keep its phrase to read back its values.
            digest = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public String encrypt(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            byte[] iv = new byte[16];
            // A fresh IV on every call, so the same password encrypts differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the cipher text. A 5-byte password pads to 16 bytes,
            // giving 32 bytes, which is 44 Base64 characters.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV. A wrong phrase, bad Base64 or input shorter than 16
            // bytes fails and reads as "".
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
