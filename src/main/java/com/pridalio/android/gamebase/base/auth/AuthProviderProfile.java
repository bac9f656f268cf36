package com.pridalio.android.gamebase.base.auth;

/**
 * The user's profile as a login provider reports it.
 */
public interface AuthProviderProfile {
}
