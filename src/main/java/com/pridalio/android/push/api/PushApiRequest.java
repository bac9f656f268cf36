package com.pridalio.android.push.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push API call: its HTTP method, URL and body, and how its successful answer reads.
 *
 * @param <T> what a successful answer gives the caller
 */
public abstract class PushApiRequest<T> {

    @NonNull
    abstract String getMethod();

    @NonNull
    abstract String buildUrl(@NonNull String appKey, @NonNull ServiceZone zone);

    /**
     * The JSON body to send; null sends none.
     */
    @Nullable
    JSONObject getBody() throws JSONException {
        return null;
    }

    /**
     * Reads a response whose header said success.
     */
    abstract T parseResponse(@NonNull Context context, @NonNull JSONObject response) throws JSONException;
}
