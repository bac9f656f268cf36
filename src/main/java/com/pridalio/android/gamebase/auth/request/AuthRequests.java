/*
 * Constants shared by the auth request classes in this package: the service name and a ten-second
 * response timeout.
 */
package com.pridalio.android.gamebase.auth.request;

final class AuthRequests {
    static final String SERVICE_NAME = "auth";
    static final int TIMEOUT_SECONDS = 10;

    private AuthRequests() {
    }
}
