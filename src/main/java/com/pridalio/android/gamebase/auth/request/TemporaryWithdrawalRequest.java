package com.pridalio.android.gamebase.auth.request;

/**
 * Starts the user's temporary withdrawal and its grace period.
 */
public class TemporaryWithdrawalRequest extends UserAuthRequest {
    public TemporaryWithdrawalRequest(String userId, String accessToken, String appId, String appKey) {
        super("temporaryWithdrawal", userId, accessToken, appId, appKey);
    }
}
