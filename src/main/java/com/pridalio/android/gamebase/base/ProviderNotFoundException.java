package com.pridalio.android.gamebase.base;

/**
 * Thrown when an optional module (a plug-in found by class name) is not in the app.
 */
public class ProviderNotFoundException extends Exception {
    public ProviderNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
