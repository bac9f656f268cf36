/*
 * Stands in for com.facebook.AccessToken (Facebook Android SDK): a Facebook user's access token,
 * and the current one of the app.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The current token is kept in memory: a login sets it, LoginManager.logOut clears it.
 */
public final class AccessToken {
    /** How long a new or refreshed token is valid. */
    public static final long LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String applicationId, String userId, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = new Date(expires.getTime());
    }

    /**
     * A token that expires one lifetime from now.
     */
    public static AccessToken issue(String token, String applicationId, String userId) {
        return new AccessToken(token, applicationId, userId,
                new Date(System.currentTimeMillis() + LIFETIME_MILLIS));
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /**
     * Gives the current token a new expiry (same token string) and answers on the main thread.
     * Fails when there is no current token or the SDK is not initialized.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = currentAccessToken;
                if (!FacebookSdk.isInitialized()) {
                    callback.OnTokenRefreshFailed(new FacebookException("The Facebook SDK is not initialized."));
                    return;
                }
                if (current == null) {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh."));
                    return;
                }
                AccessToken refreshed = issue(current.token, current.applicationId, current.userId);
                currentAccessToken = refreshed;
                FacebookSdk.log("access token refreshed for user " + refreshed.userId);
                callback.OnTokenRefreshed(refreshed);
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return new Date(expires.getTime());
    }

    public boolean isExpired() {
        return expires.getTime() <= System.currentTimeMillis();
    }

    /**
     * Leaves the token string out.
     */
    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " applicationId:" + applicationId + " expires:" + expires + "}";
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
