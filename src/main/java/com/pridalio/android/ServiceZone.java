package com.pridalio.android;

/**
 * The server zone of the push service: the real service, or its alpha and beta stages.
 */
public enum ServiceZone {
    REAL,
    ALPHA,
    BETA
}
