/*
 * Serializes any object to JSON text through one shared Gson instance that every call reuses.
 */
package com.pridalio.android.gamebase.base;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    @NonNull
    public static String toJSONString(Object value) {
        return GSON.toJson(value);
    }
}
