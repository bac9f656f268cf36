/*
 * Builds the "withdraw" auth request; UserAuthRequest adds the user id, access token, app id and
 * app key.
 */
package com.pridalio.android.gamebase.auth.request;

/**
 * Removes the user for good.
 */
public class WithdrawRequest extends UserAuthRequest {
    public WithdrawRequest(String userId, String accessToken, String appId, String appKey) {
        super("withdraw", userId, accessToken, appId, appKey);
    }
}
