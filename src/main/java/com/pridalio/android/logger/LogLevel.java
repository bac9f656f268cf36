package com.pridalio.android.logger;

/**
 * Severity of a log sent by the logger, lowest first.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
