/*
 * Stands in for com.appsflyer.AppsFlyerLib (AppsFlyer attribution SDK, the pre-6.0 API with
 * startTracking). No network: every install is organic.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * init keeps the listener; startTracking starts tracking and tells the listener, on the main
 * thread, that the install is organic.
 */
public final class AppsFlyerLib {
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;
    private boolean tracking;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.conversionListener = listener;
        return this;
    }

    public synchronized void startTracking(Application application) {
        tracking = true;
        AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConversionDataSuccess(Map.of("af_status", "Organic")));
        }
    }

    public synchronized boolean isTracking() {
        return tracking;
    }
}
