package com.pridalio.android.toastgb.iap.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.toastgb.iap.ToastGbIapConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The store modules of one configuration, one per store code. Store modules are plug-ins found by
 * class name: the module of store code "GG" is {@code com.pridalio.android.toastgb.iap.store.gg.StoreIapModule}
 * (the package ends with the lower-case store code). It implements {@link IapModule} and has a public
 * constructor {@code (Context, ToastGbIapConfiguration, String storeCode)}. Store codes are matched
 * ignoring case.
 */
public final class IapModuleContainer {
    private static final String MODULE_PACKAGE_PREFIX = "com.pridalio.android.toastgb.iap.store.";
    private static final String MODULE_SIMPLE_NAME = "StoreIapModule";

    /** Keyed by the upper-case store code, in the configuration's order. */
    @NonNull
    private final Map<String, IapModule> mModules;

    private IapModuleContainer(@NonNull Map<String, IapModule> modules) {
        mModules = modules;
    }

    /**
     * Throws IllegalArgumentException when a store code has no module in the app or its module
     * cannot be created.
     */
    @NonNull
    public static IapModuleContainer create(@NonNull ToastGbIapConfiguration configuration) {
        Map<String, IapModule> modules = new LinkedHashMap<>();
        for (String storeCode : configuration.getStoreCodes()) {
            modules.put(key(storeCode), newModule(configuration, storeCode));
        }
        return new IapModuleContainer(Collections.unmodifiableMap(modules));
    }

    @NonNull
    private static String moduleClassName(@NonNull String storeCode) {
        return MODULE_PACKAGE_PREFIX + storeCode.toLowerCase(Locale.ROOT) + "." + MODULE_SIMPLE_NAME;
    }

    @NonNull
    private static IapModule newModule(@NonNull ToastGbIapConfiguration configuration, @NonNull String storeCode) {
        String className = moduleClassName(storeCode);
        try {
            Class<? extends IapModule> moduleClass = Class.forName(className).asSubclass(IapModule.class);
            Constructor<? extends IapModule> constructor =
                    moduleClass.getConstructor(Context.class, ToastGbIapConfiguration.class, String.class);
            return constructor.newInstance(configuration.getContext(), configuration, storeCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("The store \"" + storeCode + "\" is not supported: " + className + " is not in the app.", e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("The module of store \"" + storeCode + "\" failed to start.", e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException(className + " is not a usable store module.", e);
        }
    }

    @NonNull
    private static String key(@NonNull String storeCode) {
        return storeCode.toUpperCase(Locale.ROOT);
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
        IapModule module = mModules.get(key(storeCode));
        if (module == null) {
            throw new IllegalArgumentException("The store \"" + storeCode + "\" was not configured.");
        }
        return module;
    }
}
