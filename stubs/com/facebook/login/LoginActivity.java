/*
 * Stands in for the Facebook Android SDK's login screen: the activity that LoginManager starts for
 * a result. Declared in the app's manifest. It shows nothing: a test gives the user's answer by
 * handing the starting activity the result (see LoginManager).
 */
package com.facebook.login;

import android.app.Activity;

public class LoginActivity extends Activity {
}
