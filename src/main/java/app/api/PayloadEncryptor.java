package app.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.network.ResultCallback;

/**
 * Encrypts a JSON payload for the backend on construction: the UTF-8 JSON is NUL-padded to a
 * multiple of 16 bytes, encrypted with AES/CBC/NoPadding under {@link #KEY} and a random IV, and
 * the Base64 (no wrap) of IV followed by ciphertext goes to {@code callback.onSuccess}; an error
 * goes to {@code callback.onFailure}.
 */
public class PayloadEncryptor {

    /** The one AES-128 key every encrypted payload of the app uses. */
    public static final String KEY = "AES_KEY_16_BYTES";

    public PayloadEncryptor(String json, ResultCallback callback) {
        String encrypted;
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] plain = json.getBytes(StandardCharsets.UTF_8);
            plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plain);
            byte[] full = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, full, 0, iv.length);
            System.arraycopy(cipherText, 0, full, iv.length, cipherText.length);
            encrypted = Base64.encodeToString(full, Base64.NO_WRAP);
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(encrypted);
    }
}
