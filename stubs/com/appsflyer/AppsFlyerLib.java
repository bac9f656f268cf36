/*
 * Stands in for com.appsflyer.AppsFlyerLib (AppsFlyer attribution SDK, the pre-6.0 API with
 * startTracking). No network: every install is organic.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * init keeps the dev key and the listener; startTracking starts tracking and tells the listener,
 * on the main thread, that the install is organic. is_first_launch is true only on the first start
 * of an install (kept in SharedPreferences).
 */
public final class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final String PREFERENCES = "appsflyer_standin";
    private static final String KEY_LAUNCHED = "launched_before";

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private Context context;
    private boolean tracking;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.tracking = false;
        Log.d(TAG, "init with dev key " + devKey);
        return this;
    }

    /**
     * Before init there is no dev key: nothing starts and the failure is logged.
     */
    public void startTracking(Application application) {
        final AppsFlyerConversionListener listener;
        final boolean firstLaunch;
        synchronized (this) {
            if (devKey == null || devKey.isEmpty()) {
                Log.e(TAG, "startTracking before init: no dev key.");
                return;
            }
            SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            firstLaunch = !preferences.getBoolean(KEY_LAUNCHED, false);
            if (firstLaunch) {
                preferences.edit().putBoolean(KEY_LAUNCHED, true).apply();
            }
            tracking = true;
            listener = conversionListener;
        }
        Log.d(TAG, "tracking started, first launch: " + firstLaunch);
        if (listener == null) {
            return;
        }
        final Map<String, Object> conversionData = new HashMap<>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", firstLaunch);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConversionDataSuccess(conversionData);
            }
        });
    }

    public synchronized boolean isTracking() {
        return tracking;
    }

    public synchronized String getDevKey() {
        return devKey;
    }
}
