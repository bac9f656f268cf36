/*
 * Callback that a game implements and passes to EventDispatcher.addEventHandler to receive each
 * dispatched message.
 */
package com.pridalio.android.gamebase.event;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;

public interface GamebaseEventHandler {
    void onEventHandler(@NonNull GamebaseEventMessage message);
}
