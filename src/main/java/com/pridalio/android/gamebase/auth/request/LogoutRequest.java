/*
 * Builds the "logout" auth request for one user; UserAuthRequest adds the user id and access
 * token.
 */
package com.pridalio.android.gamebase.auth.request;

/**
 * Ends the user's session.
 */
public class LogoutRequest extends UserAuthRequest {
    public LogoutRequest(String userId, String accessToken, String appId, String appKey) {
        super("logout", userId, accessToken, appId, appKey);
    }
}
