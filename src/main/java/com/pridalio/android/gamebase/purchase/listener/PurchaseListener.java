package com.pridalio.android.gamebase.purchase.listener;

/**
 * Common type of the listeners of purchase events; a listener implements one or more of its
 * sub-interfaces.
 */
public interface PurchaseListener {
}
