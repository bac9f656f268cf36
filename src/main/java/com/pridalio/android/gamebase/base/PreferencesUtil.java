/*
 * Stores string preferences in one private SharedPreferences file, encrypted with AES-GCM under a
 * 256-bit key that is generated on first use and kept in the same file. initialize must run first,
 * because until then reads return the default and writes are dropped. Each stored value is the
 * Base64 text, without line breaks, of a random 12-byte IV followed by the ciphertext and its
 * 128-bit tag. Any value that fails to decode or authenticate reads as the default. Every public
 * method is synchronized on the class, which also keeps secretKey from generating two keys at
 * once.
 */
package com.pridalio.android.gamebase.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's preferences. Encrypted values are sealed with AES-GCM under a key made once per
 * install; a value that cannot be opened reads as missing.
 */
public final class PreferencesUtil {
    private static final String PREFERENCES_NAME = "com.pridalio.gamebase.preferences";
    private static final String KEY_NAME = "com.pridalio.gamebase.preferences.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    @Nullable
    private static SharedPreferences sPreferences;

    private PreferencesUtil() {
    }

    public static synchronized void initialize(@NonNull Context context) {
        sPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Before initialize every key reads as missing.
     */
    @Nullable
    public static synchronized String getEncryptedString(@NonNull String key, @Nullable String defaultValue) {
        if (sPreferences == null) {
            return defaultValue;
        }
        String sealed = sPreferences.getString(key, null);
        if (sealed == null) {
            return defaultValue;
        }
        try {
            // Malformed Base64 or fewer than 12 bytes throw IllegalArgumentException, and a wrong
            // key or altered bytes fail the tag check with a GeneralSecurityException; the catch
            // below handles both.
            byte[] bytes = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            // The bytes after the 12-byte IV are ciphertext plus tag, and doFinal checks the tag
            // before it returns the plaintext.
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * A null value removes the key. Before initialize nothing is stored.
     */
    public static synchronized void putEncryptedString(@NonNull String key, @Nullable String value) {
        if (sPreferences == null) {
            return;
        }
        if (value == null) {
            sPreferences.edit().remove(key).apply();
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for each write means the same value stored twice yields different text,
            // and GCM requires that an IV is not reused under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout example: "hello" is 5 bytes, doFinal gives 5 plus a 16-byte tag for 21, the
            // stored array is 12 + 21 = 33 bytes, and Base64 turns that into 44 characters.
            byte[] bytes = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, bytes, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, bytes, IV_LENGTH, sealed.length);
            // apply updates the in-memory copy at once and writes to disk in the background.
            sPreferences.edit().putString(key, Base64.encodeToString(bytes, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            // Encryption failure is thrown unchecked rather than ignored, so the caller learns
            // that the value was not stored.
            throw new IllegalStateException("Failed to encrypt '" + key + "'.", e);
        }
    }

    /**
     * Callers must already have checked sPreferences for null. The key is read back from KEY_NAME
     * when it is present; otherwise it is generated once and saved there, so later reads can open
     * values written earlier.
     */
    private static SecretKey secretKey() throws GeneralSecurityException {
        String stored = sPreferences.getString(KEY_NAME, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        sPreferences.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
        return key;
    }
}
