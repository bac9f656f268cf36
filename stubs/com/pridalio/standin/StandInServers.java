/*
 * Stands in for every server the app talks to: the game's server (GameServer), the push server
 * (PushServer) and the log collector (LogCollector), all on 127.0.0.1. Tests start them through
 * this class.
 */
package com.pridalio.standin;

import java.io.IOException;

public final class StandInServers {
    private final GameServer gameServer = new GameServer();
    private final PushServer pushServer = new PushServer();
    private final LogCollector logCollector = new LogCollector();

    /** Starts all three servers and returns once each listens. */
    public StandInServers start() {
        try {
            gameServer.start();
            pushServer.start();
            logCollector.start();
        } catch (IOException e) {
            throw new IllegalStateException("A stand-in server failed to start", e);
        }
        return this;
    }

    public GameServer getGameServer() {
        return gameServer;
    }

    public PushServer getPushServer() {
        return pushServer;
    }

    public LogCollector getLogCollector() {
        return logCollector;
    }
}
