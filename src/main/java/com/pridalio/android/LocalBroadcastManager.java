/*
 * Keeps one process-wide list of receiver and filter pairs and delivers intents to them by action
 * alone. getInstance builds the single instance from the first context it is given.
 * registerReceiver appends to the list, and sendBroadcast walks it under the same lock, posting
 * one task per match to a main-looper Handler. Delivery therefore always happens after
 * sendBroadcast has returned.
 */
package com.pridalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts: an intent sent here reaches only the receivers registered here, on the
 * main thread.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    @NonNull
    public static synchronized LocalBroadcastManager getInstance(@NonNull Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            // The first caller's application context is kept for good, and contexts passed later
            // are ignored. The plain context is used only when it has no application context.
            sInstance = new LocalBroadcastManager(app != null ? app : context);
        }
        return sInstance;
    }

    public synchronized void registerReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        // There is no duplicate check, so a receiver registered twice gets each matching broadcast
        // twice.
        registrations.add(new Registration(receiver, filter));
    }

    /**
     * Each matching receiver gets the intent later, on the main thread.
     */
    public synchronized void sendBroadcast(@NonNull final Intent intent) {
        for (final Registration registration : registrations) {
            // Only the filter's actions are compared; its categories, data and type play no part.
            if (registration.filter.hasAction(intent.getAction())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Receivers get the context held by this instance, not the sender's.
                        registration.receiver.onReceive(context, intent);
                    }
                });
            }
        }
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
