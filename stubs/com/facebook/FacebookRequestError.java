/*
 * Stands in for com.facebook.FacebookRequestError (Facebook Android SDK): the error of a Graph
 * request.
 */
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;
    private final FacebookException exception;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.exception = new FacebookException(errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError errorCode:" + errorCode + " errorMessage:" + errorMessage + "}";
    }
}
