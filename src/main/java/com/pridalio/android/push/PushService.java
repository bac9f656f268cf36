package com.pridalio.android.push;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A push provider: it names its push type and hands out the device's token.
 */
public interface PushService {

    /**
     * The push type the server knows the provider by, for example "FCM".
     */
    @NonNull
    String getPushType();

    /**
     * Asks the provider for the device's token; the callback gets it or a failure.
     */
    void requestToken(@NonNull Context context, @NonNull RequestTokenCallback callback);
}
