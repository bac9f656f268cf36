package com.pridalio.android.gamebase;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * The result of an asynchronous call: the data on success, or null data and the exception.
 */
public interface GamebaseDataCallback<T> {
    void onCallback(@Nullable T data, @Nullable GamebaseException exception);
}
