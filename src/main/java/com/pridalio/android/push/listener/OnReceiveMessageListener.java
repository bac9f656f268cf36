package com.pridalio.android.push.listener;

import androidx.annotation.NonNull;

import com.pridalio.android.push.message.ToastRemoteMessage;

/**
 * Hears each received push message, on the main thread.
 */
public interface OnReceiveMessageListener extends PushListener {

    void onReceive(@NonNull ToastRemoteMessage remoteMessage);
}
