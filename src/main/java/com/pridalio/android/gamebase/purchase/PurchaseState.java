package com.pridalio.android.gamebase.purchase;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseCore;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration;
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable;

/**
 * Readiness of the store purchases: the purchase module is loaded, the user is logged in, and
 * then the module is initialized, once.
 */
public class PurchaseState {
    private static final String TAG = "GamebaseToastIap";

    private volatile boolean listenerRegistered;
    private volatile boolean moduleLoaded;
    private volatile boolean loggedIn;
    private volatile boolean initialized;

    public void setListenerRegistered(boolean listenerRegistered) {
        this.listenerRegistered = listenerRegistered;
    }

    public void setModuleLoaded(boolean moduleLoaded) {
        this.moduleLoaded = moduleLoaded;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * The flag follows logins only, so a logout shows in the user id.
     */
    public boolean isLoggedIn() {
        return loggedIn && Gamebase.getUserID() != null;
    }

    /**
     * Ready for requests: the module is initialized and a user is logged in now.
     */
    public boolean isInitialized() {
        return initialized && isLoggedIn();
    }

    /**
     * Initializes the purchasable with the application context of Gamebase's activity once the
     * module is loaded and the user is logged in; a failed initialization is tried again on the
     * next call. It blocks until the store modules are initialized.
     * Callers on other threads wait for one another, whatever beforeRecoverTransaction says.
     */
    public synchronized boolean initialize(@Nullable GamebaseToastPurchasable purchasable,
                                           @NonNull GamebaseToastIapConfiguration configuration,
                                           boolean beforeRecoverTransaction) {
        if (initialized) {
            return isLoggedIn();
        }
        Activity activity = GamebaseCore.getInstance().getCachedActivity();
        if (purchasable == null || !moduleLoaded || !isLoggedIn() || activity == null) {
            Logger.d(TAG, "Not ready to initialize: " + this);
            return false;
        }
        GamebaseException exception = purchasable.initialize(activity.getApplicationContext(), configuration);
        if (exception != null) {
            Logger.w(TAG, "Initializing the store purchases failed: " + exception);
            return false;
        }
        initialized = true;
        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return "PurchaseState{moduleLoaded=" + moduleLoaded + ", loggedIn=" + loggedIn
                + ", listenerRegistered=" + listenerRegistered + ", initialized=" + initialized + "}";
    }
}
