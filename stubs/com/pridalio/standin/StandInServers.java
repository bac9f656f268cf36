// Stands in for every server the app talks to: the game's server (GameServer), the push server
// (PushServer) and the log collector (LogCollector), all on 127.0.0.1. Tests start them through
// this class; main() runs them on their own for a manual look.
package com.pridalio.standin;

import java.util.concurrent.CountDownLatch;

/**
 * Starts and stops the three stand-in servers together.
 */
public final class StandInServers {
    private final GameServer gameServer = new GameServer();
    private final PushServer pushServer = new PushServer();
    private final LogCollector logCollector = new LogCollector();

    /**
     * Starts all three servers and returns once each listens. If one fails, those already started
     * are stopped again and the failure is thrown.
     */
    public StandInServers start() {
        try {
            gameServer.start();
            pushServer.start();
            logCollector.start();
        } catch (RuntimeException e) {
            stop();
            throw e;
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("A stand-in server failed to start", e);
        }
        return this;
    }

    /** Stops all three; a server that never started or already stopped is skipped quietly. */
    public void stop() {
        try {
            logCollector.stop();
        } catch (Exception ignored) {
            // not running
        }
        try {
            pushServer.stop();
        } catch (Exception ignored) {
            // not running
        }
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

    /** Value for the setting com.pridalio.gamebase.server_url. */
    public String getGameServerUrl() {
        return gameServer.getUrl();
    }

    /** Value for the setting com.pridalio.push.server_url. */
    public String getPushServerUrl() {
        return pushServer.getUrl();
    }

    /** Value for the setting com.pridalio.logger.collector_url. */
    public String getLogCollectorUrl() {
        return logCollector.getUrl();
    }

    /** Runs the three servers, prints their URLs and serves until the process is interrupted. */
    public static void main(String[] args) throws InterruptedException {
        StandInServers servers = new StandInServers().start();
        Runtime.getRuntime().addShutdownHook(new Thread(servers::stop));
        System.out.println("game server:   " + servers.getGameServerUrl());
        System.out.println("push server:   " + servers.getPushServerUrl());
        System.out.println("log collector: " + servers.getLogCollectorUrl());
        new CountDownLatch(1).await();
    }
}
