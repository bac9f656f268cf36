package com.pridalio.android.gamebase.base;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

/**
 * A data object that reads itself from JSON and writes itself as JSON.
 */
public abstract class ValueObject {
    private static final Gson GSON = new Gson();

    /**
     * Unknown keys are ignored and missing ones keep their defaults; malformed JSON throws the
     * unchecked JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    @NonNull
    public String toJsonString() {
        return JsonUtil.toJSONString(this);
    }

    @NonNull
    @Override
    public String toString() {
        return toJsonString();
    }
}
