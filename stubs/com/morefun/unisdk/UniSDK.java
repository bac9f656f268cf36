/*
 * Stands in for com.morefun.unisdk.UniSDK (the channel SDK that hears the application's lifecycle):
 * keeps and logs the name of each lifecycle event the application relays, in order.
 */
package com.morefun.unisdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class UniSDK {
    private static final UniSDK sInstance = new UniSDK();

    private final List<String> events = new ArrayList<>();

    public static UniSDK getInstance() {
        return sInstance;
    }

    public void onApplicationCreate(Application application) {
        record("onApplicationCreate");
    }

    public void onApplicationConfigurationChanged(Application application, Configuration newConfig) {
        record("onApplicationConfigurationChanged");
    }

    public void onApplicationAttachBaseContext(Application application, Context base) {
        record("onApplicationAttachBaseContext");
    }

    public void onApplicationTerminated() {
        record("onApplicationTerminated");
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    private synchronized void record(String event) {
        events.add(event);
        Log.d("UniSDK", event);
    }
}
