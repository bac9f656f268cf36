/*
 * Stands in for com.facebook.CallbackManager (Facebook Android SDK): hands activity results to the
 * handlers registered for their request codes.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /**
     * Returns whether a handler was registered for {@code requestCode}.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Registers the handler for one request code, replacing an earlier one (used by
     * LoginManager.registerCallback).
     */
    void registerCallback(int requestCode, ResultHandler handler);

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, ResultHandler> handlers = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    if (handler != null) {
                        handler.onActivityResult(resultCode, data);
                    }
                    return handler != null;
                }

                @Override
                public void registerCallback(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
