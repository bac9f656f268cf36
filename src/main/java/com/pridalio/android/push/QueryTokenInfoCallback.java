package com.pridalio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gets the result of a token info query and, on success, the token's info.
 */
public interface QueryTokenInfoCallback {

    void onQuery(@NonNull PushResult result, @Nullable TokenInfo tokenInfo);
}
