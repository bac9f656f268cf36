package com.pridalio.android.push.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pridalio.android.push.internal.PushPreferences;

import java.util.UUID;

/**
 * A device id that stays the same for the app's install: the device's ANDROID_ID when it has a
 * usable one, otherwise a random UUID; either is kept in the push preferences once made.
 */
public final class DeviceIdUtil {
    /** The ANDROID_ID that many devices of one old Android release share. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private DeviceIdUtil() {
    }

    @NonNull
    public static synchronized String getDeviceId(@NonNull Context context) {
        PushPreferences preferences = PushPreferences.getPreferences(context);
        String deviceId = preferences.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = (TextUtils.isEmpty(androidId) || SHARED_ANDROID_ID.equals(androidId))
                    ? UUID.randomUUID().toString()
                    : androidId;
            preferences.putDeviceId(deviceId);
        }
        return deviceId;
    }
}
