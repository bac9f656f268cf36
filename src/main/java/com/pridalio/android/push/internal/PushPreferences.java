package com.pridalio.android.push.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.push.ToastPushAgreement;
import com.pridalio.android.push.ToastPushTenant;

/**
 * The push library's stored state: the last configuration, the user id, the tenant, and per push
 * type the registered token and the agreement it was registered with.
 */
public final class PushPreferences {
    private static final String NAME = "com.pridalio.push.preferences";

    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_SERVICE_ZONE = "serviceZone";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_TENANT_ID = "tenantId";
    private static final String KEY_TENANT_USER_ID = "tenantUserId";
    private static final String KEY_TOKEN = "token.";
    private static final String KEY_AGREEMENT = "agreement.";
    private static final String KEY_DEVICE_ID = "deviceId";

    @NonNull
    private final SharedPreferences preferences;

    private PushPreferences(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @NonNull
    public static PushPreferences getPreferences(@NonNull Context context) {
        Context app = context.getApplicationContext();
        return new PushPreferences((app != null ? app : context).getSharedPreferences(NAME, Context.MODE_PRIVATE));
    }

    public void putAppKey(@Nullable String appKey) {
        putString(KEY_APP_KEY, appKey);
    }

    @Nullable
    public String getAppKey() {
        return preferences.getString(KEY_APP_KEY, null);
    }

    public void putServiceZone(@Nullable ServiceZone zone) {
        putString(KEY_SERVICE_ZONE, zone != null ? zone.name() : null);
    }

    /**
     * Null when none was stored or the stored name is no zone.
     */
    @Nullable
    public ServiceZone getServiceZone() {
        String name = preferences.getString(KEY_SERVICE_ZONE, null);
        if (name == null) {
            return null;
        }
        try {
            return ServiceZone.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void putCountry(@Nullable String country) {
        putString(KEY_COUNTRY, country);
    }

    @Nullable
    public String getCountry() {
        return preferences.getString(KEY_COUNTRY, null);
    }

    public void putLanguage(@Nullable String language) {
        putString(KEY_LANGUAGE, language);
    }

    @Nullable
    public String getLanguage() {
        return preferences.getString(KEY_LANGUAGE, null);
    }

    public void putUserId(@Nullable String userId) {
        putString(KEY_USER_ID, userId);
    }

    @Nullable
    public String getUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    public void putTenant(@Nullable ToastPushTenant tenant) {
        preferences.edit()
                .putString(KEY_TENANT_ID, tenant != null ? tenant.getId() : null)
                .putString(KEY_TENANT_USER_ID, tenant != null ? tenant.getUserId() : null)
                .apply();
    }

    @Nullable
    public ToastPushTenant getTenant() {
        String id = preferences.getString(KEY_TENANT_ID, null);
        return id != null ? new ToastPushTenant(id, preferences.getString(KEY_TENANT_USER_ID, null)) : null;
    }

    /**
     * The token registered for the push type, without any tenant suffix.
     */
    @Nullable
    public String getToken(@NonNull Context context, @NonNull String pushType) {
        return preferences.getString(KEY_TOKEN + pushType, null);
    }

    public void putToken(@NonNull Context context, @NonNull String pushType, @Nullable String token) {
        putString(KEY_TOKEN + pushType, token);
    }

    /**
     * The agreement last registered for the push type, stored as three flags ("1"/"0").
     */
    @Nullable
    public ToastPushAgreement getAgreement(@NonNull Context context, @NonNull String pushType) {
        String flags = preferences.getString(KEY_AGREEMENT + pushType, null);
        if (flags == null || flags.length() != 3) {
            return null;
        }
        return ToastPushAgreement.newBuilder(flags.charAt(0) == '1')
                .setAllowAdvertisements(flags.charAt(1) == '1')
                .setAllowNightAdvertisements(flags.charAt(2) == '1')
                .build();
    }

    public void putAgreement(@NonNull Context context, @NonNull String pushType, @Nullable ToastPushAgreement agreement) {
        String flags = null;
        if (agreement != null) {
            flags = (agreement.isAllowNotifications() ? "1" : "0")
                    + (agreement.isAllowAdvertisements() ? "1" : "0")
                    + (agreement.isAllowNightAdvertisements() ? "1" : "0");
        }
        putString(KEY_AGREEMENT + pushType, flags);
    }

    @Nullable
    public String getDeviceId() {
        return preferences.getString(KEY_DEVICE_ID, null);
    }

    public void putDeviceId(@NonNull String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    private void putString(@NonNull String key, @Nullable String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }
}
