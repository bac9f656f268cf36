/*
 * Turns a failed auth response into the Gamebase error of the API that failed, with the response's
 * own exception attached as the cause.
 */
package com.pridalio.android.gamebase.auth;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.socket.SocketResponse;

/**
 * Turns a failed auth response into the error of its API; the cause keeps the server's own code.
 */
public final class AuthErrorFactory {
    private AuthErrorFactory() {
    }

    @NonNull
    public static GamebaseException create(@NonNull String className, @NonNull String apiName, @NonNull SocketResponse response) {
        int code;
        // Names are matched exactly; any other name, such as "idPLogin", maps to
        // AUTH_UNKNOWN_ERROR.
        switch (apiName) {
            case "tokenLogin": code = GamebaseError.AUTH_TOKEN_LOGIN_FAILED; break;
            case "logout": code = GamebaseError.AUTH_LOGOUT_FAILED; break;
            case "withdraw": code = GamebaseError.AUTH_WITHDRAW_FAILED; break;
            default: code = GamebaseError.AUTH_UNKNOWN_ERROR; break;
        }
        // The server's message is appended to the error, and the cause comes from the response.
        return GamebaseError.newErrorWithAppendMessage(className, code, response.getMessage(),
                response.createException(className, apiName));
    }
}
