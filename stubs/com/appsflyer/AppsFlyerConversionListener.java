/*
 * Stands in for com.appsflyer.AppsFlyerConversionListener (AppsFlyer attribution SDK): the
 * listener that hears an install's conversion data.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
