/*
 * Argument guards that throw IllegalArgumentException carrying the caller's message when a value
 * is null. For strings, they also throw when the value has zero length.
 */
package com.pridalio.android.util;

import androidx.annotation.Nullable;

public final class Validate {
    private Validate() {
    }

    public static void notNull(@Nullable Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNullOrEmpty(@Nullable String text, String message) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
