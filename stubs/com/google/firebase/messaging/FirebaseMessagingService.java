/*
 * Stands in for Firebase Cloud Messaging's FirebaseMessagingService (the push service): a Service
 * whose subclass hears received messages and token refreshes.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public abstract class FirebaseMessagingService extends Service {

    /**
     * Called for each message that reaches the app.
     */
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    /**
     * Called when the app's messaging token changes.
     */
    public void onNewToken(@NonNull String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
