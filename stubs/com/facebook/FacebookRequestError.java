/*
 * Stands in for com.facebook.FacebookRequestError (Facebook Android SDK): the error of a Graph
 * request.
 */
package com.facebook;

public final class FacebookRequestError {
    private final FacebookException exception;

    public FacebookRequestError(String errorMessage) {
        this.exception = new FacebookException(errorMessage);
    }

    public FacebookException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError errorMessage:" + exception.getMessage() + "}";
    }
}
