/*
 * Stands in for com.morefun.unisdk.UniSDK (the channel SDK that hears the application's lifecycle).
 */
package com.morefun.unisdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps and logs the name of each lifecycle event the application relays, in order.
 */
public final class UniSDK {
    private static final String TAG = "UniSDK";

    private static final UniSDK sInstance = new UniSDK();

    private final List<String> events = new ArrayList<>();

    private UniSDK() {
    }

    public static UniSDK getInstance() {
        return sInstance;
    }

    public void onApplicationCreate(Application application) {
        record("onApplicationCreate", application.getPackageName());
    }

    public void onApplicationConfigurationChanged(Application application, Configuration newConfig) {
        record("onApplicationConfigurationChanged", String.valueOf(newConfig));
    }

    public void onApplicationAttachBaseContext(Application application, Context base) {
        record("onApplicationAttachBaseContext", base == null ? "null" : base.getClass().getName());
    }

    public void onApplicationTerminated() {
        record("onApplicationTerminated", "");
    }

    /**
     * The names of the events relayed so far, oldest first.
     */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    private synchronized void record(String event, String detail) {
        events.add(event);
        Log.d(TAG, event + (detail.isEmpty() ? "" : ": " + detail));
    }
}
