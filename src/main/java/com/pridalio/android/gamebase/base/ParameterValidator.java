package com.pridalio.android.gamebase.base;

import androidx.annotation.Nullable;

public final class ParameterValidator {
    private ParameterValidator() {
    }

    /**
     * Null when the value is present; otherwise an INVALID_PARAMETER error naming it.
     */
    @Nullable
    public static GamebaseException validateNotNull(@Nullable Object value, String name) {
        if (value != null) {
            return null;
        }
        return GamebaseError.newErrorWithAppendMessage(ParameterValidator.class.getName(),
                GamebaseError.INVALID_PARAMETER, "'" + name + "' is null.");
    }
}
