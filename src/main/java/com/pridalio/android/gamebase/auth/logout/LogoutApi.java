package com.pridalio.android.gamebase.auth.logout;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.GamebaseException;

public interface LogoutApi {
    interface LogoutCallback {
        void onSuccess();

        void onError(@NonNull GamebaseException exception);
    }

    /**
     * Ends the user's session on the game server; the access token stops working.
     */
    void requestLogout(@NonNull String userId, @NonNull String accessToken, @NonNull LogoutCallback callback);
}
