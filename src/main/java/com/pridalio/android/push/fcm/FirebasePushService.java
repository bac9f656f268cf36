/*
 * Reports the FCM push type and fetches a token asynchronously from FirebaseMessaging. The outcome
 * is turned into a PushResult and passed, with the token, to the caller's RequestTokenCallback.
 */
package com.pridalio.android.push.fcm;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pridalio.android.push.PushResult;
import com.pridalio.android.push.PushService;
import com.pridalio.android.push.PushServiceFactory;
import com.pridalio.android.push.RequestTokenCallback;

/**
 * The FCM push provider: the token is the device's Firebase messaging token.
 */
public final class FirebasePushService implements PushService {
    /** The result code of a failure to get a token from Firebase. */
    public static final int TOKEN_FAILURE = 103;

    @NonNull
    private final Context context;

    public FirebasePushService(@NonNull Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext() returns null.
        this.context = app != null ? app : context;
    }

    @NonNull
    @Override
    public String getPushType() {
        return PushServiceFactory.PUSH_TYPE_FCM;
    }

    @Override
    public void requestToken(@NonNull Context context, @NonNull final RequestTokenCallback callback) {
        // FirebaseMessaging is obtained with the stored context, not with the context argument.
        FirebaseMessaging.getInstance(this.context).getToken(new FirebaseMessaging.OnTokenListener() {
            @Override
            public void onToken(@Nullable String token, @Nullable Exception error) {
                if (error != null) {
                    // On error the callback gets code TOKEN_FAILURE (103), the error's message
                    // after a fixed prefix, and a null token.
                    callback.onReceive(new PushResult(TOKEN_FAILURE,
                            "Failed to get a token from Firebase: " + error.getMessage(), error), null);
                } else {
                    // Success is reported whenever the error is null, and the token is forwarded
                    // as received.
                    callback.onReceive(PushResult.newSuccess(), token);
                }
            }
        });
    }
}
