/*
 * Stands in for com.facebook.FacebookSdk (Facebook Android SDK): the SDK's global settings.
 */
package com.facebook;

import android.content.Context;

/**
 * Only initialization is kept; the setters drop arguments the SDK keeps.
 */
public final class FacebookSdk {
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return "standin-1.0";
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void setApplicationId(String id) {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
