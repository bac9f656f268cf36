/*
 * Adapts the Facebook Android SDK login to the AuthProvider interface. initialize validates its
 * inputs, sets the SDK application id, initializes the SDK and registers one LoginManager callback
 * on a CallbackManager. login stores the caller's LoginCallback and then either refreshes an
 * existing access token or starts the SDK login with the loaded permission list. Interactive
 * results arrive through onActivityResult, which forwards them to the CallbackManager; both that
 * path and the token refresh end in onLoginSuccess, which fetches the Graph profile before
 * answering. The pending loginCallback is shared state: each terminal path answers it at most once
 * and then clears it, while credential and profile cache the last successful login until logout or
 * withdraw.
 */
package com.pridalio.android.gamebase.auth.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ParameterValidator;
import com.pridalio.android.gamebase.base.annotation.CallbackField;
import com.pridalio.android.gamebase.base.Preconditions;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthProvider implements AuthProvider {
    /**
     * Holds the result of the last validation initialize ran. It is read through
     * getInitializeError, because initialize itself reports nothing to its caller.
     */
    private GamebaseException initError;
    /**
     * Filled in by the last profile request that succeeded. Both this and credential are reset to
     * null by logout and withdraw.
     */
    private FacebookProfile profile;
    private AuthProviderCredential credential;
    private String providerName;
    /**
     * Read permissions passed to the SDK login; loadPermissions decides how configuration maps
     * onto this list.
     */
    private List<String> permissions;
    /**
     * Created in initialize only after clientId passes validation, so it stays null when
     * initialize stops early.
     */
    private CallbackManager callbackManager;

    /**
     * Facebook 로그인 결과를 전달받을 콜백
     */
    @CallbackField
    private LoginCallback loginCallback;

    /**
     * 프로필 조회함수를 정의한다.
     */
    private interface ProfileCallback {
        /**
         * 프로필 조회가 완료되면 호출된다.
         *
         * @param response 프로필 데이터를 담은 response
         * @param error 에러
         */
        void onProfileResult(GraphResponse response, FacebookException error);
    }


    @Override
    public void initialize(Context applicationContext, AuthProviderConfiguration authProviderConfiguration) {
        // Each check overwrites initError and returns at the first failure, before any SDK call is
        // made.
        initError = ParameterValidator.validateNotNull(applicationContext, "applicationContext");
        if (initError != null) {
            return;
        }

        initError = ParameterValidator.validateNotNull(authProviderConfiguration, "configuration");
        if (initError != null) {
            return;
        }

        String nativeVersion = FacebookSdk.getSdkVersion();
        Logger.d("AuthFacebook", "Auth Facebook Adapter Version: " + FacebookAdapterInfo.version);
        Logger.d("AuthFacebook", "Facebook SDK Version: " + nativeVersion);

        providerName = authProviderConfiguration.getProviderName();
        // Cleared so that loadPermissions applies the configured list or the defaults afresh,
        // instead of keeping a list from an earlier initialize.
        permissions = null;

        FacebookSdk.setIsDebugEnabled(authProviderConfiguration.isDebugMode());

        String clientId = authProviderConfiguration.getClientId();

        loadPermissions(authProviderConfiguration.getAdditionalInfo());

        Logger.i("AuthFacebook", "providerName: " + providerName);
        Logger.i("AuthFacebook", "clientId: " + clientId);
        Logger.i("AuthFacebook", "permission: " + permissions);

        // clientId is checked only after it has been logged, but before it is handed to the SDK.
        initError = ParameterValidator.validateNotNull(clientId, "clientId");
        if (initError != null) {
            return;
        }

        // Set before sdkInitialize so that the SDK is initialized with this application id.
        FacebookSdk.setApplicationId(clientId);
        FacebookSdk.sdkInitialize(applicationContext);
        // registerLoginCallback binds the LoginManager result handler to this manager, and
        // onActivityResult later feeds activity results into it.
        callbackManager = CallbackManager.Factory.create();

        registerLoginCallback(callbackManager);
    }

    /**
     * Routes the three SDK login outcomes to onLoginSuccess, onLoginCanceled and onLoginError.
     * onLoginResult is only a local helper that unwraps the access token.
     */
    private void registerLoginCallback(CallbackManager callbackManager) {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginResult(loginResult);
                    }

                    public void onLoginResult(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        onLoginSuccess(accessToken);
                    }

                    @Override
                    public void onCancel() {
                        onLoginCanceled();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        onLoginError(error);
                    }
                });
    }

    /**
     * Fails fast with AUTH_INVALID_PARAMETER when activity is null, and returns silently if there
     * is no callback to tell. Otherwise login-time settings may replace the permission list, the
     * callback becomes the pending loginCallback, and logIn chooses between a token refresh and an
     * interactive login.
     */
    @Override
    public void login(Activity activity, @NonNull AuthProviderConfiguration authProviderConfiguration, @Nullable LoginCallback callback) {
        Logger.d("AuthFacebook", "Facebook login.");
        Logger.d("AuthFacebook", "additionalInfo:" + authProviderConfiguration.toString());
        GamebaseException error = ParameterValidator.validateNotNull(activity, "activity");
        if (error != null) {
            if (callback == null) {
                return;
            }
            callback.onError(GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.auth.facebook.AuthFacebook",
                    GamebaseError.AUTH_INVALID_PARAMETER,
                    "Required parameter invalid",
                    error
            ));
            return;
        }

        loadPermissions(authProviderConfiguration.getLoginAdditionalInfo());
        loginCallback = callback;

        logIn(activity, permissions);
    }

    /**
     * Keeps the current list unless the map holds a List under "facebook_permission", and falls
     * back to public_profile plus email only when no list exists yet. Example: initialize with
     * {"facebook_permission": ["public_profile"]} sets that one-element list, and a later login
     * with a null map, or with a map lacking the key, keeps it. A first initialize with a null map
     * yields [public_profile, email].
     */
    @SuppressWarnings("unchecked")
    private void loadPermissions(@Nullable Map<String, Object> configuration) {
        List<String> defaultPermissions = new ArrayList<String>();
        defaultPermissions.add("public_profile");
        defaultPermissions.add("email");

        if (configuration == null) {
            if (permissions == null) {
                permissions = defaultPermissions;
            }
            return;
        }

        Object permissionsObject = configuration.get("facebook_permission");
        if (permissionsObject instanceof List) {
            permissions = (List<String>)permissionsObject;
        }

        if (permissions == null) {
            permissions = defaultPermissions;
        }
    }

    /**
     * Signs out of the SDK, drops the cached credential and profile, and reports success at once;
     * no network result is awaited.
     */
    @Override
    public void logout(@NonNull Activity activity, LogoutCallback callback) {
        LoginManager.getInstance().logOut();

        credential = null;
        profile = null;

        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Does the same local sign-out as logout; nothing in this method contacts a server.
     */
    @Override
    public void withdraw(@NonNull Activity activity, WithdrawCallback callback) {
        LoginManager.getInstance().logOut();

        credential = null;
        profile = null;

        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * With a current SDK token, an asynchronous refresh is tried first. Success skips the login
     * screen and goes straight to onLoginSuccess, while failure falls back to the interactive
     * login with the given permissions. With no token, the interactive login starts directly, and
     * its result comes back through onActivityResult.
     */
    private void logIn(final Activity activity, final List<String> readPermissions) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    Logger.d("AuthFacebook", "OnTokenRefreshed(" + accessToken + ")");
                    onLoginSuccess(accessToken);
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    Logger.d("AuthFacebook", "OnTokenRefreshFailed: " + exception.getMessage());
                    LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
                }
            });
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
        }
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public GamebaseException getInitializeError() {
        return initError;
    }

    /**
     * Reads the SDK's current token rather than the cached credential, and returns null when the
     * SDK has no current token.
     */
    @Override
    public String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    @Override
    public String getUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getUserId();
    }

    @Override
    public AuthProviderProfile getProfile() {
        return this.profile;
    }

    /**
     * Results are forwarded only while a login is pending. Once loginCallback has been answered
     * and cleared, later activity results are logged and ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String dataMessage = data == null ? "null" : data.toString();
        Logger.d("AuthFacebook", "onActivityResult(" + requestCode + ", " + resultCode + ", " + dataMessage + ")");

        if (this.loginCallback == null) {
            Logger.d("AuthFacebook", "login callback is null. do not proceed further sign-in process.");
            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared end point of the refresh path and the interactive path. The token string is captured
     * before the profile request so the credential can be built inside its callback.
     */
    private void onLoginSuccess(AccessToken accessToken) {
        Preconditions.checkNotNull(accessToken, "accessToken");

        Logger.d("AuthFacebook", "Facebook login success.");

        final String token = accessToken.getToken();
        final String userId = accessToken.getUserId();
        Logger.i("AuthFacebook", "Facebook userId: " + userId);

        requestProfile(accessToken, new ProfileCallback() {
            @Override
            public void onProfileResult(GraphResponse response, FacebookException error) {
                if (error == null) {
                    Logger.d("AuthFacebook", "Request profile successful");
                    JSONObject jsonObject = response.getJSONObject();

                    // The credential is rebuilt only when the profile request succeeds. A profile
                    // error leaves credential as it was and reports through onLoginError.
                    credential = new AuthProviderCredential(providerName, token, null);

                    // If the body is missing or fails to parse, profile keeps its previous value
                    // and the login still succeeds with the new credential.
                    if (jsonObject != null) {
                        try {
                            profile = new FacebookProfile(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (loginCallback != null) {
                        loginCallback.onSuccess(credential, profile);
                        // Clearing the callback makes this the only answer to the pending login,
                        // so onActivityResult ignores any later result.
                        loginCallback = null;
                    }
                } else {
                    Logger.d("AuthFacebook", "Request profile error: " + error);
                    onLoginError(error);
                }
            }
        });
    }

    /**
     * Like the success path, the cancel path and the error path clear loginCallback after
     * answering, so each login gets a single result.
     */
    private void onLoginCanceled() {
        Logger.d("AuthFacebook", "Facebook login canceled.");
        if (loginCallback != null) {
            loginCallback.onCancel();
            loginCallback = null;
        }
    }

    /**
     * The SDK exception is wrapped as AUTH_EXTERNAL_LIBRARY_ERROR under this adapter's class name.
     */
    private void onLoginError(FacebookException error) {
        Logger.e("AuthFacebook", "Facebook login error.", error);
        if (loginCallback != null) {
            loginCallback.onError(GamebaseError.newError("com.pridalio.android.gamebase.auth.facebook.AuthFacebook", GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, error));
            loginCallback = null;
        }
    }

    /**
     * Issues an asynchronous Graph "me" request for the listed fields. A Graph error, if any, is
     * unwrapped to its FacebookException, so a null error reaches the callback when the response
     * carries no error.
     */
    private void requestProfile(AccessToken accessToken, @Nullable final ProfileCallback callback) {
        Logger.d("AuthFacebook", "Request profile.");

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Logger.v("AuthFacebook", "Request profile completed(" + response + ")");
                        FacebookRequestError error = response.getError();
                        FacebookException ex = (error == null) ? null : error.getException();
                        if (callback != null) {
                            callback.onProfileResult(response, ex);
                        }
                    }
                });

        Bundle params = new Bundle();
        params.putString("fields", "id, name, email, gender, birthday");
        request.setParameters(params);
        request.executeAsync();
    }
}
