package com.pridalio.android.toastgb.iap;

/**
 * Thrown by ToastGbIap.purchase while an earlier purchase still awaits its result.
 */
public class ToastGbInProgressException extends Exception {
    public ToastGbInProgressException(String message) {
        super(message);
    }
}
