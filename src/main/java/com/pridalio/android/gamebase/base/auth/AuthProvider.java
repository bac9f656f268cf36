/*
 * Defines the contract a login provider module implements. The provider is initialized with the
 * application context and its configuration, then drives login, logout and withdraw against an
 * Activity and reports each outcome through the nested callbacks. The getters expose the current
 * token, user id, profile and any error from initialize, and onActivityResult passes the provider
 * the results of Activities it started.
 */
package com.pridalio.android.gamebase.base.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * A login provider (an IdP) as the SDK drives it. Implementations are found by class name.
 */
public interface AuthProvider {
    /**
     * Login reports one of three outcomes: a credential with an optional profile, a cancel, or an
     * error.
     */
    interface LoginCallback {
        void onSuccess(@NonNull AuthProviderCredential credential, @Nullable AuthProviderProfile profile);

        void onCancel();

        void onError(@NonNull GamebaseException exception);
    }

    interface LogoutCallback {
        void onSuccess();
    }

    interface WithdrawCallback {
        void onSuccess();
    }

    void initialize(Context applicationContext, AuthProviderConfiguration configuration);

    void login(Activity activity, @NonNull AuthProviderConfiguration configuration, @Nullable LoginCallback callback);

    void logout(@NonNull Activity activity, @Nullable LogoutCallback callback);

    void withdraw(@NonNull Activity activity, @Nullable WithdrawCallback callback);

    String getProviderName();

    @Nullable
    GamebaseException getInitializeError();

    @Nullable
    String getAccessToken();

    @Nullable
    String getUserId();

    @Nullable
    AuthProviderProfile getProfile();

    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
}
