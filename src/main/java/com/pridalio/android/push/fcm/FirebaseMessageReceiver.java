/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is converted into the
 * library's push message form and posted to ToastPushMessageHandler along with the message's
 * sender. A refreshed token is registered again using a configuration rebuilt from values saved in
 * PushPreferences. That only happens when those values are present; otherwise the method logs and
 * returns. The registration result is only logged.
 */
package com.pridalio.android.push.fcm;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridalio.android.ServiceZone;
import com.pridalio.android.push.PushLog;
import com.pridalio.android.push.PushResult;
import com.pridalio.android.push.ToastPushConfiguration;
import com.pridalio.android.push.ToastPushInstance;
import com.pridalio.android.push.ToastPushMessageHandler;
import com.pridalio.android.push.flow.RegisterTokenFlow;
import com.pridalio.android.push.internal.PushPreferences;

public class FirebaseMessageReceiver extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessageReceiver";


    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // The sender value from remoteMessage.getFrom() is passed through as the third argument so
        // the handler knows where the message came from.
        ToastPushMessageHandler.post(this, new FcmPushMessage(remoteMessage).toPushMessage(this), remoteMessage.getFrom());
    }

    @Override
    public final void onNewToken(String token) {
        PushPreferences preferences = PushPreferences.getPreferences(this);
        String appKey = preferences.getAppKey();
        ServiceZone serviceZone = preferences.getServiceZone();
        String userId = preferences.getUserId();

        // Registration needs all three values. For example, a saved app key and zone with an empty
        // user id still returns here, and the new token is not registered.
        if (TextUtils.isEmpty(appKey) || serviceZone == null || TextUtils.isEmpty(userId)) {
            PushLog.i(TAG, "It's the first time that you get a token. "
                    + "Or You must initialize the ToastPush by calling ToastPush.initialize(...).");
            return;
        }


        // initialize push config
        String country = preferences.getCountry();
        String language = preferences.getLanguage();
        ToastPushConfiguration configuration =
                new ToastPushConfiguration.Builder(this, appKey)
                        .setServiceZone(serviceZone)
                        .setCountry(country)
                        .setLanguage(language)
                        .build();
        FirebasePushService pushService = new FirebasePushService(this);
        ToastPushInstance pushInstance = new ToastPushInstance(this, pushService, configuration);

        // The callback only logs the result, so a failed registration leads to no retry here.
        new RegisterTokenFlow(this, pushInstance, null, null, new RegisterTokenFlow.OnRegisterCallback() {
            @Override
            public void onRegister(@NonNull PushResult result, @Nullable String token, @Nullable String userId) {
                PushLog.i(TAG, String.format("onNewToken,token=%s,userId=%s, result=%s", token, userId, result.toString()));
            }
        }).execute();
    }

}
