package com.pridalio.android.push;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.push.fcm.FirebasePushService;

/**
 * Creates the {@link PushService} for a push type.
 */
public final class PushServiceFactory {
    public static final String PUSH_TYPE_FCM = "FCM";

    private PushServiceFactory() {
    }

    /**
     * @throws IllegalArgumentException for a push type this library has no provider for
     */
    @NonNull
    public static PushService createService(@NonNull Context context, @NonNull String pushType) {
        if (PUSH_TYPE_FCM.equalsIgnoreCase(pushType)) {
            return new FirebasePushService(context);
        }
        throw new IllegalArgumentException("Unsupported push type: " + pushType);
    }
}
