package com.pridalio.android.gamebase.purchase.toastiap;

/**
 * <p> Library version.
 */
public class ToastIapVersion {

  /** Version */
  public static final String VERSION = "2.10.0";
}
