/*
 * Stands in for com.facebook.login.LoginManager (Facebook Android SDK): starts the login screen and
 * turns its answer into the current access token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * logInWithReadPermissions starts {@link LoginActivity} for a result with
 * {@link #LOGIN_REQUEST_CODE}. The answer comes back through the activity's onActivityResult to the
 * CallbackManager given to {@link #registerCallback}: an {@link #EXTRA_ERROR} extra gives onError
 * with that message; RESULT_CANCELED gives onCancel; RESULT_OK with {@link #EXTRA_ACCESS_TOKEN} and
 * {@link #EXTRA_USER_ID} makes that token the current AccessToken and gives it to onSuccess.
 */
public final class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.ACCESS_TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> deliver(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (error == null && resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (error != null || resultCode != Activity.RESULT_OK || token == null) {
            callback.onError(new FacebookException(error != null ? error : "The login gave no access token."));
        } else {
            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
