/*
 * Keeps one process-wide set of event handlers and sends each message to all of them. For every
 * handler it schedules a separate UiThreadHelper task, so handlers run one by one on the main
 * thread.
 */
package com.pridalio.android.gamebase.event;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.util.UiThreadHelper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each event to every handler the game added, on the main thread.
 */
public final class EventDispatcher {
    /**
     * CopyOnWriteArraySet keeps a handler added twice only once, by equals. dispatch loops over a
     * snapshot, so adding a handler from any thread, even during a dispatch, does not throw
     * ConcurrentModificationException.
     */
    private static final Set<GamebaseEventHandler> sHandlers = new CopyOnWriteArraySet<>();

    private EventDispatcher() {
    }

    public static void addEventHandler(@NonNull GamebaseEventHandler handler) {
        sHandlers.add(handler);
    }

    public static void dispatch(@NonNull final GamebaseEventMessage message) {
        // A handler added after this loop starts misses the message being sent now.
        for (final GamebaseEventHandler handler : sHandlers) {
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.onEventHandler(message);
                }
            });
        }
    }
}
