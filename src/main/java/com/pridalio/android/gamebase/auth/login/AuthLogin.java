/*
 * Sends the two server login requests, token login and identity-provider credential login, through
 * the shared GamebaseWebSocket, and turns each socket response into an AuthToken callback. Both
 * requests carry the appId and appKey fixed at construction. Each response handler parses the body
 * into an AuthToken first, then checks the transport error, then the server result, so error
 * callbacks also receive whatever token the body held. Only token login passes on the repeatable
 * and waiting-for-terms flags.
 */
package com.pridalio.android.gamebase.auth.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseWebSocket;
import com.pridalio.android.gamebase.auth.AuthErrorFactory;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.request.IdpLoginRequest;
import com.pridalio.android.gamebase.auth.request.TokenLoginRequest;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.Preconditions;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.socket.GamebaseSocket;
import com.pridalio.android.gamebase.socket.SocketCallback;
import com.pridalio.android.gamebase.socket.SocketResponse;

import java.util.Map;

/**
 * LoginApi interface 의 구현체
 */
public final class AuthLogin implements LoginApi {
    /** log tag */
    public static final String TAG = "AuthLogin";
    /** class full name */
    public static final String CLASS_NAME = "com.pridalio.android.gamebase.auth.login.AuthLogin";
    /** flag */
    public static final boolean IS_ENABLED = true;
    public static final boolean IS_DISABLED = false;

    /**
     * Transport used for every request; responses arrive asynchronously in
     * SocketCallback.onResponse.
     */
    private final GamebaseWebSocket requester;
    private final String appId;
    private final String appKey;

    public AuthLogin(GamebaseWebSocket requester, String appId, String appKey) {
        this.requester = requester;
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * Logs in again with a token already issued for providerName. The provider's additional info
     * is forwarded unchanged and may be null.
     */
    @Override
    public void requestTokenLogin(@NonNull String providerName,
                                  @NonNull String accessToken,
                                  @Nullable Map<String, Object> authProviderConfigurationAdditionalInfo,
                                  @NonNull final TokenCallback callback) {
        Logger.d(TAG, "requestTokenLogin()");

        Preconditions.checkNotNull(providerName, "providerName");
        Preconditions.checkNotNull(accessToken, "accessToken");

        TokenLoginRequest request = new TokenLoginRequest(providerName, accessToken, authProviderConfigurationAdditionalInfo, appId, appKey);

        requester.request(request, new SocketCallback() {
            @Override
            public void onResponse(@NonNull GamebaseSocket socket, @Nullable SocketResponse response, @Nullable GamebaseException error) {
                // Parsing runs before any check so that onError can carry a token. When response
                // is null the call throws, the exception is logged, and authToken stays null.
                AuthToken authToken = null;
                try {
                    authToken = ValueObject.fromJson(response.getJsonString(), AuthToken.class);
                } catch (Exception e) {
                    Logger.v(TAG, e.getMessage());
                }

                // A transport error is always reported as repeatable and not waiting for terms; no
                // server result is consulted for these flags.
                if (error != null) {
                    callback.onError(authToken, error, true, false);
                    return;
                }

                Preconditions.checkNotNull(response, "response");

                // A server failure takes its repeatable and waitingTerms flags from the response,
                // and AuthErrorFactory builds the error under the "tokenLogin" API name.
                if (!response.isSuccess()) {
                    Logger.v(TAG, "Request tokenLogin failed (" + response.getJsonString() + ")");
                    boolean repeatable = response.isRepeatable();
                    boolean waitingTerms = response.isWaitingTerms();
                    GamebaseException e = AuthErrorFactory.create(CLASS_NAME, "tokenLogin", response);
                    callback.onError(authToken, e, repeatable, waitingTerms);
                    return;
                }

                Logger.d(TAG, "Request tokenLogin successful");
                Logger.i(TAG, "userId: " + authToken.getUserId());
                callback.onSuccess(authToken);
            }
        });
    }

    /**
     * Logs in by sending the credential obtained from an identity provider together with that
     * provider's configuration. Unlike token login, the failure callback gets no retry or terms
     * flags.
     */
    @Override
    public void requestLoginWithIdPCredential(@NonNull AuthProviderConfiguration authProviderConfiguration,
                                              @NonNull AuthProviderCredential authProviderCredential,
                                              @NonNull final IdpCallback callback) {
        Logger.d(TAG, "requestLoginWithIdPCredential()");

        Preconditions.checkNotNull(authProviderConfiguration, "authProviderConfiguration");
        Preconditions.checkNotNull(authProviderCredential, "authProviderCredential");

        IdpLoginRequest request = new IdpLoginRequest(authProviderConfiguration, authProviderCredential, appId, appKey);

        requester.request(request, new SocketCallback() {
            @Override
            public void onResponse(@NonNull GamebaseSocket socket, @Nullable SocketResponse response, @Nullable GamebaseException error) {
                AuthToken authToken = null;
                try {
                    authToken = ValueObject.fromJson(response.getJsonString(), AuthToken.class);
                } catch (Exception e) {
                    Logger.v(TAG, e.getMessage());
                }

                if (error != null) {
                    callback.onError(authToken, error);
                    return;
                }

                Preconditions.checkNotNull(response, "response");

                // A non-success result becomes an error built under the "idpLogin" API name and is
                // still delivered together with the parsed token.
                if (!response.isSuccess()) {
                    Logger.v(TAG, "Request idpLogin failed (" + response.getJsonString() + ")");
                    GamebaseException e = AuthErrorFactory.create(CLASS_NAME, "idpLogin", response);
                    callback.onError(authToken, e);
                    return;
                }

                Logger.d(TAG, "Request idpLogin successful");
                Logger.i(TAG, "userId: " + authToken.getUserId());
                callback.onSuccess(authToken);
            }
        });
    }
}
