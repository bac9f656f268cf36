// Stands in for every server the app talks to: the game's server (GameServer), the push server
// (PushServer) and the log collector (LogCollector), all on 127.0.0.1. Tests start them through
// this class; main() runs them on their own for a manual look.
package com.pridalio.standin;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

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

    public void stop() {
        logCollector.stop();
        pushServer.stop();
        gameServer.stop();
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

    /** Runs the three servers, prints their URLs and serves until the process is interrupted. */
    public static void main(String[] args) throws InterruptedException {
        StandInServers servers = new StandInServers().start();
        Runtime.getRuntime().addShutdownHook(new Thread(servers::stop));
        System.out.println("game server:   " + servers.getGameServer().getUrl());
        System.out.println("push server:   " + servers.getPushServer().getUrl());
        System.out.println("log collector: " + servers.getLogCollector().getUrl());
        new CountDownLatch(1).await();
    }
}
