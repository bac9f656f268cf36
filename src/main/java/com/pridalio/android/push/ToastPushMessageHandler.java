package com.pridalio.android.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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
    private static final String TAG = "ToastPushMessageHandler";

    public static final String ACTION_MESSAGE_RECEIVED = "com.pridalio.android.push.MESSAGE_RECEIVED";

    private static final String EXTRA_SENDER_ID = "com.pridalio.android.push.extra.SENDER_ID";
    private static final String EXTRA_TITLE = "com.pridalio.android.push.extra.TITLE";
    private static final String EXTRA_BODY = "com.pridalio.android.push.extra.BODY";
    private static final String EXTRA_DATA = "com.pridalio.android.push.extra.DATA";

    private ToastPushMessageHandler() {
    }

    public static void post(@NonNull Context context, @NonNull ToastPushMessage message, @Nullable String from) {
        final ToastRemoteMessage remoteMessage = new ToastRemoteMessage(from, message);
        PushLog.d(TAG, "Received: " + remoteMessage);

        PushListener listener = PushListenerManager.getInstance().getListener(PushListener.Type.RECEIVE_MESSAGE);
        if (listener instanceof OnReceiveMessageListener) {
            final OnReceiveMessageListener receiveListener = (OnReceiveMessageListener) listener;
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    receiveListener.onReceive(remoteMessage);
                }
            });
        }

        context.sendBroadcast(newIntent(context, remoteMessage));
    }

    @NonNull
    static Intent newIntent(@NonNull Context context, @NonNull ToastRemoteMessage remoteMessage) {
        ToastPushMessage message = remoteMessage.getMessage();
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : message.getExtras().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_SENDER_ID, remoteMessage.getSenderId());
        intent.putExtra(EXTRA_TITLE, message.getTitle());
        intent.putExtra(EXTRA_BODY, message.getBody());
        intent.putExtra(EXTRA_DATA, data);
        return intent;
    }

    /**
     * Rebuilds the message {@link #newIntent} put into the intent; null for any other intent.
     */
    @Nullable
    static ToastRemoteMessage fromIntent(@Nullable Intent intent) {
        if (intent == null || !ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return null;
        }
        Map<String, String> extras = new HashMap<>();
        Bundle data = intent.getBundleExtra(EXTRA_DATA);
        if (data != null) {
            for (String key : data.keySet()) {
                extras.put(key, data.getString(key));
            }
        }
        ToastPushMessage message = new ToastPushMessage(
                intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_BODY), extras);
        return new ToastRemoteMessage(intent.getStringExtra(EXTRA_SENDER_ID), message);
    }
}
