package com.pridalio.android.push.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Turns a value object into JSON for log text: each instance field becomes a member, so it prints
 * nested inside an enclosing JSONObject.
 */
public final class ToStringUtils {

    private ToStringUtils() {
    }

    /**
     * A JSONObject of the object's instance fields; null gives JSONObject.NULL, and strings,
     * numbers and booleans are returned as they are.
     */
    @NonNull
    public static Object nestedToString(@Nullable Object object) {
        if (object == null) {
            return JSONObject.NULL;
        }
        if (object instanceof CharSequence || object instanceof Number || object instanceof Boolean) {
            return object;
        }
        JSONObject json = new JSONObject();
        try {
            for (Field field : object.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(object);
                if (value == null) {
                    json.put(field.getName(), JSONObject.NULL);
                } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
                    json.put(field.getName(), value);
                } else {
                    json.put(field.getName(), String.valueOf(value));
                }
            }
        } catch (IllegalAccessException | JSONException | RuntimeException e) {
            return String.valueOf(object);
        }
        return json;
    }
}
