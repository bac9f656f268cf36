package com.pridalio.android.gamebase.internal.listeners;

/**
 * Told when a value of GamebaseSystemInfo changes; the result's type says which.
 */
public interface GamebaseSystemInfoListener {
    <T> void onSystemInfoChanged(T result);
}
