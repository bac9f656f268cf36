/*
 * Builds the "cancelTemporaryWithdrawal" auth request; UserAuthRequest adds the user id, access
 * token, app id and app key.
 */
package com.pridalio.android.gamebase.auth.request;

/**
 * Cancels the user's temporary withdrawal.
 */
public class CancelTemporaryWithdrawalRequest extends UserAuthRequest {
    public CancelTemporaryWithdrawalRequest(String userId, String accessToken, String appId, String appKey) {
        super("cancelTemporaryWithdrawal", userId, accessToken, appId, appKey);
    }
}
