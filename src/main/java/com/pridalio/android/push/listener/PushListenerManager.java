/*
 * Keeps a process-wide registry of the app's push listeners, keyed by listener type, where they
 * are set and looked up. Both access methods synchronize on the single instance, so calls from
 * different threads run one at a time.
 */
package com.pridalio.android.push.listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds at most one listener per {@link PushListener.Type}.
 */
public final class PushListenerManager {
    private static final PushListenerManager INSTANCE = new PushListenerManager();

    /**
     * The EnumMap holds one entry per type, so putting a listener for a type replaces the one
     * before it.
     */
    private final Map<PushListener.Type, PushListener> listeners = new EnumMap<>(PushListener.Type.class);

    private PushListenerManager() {
    }

    @NonNull
    public static PushListenerManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null listener empties the slot.
     */
    public synchronized void setListener(@NonNull PushListener.Type type, @Nullable PushListener listener) {
        if (listener == null) {
            listeners.remove(type);
        } else {
            listeners.put(type, listener);
        }
    }

    @Nullable
    public synchronized PushListener getListener(@NonNull PushListener.Type type) {
        // Null when no listener is set for the type.
        return listeners.get(type);
    }
}
