package com.pridalio.android.push.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message as the app sees it, whatever the provider: its title, body and all data fields.
 */
public final class ToastPushMessage {
    @Nullable
    private final String title;
    @Nullable
    private final String body;
    @NonNull
    private final Map<String, String> extras;

    /**
     * The extras are copied into a map of the message's own, which callers may change and which
     * takes null values.
     */
    public ToastPushMessage(@Nullable String title, @Nullable String body, @Nullable Map<String, String> extras) {
        this.title = title;
        this.body = body;
        this.extras = extras != null ? new HashMap<>(extras) : new HashMap<String, String>();
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @NonNull
    public Map<String, String> getExtras() {
        return extras;
    }

    @NonNull
    @Override
    public String toString() {
        return "ToastPushMessage{title=" + title + ", body=" + body + ", extras=" + extras + "}";
    }
}
