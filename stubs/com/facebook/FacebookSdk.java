/*
 * Stands in for com.facebook.FacebookSdk (Facebook Android SDK): the SDK's global settings.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Holds the application id, the debug flag and whether sdkInitialize ran.
 */
public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static final String SDK_VERSION = "standin-1.0";

    private static volatile boolean debugEnabled;
    private static volatile String applicationId;
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void sdkInitialize(Context context) {
        Context appContext = context.getApplicationContext();
        applicationContext = appContext != null ? appContext : context;
        log("sdkInitialize, application id " + applicationId);
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * Writes to the Android log only while debugging is enabled.
     */
    static void log(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }
}
