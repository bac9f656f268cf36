/*
 * Defines the SDK's numeric error codes and builds GamebaseException instances from them, pairing
 * each code with a fixed English message chosen in messageOf. The newError overloads use that
 * message alone, while the WithAppendMessage overloads add a space and the caller's text after it.
 * isCanceled and isExternalLibraryError let callers test a caught exception's code without
 * checking for null first.
 */
package com.pridalio.android.gamebase.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Error codes of the SDK and the factory of {@link GamebaseException}s.
 */
public final class GamebaseError {
    public static final int NOT_INITIALIZED = 1;
    public static final int NOT_LOGGED_IN = 2;
    public static final int INVALID_PARAMETER = 3;
    public static final int SOCKET_RESPONSE_TIMEOUT = 101;
    public static final int SOCKET_ERROR = 110;
    public static final int SERVER_ERROR = 8;
    public static final int AUTH_USER_CANCELED = 3001;
    public static final int AUTH_NOT_SUPPORTED_PROVIDER = 3002;
    public static final int AUTH_INVALID_PARAMETER = 3006;
    public static final int AUTH_EXTERNAL_LIBRARY_ERROR = 3009;
    public static final int AUTH_TOKEN_LOGIN_FAILED = 3101;
    public static final int AUTH_LOGOUT_FAILED = 3201;
    public static final int AUTH_WITHDRAW_FAILED = 3601;
    public static final int AUTH_UNKNOWN_ERROR = 3999;

    /**
     * Holds only static members, so no instance is ever made.
     */
    private GamebaseError() {
    }

    @NonNull
    public static GamebaseException newError(@Nullable String domain, int code) {
        return new GamebaseException(domain, code, messageOf(code), null);
    }

    @NonNull
    public static GamebaseException newError(@Nullable String domain, int code, @Nullable Throwable cause) {
        return new GamebaseException(domain, code, messageOf(code), cause);
    }

    @NonNull
    public static GamebaseException newErrorWithAppendMessage(@Nullable String domain, int code, @Nullable String message) {
        // String concatenation turns a null message into the literal word null, for example
        // "Invalid parameter. null".
        return new GamebaseException(domain, code, messageOf(code) + " " + message, null);
    }

    @NonNull
    public static GamebaseException newErrorWithAppendMessage(@Nullable String domain, int code, @Nullable String message, @Nullable Throwable cause) {
        return new GamebaseException(domain, code, messageOf(code) + " " + message, cause);
    }

    /**
     * Returns false for null, so a callback's nullable exception can be passed in directly.
     */
    public static boolean isCanceled(@Nullable GamebaseException e) {
        return e != null && e.getCode() == AUTH_USER_CANCELED;
    }

    public static boolean isExternalLibraryError(@Nullable GamebaseException e) {
        return e != null && e.getCode() == AUTH_EXTERNAL_LIBRARY_ERROR;
    }

    @NonNull
    private static String messageOf(int code) {
        // Codes without a case here, such as AUTH_TOKEN_LOGIN_FAILED, AUTH_LOGOUT_FAILED,
        // AUTH_WITHDRAW_FAILED and AUTH_UNKNOWN_ERROR, fall to the default, so 3101 gives
        // "Gamebase error 3101.".
        switch (code) {
            case NOT_INITIALIZED: return "Gamebase is not initialized.";
            case NOT_LOGGED_IN: return "Not logged in.";
            case INVALID_PARAMETER: return "Invalid parameter.";
            case SOCKET_RESPONSE_TIMEOUT: return "The server did not answer in time.";
            case SOCKET_ERROR: return "The server could not be reached.";
            case SERVER_ERROR: return "The server answered with an error.";
            case AUTH_USER_CANCELED: return "The user canceled the login.";
            case AUTH_NOT_SUPPORTED_PROVIDER: return "This login provider is not supported.";
            case AUTH_INVALID_PARAMETER: return "Invalid login parameter.";
            case AUTH_EXTERNAL_LIBRARY_ERROR: return "The login provider's library failed.";
            default: return "Gamebase error " + code + ".";
        }
    }
}
