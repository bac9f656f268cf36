package com.pridalio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A tenant of the app: its tokens are kept apart on the server (as "token#tenant=id"), and it may
 * carry its own user id.
 */
public final class ToastPushTenant {
    @NonNull
    private final String id;
    @Nullable
    private final String userId;

    public ToastPushTenant(@NonNull String id, @Nullable String userId) {
        this.id = id;
        this.userId = userId;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }
}
