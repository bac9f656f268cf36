package com.pridalio.android.gamebase.auth.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;

import java.util.Map;

/**
 * The game server's login calls: with a token it issued earlier, or with a login provider's
 * credential.
 */
public interface LoginApi {
    interface TokenCallback {
        void onSuccess(@NonNull AuthToken authToken);

        /**
         * repeatable: the same login may succeed when tried again; waitingTerms: the user has
         * terms to agree to first.
         */
        void onError(@Nullable AuthToken authToken, @NonNull GamebaseException exception, boolean repeatable, boolean waitingTerms);
    }

    interface IdpCallback {
        void onSuccess(@NonNull AuthToken authToken);

        void onError(@Nullable AuthToken authToken, @NonNull GamebaseException exception);
    }

    void requestTokenLogin(@NonNull String providerName, @NonNull String accessToken,
                           @Nullable Map<String, Object> authProviderConfigurationAdditionalInfo,
                           @NonNull TokenCallback callback);

    void requestLoginWithIdPCredential(@NonNull AuthProviderConfiguration authProviderConfiguration,
                                       @NonNull AuthProviderCredential authProviderCredential,
                                       @NonNull IdpCallback callback);
}
