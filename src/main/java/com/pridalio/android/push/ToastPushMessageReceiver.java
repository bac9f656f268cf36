package com.pridalio.android.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.pridalio.android.push.message.ToastRemoteMessage;

/**
 * The app's receiver of push messages. Declare a subclass in the manifest with an intent filter
 * for {@link ToastPushMessageHandler#ACTION_MESSAGE_RECEIVED}; each message then reaches
 * {@link #onMessageReceived}.
 */
public abstract class ToastPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ToastRemoteMessage remoteMessage = ToastPushMessageHandler.fromIntent(intent);
        if (remoteMessage != null) {
            onMessageReceived(context, remoteMessage);
        }
    }

    public abstract void onMessageReceived(@NonNull Context context, @NonNull ToastRemoteMessage remoteMessage);

    /**
     * The intent a tap on the message's notification starts. By default it is the app's own
     * content intent; a subclass may route the tap elsewhere.
     */
    @NonNull
    protected PendingIntent getNotificationServiceIntent(@NonNull Context context,
                                                         @NonNull ToastRemoteMessage remoteMessage,
                                                         @NonNull PendingIntent contentIntent) {
        return contentIntent;
    }
}
