/*
 * Immutable pair of an optional sender id and the provider-neutral ToastPushMessage. It is the
 * type that OnReceiveMessageListener receives.
 */
package com.pridalio.android.push.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A received push: the message and the sender it came from.
 */
public final class ToastRemoteMessage {
    @Nullable
    private final String senderId;
    @NonNull
    private final ToastPushMessage message;

    public ToastRemoteMessage(@Nullable String senderId, @NonNull ToastPushMessage message) {
        this.senderId = senderId;
        this.message = message;
    }

    @Nullable
    public String getSenderId() {
        return senderId;
    }

    @NonNull
    public ToastPushMessage getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        // The message part prints through ToastPushMessage.toString, so its title, body and extras
        // appear nested in this text.
        return "ToastRemoteMessage{senderId=" + senderId + ", message=" + message + "}";
    }
}
