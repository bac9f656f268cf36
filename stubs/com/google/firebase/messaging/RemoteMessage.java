/*
 * Stands in for Firebase Cloud Messaging's RemoteMessage (the push service): a received message,
 * its sender and its data fields.
 */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    @Nullable
    private final String from;
    @NonNull
    private final Map<String, String> data;

    public RemoteMessage(@Nullable String from, @Nullable Map<String, String> data) {
        this.from = from;
        this.data = data != null
                ? Collections.unmodifiableMap(new HashMap<>(data))
                : Collections.<String, String>emptyMap();
    }

    /**
     * The sender id the message came from.
     */
    @Nullable
    public String getFrom() {
        return from;
    }

    /**
     * The message's data fields; it cannot be changed.
     */
    @NonNull
    public Map<String, String> getData() {
        return data;
    }
}
