/*
 * Keeps one process-wide record of the app and device facts that requests carry: the app id, app
 * version, server API version, store code and a device key that persists across runs. getInstance
 * creates the single instance on first use, and initialize fills it from the configuration, so
 * those getters return null until it has run. initialize loads the device key from encrypted
 * preferences or creates and stores one, then sets the store code last. Locale, telephony and
 * network getters read live values from Android on each call instead of storing them.
 */
package com.pridalio.android.gamebase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoListener;
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the SDK knows of the app and the device, filled at initialize from the configuration and
 * the device. A change of store code is told to the listeners.
 */
public final class GamebaseSystemInfo {
    public static final String SDK_VERSION = "2.10.0";
    /**
     * Preference key under which the generated device key is stored, so the same key is read back
     * on every later start.
     */
    private static final String KEY_DEVICE_KEY = "gamebase_device_key";

    private static GamebaseSystemInfo sInstance;

    /**
     * Copy-on-write, so a listener can be added while setStoreCode is iterating without a
     * ConcurrentModificationException; adding the same listener twice keeps it once.
     */
    private final Set<GamebaseSystemInfoListener> listeners = new CopyOnWriteArraySet<>();
    @Nullable
    private Context context;
    @Nullable
    private String appId;
    @Nullable
    private String appVersion;
    @Nullable
    private String serverApiVersion;
    @Nullable
    private String storeCode;
    @Nullable
    private String deviceKey;

    private GamebaseSystemInfo() {
    }

    @NonNull
    public static synchronized GamebaseSystemInfo getInstance() {
        if (sInstance == null) {
            sInstance = new GamebaseSystemInfo();
        }
        return sInstance;
    }

    /**
     * PreferencesUtil must be initialized first: the device key is kept there.
     */
    public void initialize(@NonNull Context context, @NonNull GamebaseConfiguration configuration) {
        // Only the application context is kept, so this singleton does not hold on to a
        // short-lived activity passed in.
        this.context = context.getApplicationContext();
        this.appId = configuration.getAppId();
        this.appVersion = configuration.getAppVersion();
        this.serverApiVersion = configuration.getServerApiVersion();
        // A stored key is reused; only when none is stored (first run, or preferences cleared) is
        // a random UUID generated and saved.
        this.deviceKey = PreferencesUtil.getEncryptedString(KEY_DEVICE_KEY, null);
        if (deviceKey == null) {
            deviceKey = UUID.randomUUID().toString();
            PreferencesUtil.putEncryptedString(KEY_DEVICE_KEY, deviceKey);
        }
        // Called after the other fields are updated, so a listener reading them during its change
        // callback sees the new values.
        setStoreCode(configuration.getStoreCode());
    }

    public void addListener(@NonNull GamebaseSystemInfoListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners hear only a real change, not the first store code.
     */
    private void setStoreCode(@NonNull String newStoreCode) {
        String oldStoreCode = storeCode;
        storeCode = newStoreCode;
        // Example: null to "A" notifies no one (first value), "A" to "A" notifies no one, "A" to
        // "B" calls each listener once with "B".
        if (oldStoreCode != null && !oldStoreCode.equals(newStoreCode)) {
            GamebaseSystemInfoStoreCodeChangedResult result = new GamebaseSystemInfoStoreCodeChangedResult(newStoreCode);
            for (GamebaseSystemInfoListener listener : listeners) {
                listener.onSystemInfoChanged(result);
            }
        }
    }

    @NonNull
    public String getOsCode() {
        return "AOS";
    }

    @NonNull
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getAppVersion() {
        return appVersion;
    }

    @NonNull
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Nullable
    public String getServerApiVersion() {
        return serverApiVersion;
    }

    @Nullable
    public String getCountryCodeOfUSIM() {
        TelephonyManager telephony = telephony();
        // The SIM country is uppercased with Locale.US so the result does not depend on the
        // default locale, e.g. "kr" becomes "KR".
        return telephony == null ? null : telephony.getSimCountryIso().toUpperCase(Locale.US);
    }

    @NonNull
    public String getZoneType() {
        return "real";
    }

    @NonNull
    public String getGameEngine() {
        return "NATIVE";
    }

    @Nullable
    public String getDeviceKey() {
        return deviceKey;
    }

    @NonNull
    public String getDeviceLanguageCode() {
        // Read from the default locale on each call, so a change of the device language is seen
        // without initializing again.
        return Locale.getDefault().getLanguage();
    }

    @NonNull
    public String getDisplayLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    @NonNull
    public String getCountryCodeOfDevice() {
        return Locale.getDefault().getCountry();
    }

    @Nullable
    public String getStoreCode() {
        return storeCode;
    }

    /**
     * "WIFI", "MOBILE" and so on; "NOT" without a connection.
     */
    @NonNull
    public String getNetworkName() {
        // Before initialize, or when the service is unavailable, the chain falls through to "NOT".
        ConnectivityManager connectivity = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A network that exists but is not connected also gives "NOT"; only a connected one
        // reports its type name.
        return network == null || !network.isConnected() ? "NOT" : String.valueOf(network.getTypeName());
    }

    @Nullable
    public String getCarrierName() {
        TelephonyManager telephony = telephony();
        return telephony == null ? null : telephony.getNetworkOperatorName();
    }

    @Nullable
    private TelephonyManager telephony() {
        // Null before initialize, which makes both telephony getters return null.
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
