/*
 * Stands in for the Facebook Android SDK's login screen: the activity that LoginManager starts for
 * a result. Declared in the app's manifest.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows nothing: the user's answer is given with {@link #completeLogin} or {@link #failLogin};
 * leaving the screen any other way answers RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        Log.d(TAG, "login asked by application " + intent.getStringExtra(LoginManager.EXTRA_APPLICATION_ID)
                + " for " + intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
    }

    /**
     * The user signed in: answers RESULT_OK with the token and the user id.
     */
    public void completeLogin(String accessToken, String userId) {
        Intent data = new Intent();
        data.putExtra(LoginManager.EXTRA_ACCESS_TOKEN, accessToken);
        data.putExtra(LoginManager.EXTRA_USER_ID, userId);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The sign-in failed: answers with the error message.
     */
    public void failLogin(String message) {
        Intent data = new Intent();
        data.putExtra(LoginManager.EXTRA_ERROR, message);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
