/*
 * Fans a received push message out two ways: the registered receive-message listener, if there is
 * one, is called on the UI thread, and the same message is flattened into extras of a broadcast
 * limited to the app's package. fromIntent reverses that flattening on the receiving side, so post
 * and fromIntent must agree on the action and the four extra keys.
 */
package com.pridalio.android.push;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.push.listener.OnReceiveMessageListener;
import com.pridalio.android.push.listener.PushListener;
import com.pridalio.android.push.listener.PushListenerManager;
import com.pridalio.android.push.message.ToastPushMessage;
import com.pridalio.android.push.message.ToastRemoteMessage;
import com.pridalio.android.util.UiThreadHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivers a received push message to the app: to the {@link OnReceiveMessageListener} set with
 * {@link ToastPush#setOnReceiveMessageListener}, on the main thread, and as a broadcast
 * ({@link #ACTION_MESSAGE_RECEIVED}, limited to the app's own package) to the app's
 * {@link ToastPushMessageReceiver}s.
 */
public final class ToastPushMessageHandler {
    /**
     * fromIntent rejects any intent whose action differs from this one.
     */
    public static final String ACTION_MESSAGE_RECEIVED = "com.pridalio.android.push.MESSAGE_RECEIVED";

    private static final String EXTRA_SENDER_ID = "com.pridalio.android.push.extra.SENDER_ID";
    private static final String EXTRA_TITLE = "com.pridalio.android.push.extra.TITLE";
    private static final String EXTRA_BODY = "com.pridalio.android.push.extra.BODY";
    private static final String EXTRA_DATA = "com.pridalio.android.push.extra.DATA";

    private ToastPushMessageHandler() {
    }

    public static void post(@NonNull Context context, @NonNull ToastPushMessage message, @Nullable String from) {
        ToastRemoteMessage remoteMessage = new ToastRemoteMessage(from, message);
        PushLog.d("ToastPushMessageHandler", "Received: " + remoteMessage);

        // Looked up per message, so a listener set or cleared later applies to the next message;
        // no listener, or one that is not an OnReceiveMessageListener, means only the broadcast is
        // sent.
        PushListener listener = PushListenerManager.getInstance().getListener(PushListener.Type.RECEIVE_MESSAGE);
        if (listener instanceof OnReceiveMessageListener) {
            UiThreadHelper.runOnUiThread(() -> ((OnReceiveMessageListener) listener).onReceive(remoteMessage));
        }

        // The extras map is copied into a HashMap, which is Serializable, so fromIntent can read
        // it back with getSerializableExtra.
        context.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_SENDER_ID, from)
                .putExtra(EXTRA_TITLE, message.getTitle())
                .putExtra(EXTRA_BODY, message.getBody())
                .putExtra(EXTRA_DATA, new HashMap<>(message.getExtras())));
    }

    /**
     * Rebuilds the message that {@link #post} put into the intent; null for any other intent.
     */
    @Nullable
    @SuppressWarnings({"unchecked", "deprecation"})
    static ToastRemoteMessage fromIntent(@Nullable Intent intent) {
        if (intent == null || !ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return null;
        }
        // A missing data extra yields null here, and that null is handed to ToastPushMessage.
        ToastPushMessage message = new ToastPushMessage(intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_BODY), (Map<String, String>) intent.getSerializableExtra(EXTRA_DATA));
        return new ToastRemoteMessage(intent.getStringExtra(EXTRA_SENDER_ID), message);
    }
}
