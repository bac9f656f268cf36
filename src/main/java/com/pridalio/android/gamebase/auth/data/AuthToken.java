package com.pridalio.android.gamebase.auth.data;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The game server's answer to a login: the Gamebase user id and access token, and the temporary
 * withdrawal when the user is in its grace period.
 */
public class AuthToken extends ValueObject {
    private String userId;
    private String accessToken;
    private TemporaryWithdrawalInfo temporaryWithdrawal;

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    public TemporaryWithdrawalInfo getTemporaryWithdrawalInfo() {
        return temporaryWithdrawal;
    }
}
