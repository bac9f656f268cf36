/*
 * Wraps one private SharedPreferences file with typed getters and setters. All of them store
 * strings under fixed keys through the private get and put. Per-push-type values use the key
 * prefixes "token." and "agreement." followed by the push type, so each provider keeps its own
 * entries. Writes go through apply(), so they are visible in memory at once and written to disk
 * asynchronously.
 */
package com.pridalio.android.push.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.push.ToastPushAgreement;
import com.pridalio.android.push.ToastPushTenant;

/**
 * The push library's stored state: the last configuration, the user id, the tenant, the device id,
 * and per push type the registered token (without tenant suffix) and the agreement it was
 * registered with. A null value removes the entry.
 */
public final class PushPreferences {
    @NonNull
    private final SharedPreferences preferences;

    private PushPreferences(@NonNull Context context) {
        // The file name is fixed, so every instance of this class reads and writes the same stored
        // values.
        this.preferences = context.getSharedPreferences("com.pridalio.push.preferences", Context.MODE_PRIVATE);
    }

    @NonNull
    public static PushPreferences getPreferences(@NonNull Context context) {
        Context app = context.getApplicationContext();
        // The application context is used when available, so the wrapper does not keep an
        // Activity.
        return new PushPreferences(app != null ? app : context);
    }

    public void putAppKey(@Nullable String appKey) {
        put("appKey", appKey);
    }

    @Nullable
    public String getAppKey() {
        return get("appKey");
    }

    public void putServiceZone(@Nullable ServiceZone zone) {
        // The zone is stored by its enum constant name and read back with valueOf. A stored name
        // that no longer matches a constant makes valueOf throw IllegalArgumentException.
        put("serviceZone", zone != null ? zone.name() : null);
    }

    @Nullable
    public ServiceZone getServiceZone() {
        String name = get("serviceZone");
        return name != null ? ServiceZone.valueOf(name) : null;
    }

    public void putCountry(@Nullable String country) {
        put("country", country);
    }

    @Nullable
    public String getCountry() {
        return get("country");
    }

    public void putLanguage(@Nullable String language) {
        put("language", language);
    }

    @Nullable
    public String getLanguage() {
        return get("language");
    }

    public void putUserId(@Nullable String userId) {
        put("userId", userId);
    }

    @Nullable
    public String getUserId() {
        return get("userId");
    }

    public void putTenant(@Nullable ToastPushTenant tenant) {
        // Both tenant keys are written together, and a null tenant removes both.
        put("tenantId", tenant != null ? tenant.getId() : null);
        put("tenantUserId", tenant != null ? tenant.getUserId() : null);
    }

    @Nullable
    public ToastPushTenant getTenant() {
        String id = get("tenantId");
        // A tenant is returned only when its id is stored, and its user id may come back null.
        return id != null ? new ToastPushTenant(id, get("tenantUserId")) : null;
    }

    @Nullable
    public String getDeviceId() {
        return get("deviceId");
    }

    public void putDeviceId(@NonNull String deviceId) {
        put("deviceId", deviceId);
    }

    @Nullable
    public String getToken(@NonNull Context context, @NonNull String pushType) {
        // For a push type "X" the key is "token.X", so each provider's token is kept apart.
        return get("token." + pushType);
    }

    public void putToken(@NonNull Context context, @NonNull String pushType, @Nullable String token) {
        put("token." + pushType, token);
    }

    /**
     * Stored as three flags ("1"/"0"): notifications, advertisements, night advertisements.
     */
    @Nullable
    public ToastPushAgreement getAgreement(@NonNull Context context, @NonNull String pushType) {
        String flags = get("agreement." + pushType);
        // Each character is one flag, and '1' means allowed. For "101", notifications and night
        // advertisements are allowed and advertisements are not.
        return flags == null ? null : ToastPushAgreement.newBuilder(flags.charAt(0) == '1')
                .setAllowAdvertisements(flags.charAt(1) == '1')
                .setAllowNightAdvertisements(flags.charAt(2) == '1')
                .build();
    }

    public void putAgreement(@NonNull String pushType, @NonNull ToastPushAgreement agreement) {
        // Written in the same order getAgreement reads it: notifications, advertisements, night
        // advertisements.
        put("agreement." + pushType, (agreement.isAllowNotifications() ? "1" : "0")
                + (agreement.isAllowAdvertisements() ? "1" : "0")
                + (agreement.isAllowNightAdvertisements() ? "1" : "0"));
    }

    @Nullable
    private String get(@NonNull String key) {
        return preferences.getString(key, null);
    }

    private void put(@NonNull String key, @Nullable String value) {
        // putString with a null value removes the key, which is how every nullable setter deletes
        // its entry.
        preferences.edit().putString(key, value).apply();
    }
}
