/*
 * Sends a server logout for a user and access token over the GamebaseWebSocket and reports the
 * outcome to a LogoutCallback. The appId and appKey given at construction go into every request. A
 * transport error is passed through as is, and a server failure becomes an error that
 * AuthErrorFactory builds under the "logout" API name.
 */
package com.pridalio.android.gamebase.auth.logout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseWebSocket;
import com.pridalio.android.gamebase.auth.AuthErrorFactory;
import com.pridalio.android.gamebase.auth.request.LogoutRequest;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.Preconditions;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.socket.GamebaseSocket;
import com.pridalio.android.gamebase.socket.SocketCallback;
import com.pridalio.android.gamebase.socket.SocketResponse;

public class AuthLogout implements LogoutApi {
    /** log tag */
    public static final String TAG = "AuthLogout";
    /** class full name */
    public static final String CLASS_NAME = "com.pridalio.android.gamebase.auth.logout.AuthLogout";

    private final GamebaseWebSocket requester;
    private final String appId;
    private final String appKey;

    public AuthLogout(GamebaseWebSocket requester, String appId, String appKey) {
        this.requester = requester;
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * userId and accessToken must be non-null; Preconditions checks both before any request is
     * built. The callback is answered once: on success, on a transport error or on a server
     * failure.
     */
    @Override
    public void requestLogout(@NonNull String userId, @NonNull String accessToken, @NonNull final LogoutCallback callback) {
        Logger.d(TAG, "requestLogout()");

        Preconditions.checkNotNull(userId, "userId");
        Preconditions.checkNotNull(accessToken, "accessToken");

        LogoutRequest request = new LogoutRequest(userId, accessToken, appId, appKey);

        requester.request(request, new SocketCallback() {
            @Override
            public void onResponse(@NonNull GamebaseSocket socket, @Nullable SocketResponse response, @Nullable GamebaseException error) {
                if (error != null) {
                    callback.onError(error);
                    return;
                }

                // Past the error check a response is required, and a null one fails this
                // precondition inside the socket callback instead of reaching the caller's
                // onError.
                Preconditions.checkNotNull(response, "response");

                if (!response.isSuccess()) {
                    Logger.v(TAG, "Request logout failed (" + response.getJsonString() + ")");
                    GamebaseException e = AuthErrorFactory.create(CLASS_NAME, "logout", response);
                    callback.onError(e);
                    return;
                }

                Logger.d(TAG, "Request logout successful");
                callback.onSuccess();
            }
        });
    }
}
