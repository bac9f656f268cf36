package com.pridalio.android.logger;

import androidx.annotation.NonNull;

/**
 * Hears the result of each log a {@link ToastLogger} sends. Called on the logger's sending thread,
 * not on the main thread.
 */
public interface ToastLoggerListener {
    /**
     * The collector took the log.
     */
    void onSuccess(@NonNull LogEntry log);

    /**
     * The log did not reach the collector: it could not be reached, it refused the log, or the
     * logger was not initialized.
     */
    void onError(@NonNull LogEntry log, @NonNull Exception error);
}
