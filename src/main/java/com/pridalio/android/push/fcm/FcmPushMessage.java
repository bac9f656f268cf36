package com.pridalio.android.push.fcm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.pridalio.android.push.message.ToastPushMessage;

import java.util.Map;

/**
 * An FCM message read as a {@link ToastPushMessage}: the data fields are the extras, "title" the
 * title and "body" (or else "content") the body.
 */
final class FcmPushMessage {
    @NonNull
    private final RemoteMessage remoteMessage;

    FcmPushMessage(@NonNull RemoteMessage remoteMessage) {
        this.remoteMessage = remoteMessage;
    }

    @NonNull
    ToastPushMessage toPushMessage(@NonNull Context context) {
        Map<String, String> data = remoteMessage.getData();
        String body = data.get("body");
        if (body == null) {
            body = data.get("content");
        }
        return new ToastPushMessage(data.get("title"), body, data);
    }
}
