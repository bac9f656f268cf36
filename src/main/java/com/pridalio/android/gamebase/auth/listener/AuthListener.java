package com.pridalio.android.gamebase.auth.listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;

/**
 * Told of every login: the new token, and the login provider's own user id when there is one.
 */
public interface AuthListener {
    void onAuthToken(@NonNull AuthToken authToken, @Nullable String memberId);
}
