package com.pridalio.android.gamebase.base.socket;

/**
 * A connection to the game's server; it is handed back with every response so a callback can tell
 * which socket answered.
 */
public abstract class GamebaseSocket {
}
