/*
 * Stands in for Firebase Cloud Messaging's token API (the push service): it makes one messaging
 * token per install, keeps it in the app's preferences and hands it out on the main thread.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    @NonNull
    private final SharedPreferences preferences;
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseMessaging(@NonNull Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The token lives in the app's preferences, so every instance of one install hands out the same.
     */
    @NonNull
    public static FirebaseMessaging getInstance(@NonNull Context context) {
        Context app = context.getApplicationContext();
        return new FirebaseMessaging(app != null ? app : context);
    }

    /**
     * Hands the install's token to the listener on the main thread; the first call makes it.
     */
    public void getToken(@NonNull final OnTokenListener listener) {
        final String token = getOrCreateToken();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onToken(token, null);
            }
        });
    }

    /**
     * Drops the install's token; the next getToken makes a new one.
     */
    public void deleteToken() {
        synchronized (FirebaseMessaging.class) {
            preferences.edit().remove(KEY_TOKEN).apply();
        }
    }

    @NonNull
    private String getOrCreateToken() {
        synchronized (FirebaseMessaging.class) {
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
            return token;
        }
    }

    /**
     * Gets the token, or the error that kept it from being made.
     */
    public interface OnTokenListener {
        void onToken(@Nullable String token, @Nullable Exception error);
    }
}
