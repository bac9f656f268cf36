/*
 * Exposes in-app purchases across several stores, each reached through a module looked up by store
 * code. initialize builds a container from the configuration, disposing any earlier one, and sets
 * up its modules on the UI thread while the caller waits. purchase allows one flow at a time. It
 * records the launched store, product and response listener. A shared internal listener sends the
 * matching result back to that listener and forwards the other results to the app's update
 * listener. Other calls need initialize to have run first, or getModule throws.
 */
package com.pridalio.android.toastgb.iap;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ToastSdk;
import com.pridalio.android.toastgb.iap.module.IapModule;
import com.pridalio.android.toastgb.iap.module.IapModuleContainer;
import com.pridalio.android.util.UiThreadHelper;
import com.pridalio.android.util.Validate;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ToastGbIap {
    /**
     * Set to true after the first initialize finishes and never reset to false.
     */
    private static volatile boolean sInitialized = false;

    @Nullable
    private static volatile IapModuleContainer sContainer;

    /**
     * Held by initialize instead of the class lock, so that the main thread, which initialize
     * waits for, can still call the store.
     */
    private static final Object sInitializeLock = new Object();

    /**
     * Set by purchase and cleared when the launched purchase's result is handed to its response
     * listener, or when the launch throws.
     */
    private static final AtomicBoolean sPurchaseProcessing = new AtomicBoolean();

    /**
     * Guards the three sLaunched fields below while purchase writes them and the internal listener
     * consumes them.
     */
    private static final Object sPurchaseInProcessLock = new Object();
    @Nullable
    private static String sLaunchedProductId;
    @Nullable
    private static String sLaunchedStoreCode;
    @Nullable
    private static ToastGbIapPurchaseResponseListener sLaunchedPurchaseResponseListener;

    @Nullable
    private static ToastGbIapPurchaseUpdatedListener sPurchaseUpdatedListener;

    /**
     * Installed on every module during initialize. It splits each batch of results into at most
     * one response for the launched purchase and updates for the rest.
     */
    private static final ToastGbIapPurchasesUpdatedListener sInternalPurchasesUpdatedListener = new ToastGbIapPurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull String storeCode, @NonNull List<ToastGbIapPurchaseResult> purchases) {
            int purchaseIndex;
            // equalsIgnoreCase(null) is false, so with no purchase in flight every entry goes to
            // the update listener. Example: launched store "A", product "p", batch [success q,
            // failure, success p] gives index 1 from findFailedPurchase. The failure answers the
            // launch, while q and p go to the update listener.
            if (storeCode.equalsIgnoreCase(sLaunchedStoreCode)) {
                // A failed result in the batch is taken as the launch's answer before any search
                // for a matching product.
                purchaseIndex = findFailedPurchase(purchases);
                if (purchaseIndex == -1) {
                    if (sLaunchedProductId != null) {
                        purchaseIndex = findPurchaseOfProduct(purchases, sLaunchedProductId);
                    }
                }
            } else {
                purchaseIndex = -1;
            }

            if (purchaseIndex != -1) {
                ToastGbIapPurchaseResult purchaseResult = purchases.get(purchaseIndex);
                synchronized (sPurchaseInProcessLock) {
                    // The listener is null once its result has been delivered. The chosen entry is
                    // still removed below, so it never reaches the update listener either.
                    if (sLaunchedPurchaseResponseListener != null) {
                        sLaunchedPurchaseResponseListener.onPurchaseResponse(storeCode, purchaseResult, purchaseResult.getPurchase());
                        sLaunchedProductId = null;
                        sLaunchedStoreCode = null;
                        sLaunchedPurchaseResponseListener = null;
                        // Clearing the flag last lets the next purchase call start only after the
                        // launched state has been reset.
                        sPurchaseProcessing.set(false);
                    }
                }

                // Removes from the caller's list, so modules must pass a mutable list.
                purchases.remove(purchaseIndex);
            }

            if (!purchases.isEmpty()) {
                notifyPurchasesUpdated(storeCode, purchases);
            }
        }
    };

    /**
     * Synchronized on the class so it cannot run at the same time as setPurchaseUpdatedListener.
     * Each entry is delivered in its own callback.
     */
    private static synchronized void notifyPurchasesUpdated(@NonNull String storeCode, @NonNull List<ToastGbIapPurchaseResult> purchases) {
        if (sPurchaseUpdatedListener != null) {
            for (int i = 0; i < purchases.size(); i++) {
                sPurchaseUpdatedListener.onPurchaseUpdated(storeCode, purchases.get(i));
            }
        }
    }

    /**
     * Considers only successful results with a non-null purchase, compares product ids
     * case-insensitively, and returns the first match's index or -1.
     */
    private static int findPurchaseOfProduct(@NonNull List<ToastGbIapPurchaseResult> purchases, @NonNull String productId) {
        for (int i = 0; i < purchases.size(); i++) {
            ToastGbIapPurchaseResult purchaseResult = purchases.get(i);
            if (purchaseResult.isSuccess()) {
                ToastGbIapPurchase purchase = purchaseResult.getPurchase();
                if (purchase != null && purchase.getProductId().equalsIgnoreCase(productId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    private static int findFailedPurchase(@NonNull List<ToastGbIapPurchaseResult> purchases) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).isFailure()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Calling this again disposes the old container's modules before creating a new one. If the
     * waiting thread is interrupted, the stack trace is printed, execution continues, and
     * sInitialized is still set.
     */
    public static void initialize(@NonNull ToastGbIapConfiguration configuration) {
        Validate.notNull(configuration, "ToastGbIapConfiguration cannot be null.");

        synchronized (sInitializeLock) {
            if (sContainer != null) {
                try {
                    dispose(sContainer);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The new container is published before its modules are initialized. Calls made
            // meanwhile can already reach it through getModule.
            sContainer = IapModuleContainer.create(configuration);

            try {
                initialize(sContainer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            sInitialized = true;
        }
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    private static void initialize(@NonNull final IapModuleContainer container) throws InterruptedException {
        callSyncOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For each module, debug mode and the internal listener are set before
                // module.initialize runs.
                for (IapModule module : container.getAll()) {
                    module.setDebugMode(ToastSdk.isDebugMode());
                    module.setPurchasesUpdatedListener(sInternalPurchasesUpdatedListener);
                    module.initialize();
                }
            }
        });
    }

    private static void dispose(@NonNull final IapModuleContainer container) throws InterruptedException {
        callSyncOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (IapModule module : container.getAll()) {
                    module.dispose();
                }
            }
        });
    }

    /**
     * Runs the task on the UI thread and blocks until it finishes. When already on the UI thread,
     * it runs inline, because posting and then waiting would wait on the very thread that has to
     * run the task.
     */
    private static void callSyncOnUiThread(@NonNull final Runnable runnable) throws InterruptedException {
        if (!UiThreadHelper.isOnUiThread()) {
            final Object lock = new Object();
            // Guards against the UI thread finishing before the caller starts waiting.
            final boolean[] done = {false};
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        runnable.run();
                        done[0] = true;
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                // The loop also absorbs spurious wakeups from wait.
                while (!done[0]) {
                    lock.wait();
                }
            }
        } else {
            runnable.run();
        }
    }

    public static synchronized void setPurchaseUpdatedListener(@Nullable ToastGbIapPurchaseUpdatedListener purchasesUpdatedListener) {
        sPurchaseUpdatedListener = purchasesUpdatedListener;
    }

    public static void requestProductDetails(@NonNull Activity activity, @NonNull String storeCode, @NonNull ToastGbIapProductDetailsResponseListener listener) {
        getModule(storeCode).requestProductDetails(activity, listener);
    }

    public static void purchase(@NonNull Activity activity, @NonNull String storeCode, @NonNull ToastGbIapPurchaseFlowParams params, @NonNull ToastGbIapPurchaseResponseListener listener) throws ToastGbInProgressException {
        // compareAndSet checks and claims the flag in one atomic step, so of two concurrent calls
        // only one proceeds and the other throws.
        if (!sPurchaseProcessing.compareAndSet(false, true)) {
            throw new ToastGbInProgressException("User already processing the purchase order.");
        }

        // The launch state is recorded before the flow starts, so a result delivered during
        // launchPurchaseFlow still finds its listener.
        synchronized (sPurchaseInProcessLock) {
            sLaunchedPurchaseResponseListener = listener;
            sLaunchedStoreCode = storeCode;
            sLaunchedProductId = params.getProductId();
        }

        try {
            getModule(storeCode).launchPurchaseFlow(activity, params);
        } catch (RuntimeException e) {
            synchronized (sPurchaseInProcessLock) {
                sLaunchedPurchaseResponseListener = null;
                sLaunchedStoreCode = null;
                sLaunchedProductId = null;
            }
            sPurchaseProcessing.set(false);
            throw e;
        }
    }

    public static void requestConsumablePurchases(@NonNull Activity activity, @NonNull String storeCode, @NonNull ToastGbIapPurchasesResponseListener listener) {
        getModule(storeCode).requestConsumablePurchases(activity, listener);
    }

    public static void requestActivatedPurchases(@NonNull Activity activity, @NonNull String storeCode, @NonNull ToastGbIapPurchasesResponseListener listener) {
        getModule(storeCode).requestActivatedPurchases(activity, listener);
    }

    /**
     * Class-synchronized like the other static accessors. Any store-code lookup behaviour comes
     * from IapModuleContainer.get.
     */
    @NonNull
    private static synchronized IapModule getModule(@NonNull String storeCode) {
        if (sContainer == null) {
            // Not initialized yet.
            throw new IllegalStateException("The in-app purchase service is not valid. You must activate the service by calling ToastGbIap.initialize().");
        }

        return sContainer.get(storeCode);
    }

    public static String getSdkVersion() {
        return "0.12.0";
    }
}
