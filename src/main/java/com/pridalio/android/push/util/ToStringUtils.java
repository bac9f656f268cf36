package com.pridalio.android.push.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Turns a value object into JSON for log text, so it prints nested inside an enclosing JSONObject.
 */
public final class ToStringUtils {

    private ToStringUtils() {
    }

    /**
     * A JSONObject of the object's instance fields; null gives JSONObject.NULL.
     */
    @NonNull
    public static Object nestedToString(@Nullable Object object) {
        if (object == null) {
            return JSONObject.NULL;
        }
        JSONObject json = new JSONObject();
        try {
            for (Field field : object.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    json.put(field.getName(), field.get(object));
                }
            }
        } catch (IllegalAccessException | JSONException | RuntimeException e) {
            return String.valueOf(object);
        }
        return json;
    }
}
