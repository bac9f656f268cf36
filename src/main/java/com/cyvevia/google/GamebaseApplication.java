/*
 * Process-wide setup for the game's SDKs: on creation it prepares the toast logger, notifies
 * UniSDK, then starts attribution tracking with a listener that only logs conversion and
 * attribution data. Each other lifecycle callback (base context attach, configuration change,
 * termination) calls the superclass first and then forwards the same event to the UniSDK
 * singleton. Extending MultiDexApplication lets the app load classes from more than one dex file.
 */
package com.cyvevia.google;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.morefun.unisdk.UniSDK;

import java.util.Map;

public class GamebaseApplication extends MultiDexApplication {
    private static final String TAG = "GamebaseApplication";

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Registers the listener with the key and application context through init, then starts
     * tracking with this Application; init has to run before startTracking.
     */
    private void initAppsflyer(){
        Log.e("UniApplication","initAppsflyer: start");
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Each key is logged with its value; an empty map logs nothing.
                for (String attrName : conversionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }

            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };
        //use the conversionListener in AppsFlyerLib.init
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // The toast logger is initialised before its listener is set, and both run before UniSDK
        // and attribution start.
        GamebaseManager.initializeToastLogger(getApplicationContext());
        GamebaseManager.setToastLoggerListener();
        UniSDK.getInstance().onApplicationCreate(this);
        initAppsflyer();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UniSDK.getInstance().onApplicationConfigurationChanged(this, newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        UniSDK.getInstance().onApplicationAttachBaseContext(this, base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        UniSDK.getInstance().onApplicationTerminated();
    }

}
