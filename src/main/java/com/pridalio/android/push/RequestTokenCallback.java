package com.pridalio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gets the push provider's token, or the failure to get one.
 */
public interface RequestTokenCallback {

    void onReceive(@NonNull PushResult result, @Nullable String newToken);
}
