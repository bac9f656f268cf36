package com.pridalio.android.gamebase.event.data;

import androidx.annotation.NonNull;

/**
 * An event for the game: its category (e.g. "purchaseUpdated") and its data as JSON text.
 */
public class GamebaseEventMessage {
    @NonNull
    public final String category;
    @NonNull
    public final String data;

    public GamebaseEventMessage(@NonNull String category, @NonNull String data) {
        this.category = category;
        this.data = data;
    }
}
