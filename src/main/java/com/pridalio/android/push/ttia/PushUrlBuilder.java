/*
 * Builds push-service endpoint URLs from an app key, a service zone and, for the token variants, a
 * token and a push type. Each public method first rejects empty strings, then extends one shared
 * Uri.Builder chain. buildBaseBuilder picks the https host for the zone, and buildAppKeyBuilder
 * appends the fixed path through the app key and "tokens". The token methods then add the token
 * segment and a pushType query parameter. Uri.Builder encodes every appended segment and
 * parameter, so a slash inside a key stays within one segment.
 */
package com.pridalio.android.push.ttia;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;

public class PushUrlBuilder {
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_HTTP = "http";

    private static final String API_VERSION = "v2.3";

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private PushUrlBuilder() {
    }

    @NonNull
    public static String buildAppKeyUrl(@NonNull String appKey, @NonNull ServiceZone zone) {
        // An empty key would yield an empty path segment, so it is rejected before any URL is
        // built.
        if (appKey.isEmpty()) {
            throw new IllegalArgumentException("appKey MUST be not empty");
        }

        return buildAppKeyBuilder(appKey, zone)
                .build()
                .toString();
    }

    @NonNull
    public static String buildTokenUrl(@NonNull String appKey, @NonNull String token, @NonNull String pushType, @NonNull ServiceZone zone) {
        if (appKey.isEmpty() || token.isEmpty() || pushType.isEmpty()) {
            throw new IllegalArgumentException("appKey, token, pushType MUST be not empty");
        }

        return buildAppKeyBuilder(appKey, zone)
                .appendPath(token)
                .appendQueryParameter("pushType", pushType)
                .build()
                .toString();
    }

    @NonNull
    public static String buildPushUrl(@NonNull String appKey, @NonNull String token, @NonNull String pushType, @NonNull ServiceZone zone) {
        if (appKey.isEmpty() || token.isEmpty() || pushType.isEmpty()) {
            throw new IllegalArgumentException("appKey, token, pushType MUST be not empty");
        }

        return buildAppKeyBuilder(appKey, zone)
                .appendPath(token)
                .appendQueryParameter("pushType", pushType)
                .build()
                .toString();
    }

    /**
     * Returns the open builder rather than a string, so callers can keep appending segments after
     * "tokens". Segments are added in the order push, API_VERSION, appkeys, key, tokens.
     */
    private static Uri.Builder buildAppKeyBuilder(@NonNull String appKey, @NonNull ServiceZone zone) {
        return buildBaseBuilder(zone)
                .appendPath("push")
                .appendPath(API_VERSION)
                .appendPath("appkeys")
                .appendPath(appKey)
                .appendPath("tokens");
    }

    private static Uri.Builder buildBaseBuilder(@NonNull ServiceZone zone) {
        Uri.Builder builder = new Uri.Builder().scheme(SCHEME_HTTPS);

        // Zones are compared by identity, and every zone other than ALPHA and BETA falls through
        // to the default host.
        if (zone == ServiceZone.ALPHA) {
            builder.authority("alpha-api-push.cloud.pridalio.com");
        } else if (zone == ServiceZone.BETA) {
            builder.authority("beta-api-push.cloud.pridalio.com");
        } else {
            builder.authority("api-push.cloud.pridalio.com");
        }

        return builder;
    }
}
