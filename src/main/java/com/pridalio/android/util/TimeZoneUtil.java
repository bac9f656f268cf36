package com.pridalio.android.util;

import androidx.annotation.NonNull;

import java.util.TimeZone;

public final class TimeZoneUtil {
    private TimeZoneUtil() {
    }

    /**
     * The device's time zone id, for example "Asia/Seoul".
     */
    @NonNull
    public static String getId() {
        return TimeZone.getDefault().getID();
    }
}
