package com.pridalio.android.toastgb.iap;

/**
 * The IAP service environment. Only the live one exists.
 */
public enum ToastGbServiceZone {
    REAL
}
