package com.pridalio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gets the result of a token registration and, on success, the registered token's info.
 */
public interface RegisterTokenCallback {

    void onRegister(@NonNull PushResult result, @Nullable TokenInfo tokenInfo);
}
