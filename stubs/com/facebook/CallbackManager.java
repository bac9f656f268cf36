/*
 * Stands in for com.facebook.CallbackManager (Facebook Android SDK): hands activity results to the
 * callbacks registered for their request codes.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /**
     * Returns whether a callback was registered for {@code requestCode} and handled the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Registers the handler for one request code, replacing an earlier one. Used by the SDK's
     * own operations (e.g. LoginManager.registerCallback).
     */
    void registerCallback(int requestCode, ResultHandler handler);

    interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, ResultHandler> handlers = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler;
                    synchronized (handlers) {
                        handler = handlers.get(requestCode);
                    }
                    return handler != null && handler.onActivityResult(resultCode, data);
                }

                @Override
                public void registerCallback(int requestCode, ResultHandler handler) {
                    synchronized (handlers) {
                        handlers.put(requestCode, handler);
                    }
                }
            };
        }
    }
}
