package com.pridalio.android.gamebase.base.purchase;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.ProviderNotFoundException;

/**
 * Finds the optional purchase module by class name, so an app without it still runs.
 */
public final class PurchaseProvider {
    /**
     * The GamebaseToastPurchasable of the store purchase module; it has a public no-argument
     * constructor.
     */
    private static final String TOAST_PURCHASABLE_CLASS_NAME = "com.pridalio.android.gamebase.purchase.toastiap.ToastIapPurchasable";

    private PurchaseProvider() {
    }

    /**
     * Throws ProviderNotFoundException when the module is not in the app or cannot be created.
     */
    @NonNull
    public static GamebaseToastPurchasable newToastPurchasable() throws ProviderNotFoundException {
        try {
            return Class.forName(TOAST_PURCHASABLE_CLASS_NAME)
                    .asSubclass(GamebaseToastPurchasable.class)
                    .getConstructor()
                    .newInstance();
        } catch (ClassNotFoundException e) {
            throw new ProviderNotFoundException(TOAST_PURCHASABLE_CLASS_NAME + " is not in the app.", e);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ProviderNotFoundException(TOAST_PURCHASABLE_CLASS_NAME + " cannot be created.", e);
        }
    }
}
