package com.pridalio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gets the result of a token removal and, on success, the removed token.
 */
public interface UnregisterTokenCallback {

    void onUnregister(@NonNull PushResult result, @Nullable String token);
}
