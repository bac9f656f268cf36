/*
 * Stands in for com.facebook.AccessToken (Facebook Android SDK): a Facebook user's access token,
 * and the current one of the app.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

/**
 * The current token is kept in memory: a login sets it, LoginManager.logOut clears it.
 */
public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /**
     * Renews the current token (same token string) and answers on the main thread. Fails when
     * there is no current token or the SDK is not initialized.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = currentAccessToken;
                if (current == null || !FacebookSdk.isInitialized()) {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh."));
                    return;
                }
                currentAccessToken = new AccessToken(current.token, current.userId);
                callback.OnTokenRefreshed(currentAccessToken);
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Leaves the token string out.
     */
    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + "}";
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
