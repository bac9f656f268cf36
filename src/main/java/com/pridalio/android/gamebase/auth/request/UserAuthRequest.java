package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.socket.SocketRequest;

/**
 * An auth request about a logged-in user: it names the user and carries the user's access token.
 */
abstract class UserAuthRequest extends SocketRequest {
    UserAuthRequest(String apiId, String userId, String accessToken, String appId, String appKey) {
        super(AuthRequests.SERVICE_NAME, apiId, GamebaseSystemInfo.getInstance().getServerApiVersion(), appId,
                accessToken, AuthRequests.TIMEOUT_SECONDS);
        putString("appId", appId);
        putString("appKey", appKey);
        putString("userId", userId);
        putString("accessToken", accessToken);
    }
}
