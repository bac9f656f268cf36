/*
 * Stands in for com.facebook.login.LoginManager (Facebook Android SDK): starts the login screen and
 * turns its answer into the current access token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

/**
 * logInWithReadPermissions starts {@link LoginActivity} for a result with
 * {@link #LOGIN_REQUEST_CODE}. The answer comes back through the activity's onActivityResult to the
 * CallbackManager given to {@link #registerCallback}:
 * <ul>
 * <li>an {@link #EXTRA_ERROR} extra (any result code): onError with a FacebookException of that
 * message;</li>
 * <li>RESULT_CANCELED: onCancel;</li>
 * <li>RESULT_OK with {@link #EXTRA_ACCESS_TOKEN} and {@link #EXTRA_USER_ID}: that token becomes
 * the current AccessToken, and onSuccess gets it in a LoginResult (without them: onError).</li>
 * </ul>
 */
public final class LoginManager {
    private static final String TAG = "LoginManager";

    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.ACCESS_TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";
    /** The asked read permissions, in the intent that starts the login screen. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    /** The application id, in the intent that starts the login screen. */
    public static final String EXTRA_APPLICATION_ID = "com.facebook.login.APPLICATION_ID";

    private static final LoginManager sInstance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions));
        intent.putExtra(EXTRA_APPLICATION_ID, FacebookSdk.getApplicationId());
        Log.d(TAG, "starting the login screen, permissions " + permissions);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new FacebookException("Unexpected login result code " + resultCode + "."));
            return;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
            callback.onError(new FacebookException("The login result has no access token or user id."));
            return;
        }
        AccessToken accessToken = AccessToken.issue(token, FacebookSdk.getApplicationId(), userId);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
