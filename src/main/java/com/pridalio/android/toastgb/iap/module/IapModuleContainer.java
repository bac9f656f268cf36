package com.pridalio.android.toastgb.iap.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.toastgb.iap.ToastGbIapConfiguration;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The store modules of one configuration, one per store code (matched ignoring case). Store
 * modules are plug-ins found by class name: the module of store code "GG" is
 * {@code com.pridalio.android.toastgb.iap.store.gg.StoreIapModule}, with a public constructor
 * {@code (Context, ToastGbIapConfiguration, String storeCode)}.
 */
public final class IapModuleContainer {
    private final Map<String, IapModule> mModules = new LinkedHashMap<>();

    /**
     * Throws IllegalArgumentException when a store code has no usable module in the app.
     */
    @NonNull
    public static IapModuleContainer create(@NonNull ToastGbIapConfiguration configuration) {
        IapModuleContainer container = new IapModuleContainer();
        for (String storeCode : configuration.getStoreCodes()) {
            String className = "com.pridalio.android.toastgb.iap.store." + storeCode.toLowerCase(Locale.ROOT) + ".StoreIapModule";
            try {
                container.mModules.put(storeCode.toUpperCase(Locale.ROOT), Class.forName(className).asSubclass(IapModule.class)
                        .getConstructor(Context.class, ToastGbIapConfiguration.class, String.class)
                        .newInstance(configuration.getContext(), configuration, storeCode));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalArgumentException("The store \"" + storeCode + "\" is not supported: " + className, e);
            }
        }
        return container;
    }

    @NonNull
    public Iterable<IapModule> getAll() {
        return mModules.values();
    }

    /**
     * Throws IllegalArgumentException for a store code the configuration did not name.
     */
    @NonNull
    public IapModule get(@NonNull String storeCode) {
        IapModule module = mModules.get(storeCode.toUpperCase(Locale.ROOT));
        if (module == null) {
            throw new IllegalArgumentException("The store \"" + storeCode + "\" was not configured.");
        }
        return module;
    }
}
