package com.pridalio.android.gamebase.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error of the SDK: the domain (the class that raised it), a numeric code and a message, with
 * an optional cause.
 */
public class GamebaseException extends Exception {
    @Nullable
    private final String domain;
    private final int code;

    public GamebaseException(@Nullable String domain, int code, @Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
        this.domain = domain;
        this.code = code;
    }

    @Nullable
    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    /**
     * A JSON text of the domain, code, message and the cause's message.
     */
    @NonNull
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("domain", domain);
            json.put("code", code);
            json.put("message", getMessage());
            if (getCause() != null) {
                json.put("cause", String.valueOf(getCause()));
            }
        } catch (JSONException ignored) {
            // put only fails for non-finite numbers
        }
        return json.toString();
    }
}
