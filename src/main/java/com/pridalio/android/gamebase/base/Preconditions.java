package com.pridalio.android.gamebase.base;

public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Throws a NullPointerException naming the value when it is null.
     */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException("'" + name + "' is null.");
        }
        return value;
    }
}
