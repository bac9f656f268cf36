package com.pridalio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.standin.StandInServers;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in servers once per test JVM, points the app at them, and waits for callbacks
 * by idling the main looper.
 */
public final class TestSupport {
    private static StandInServers servers;

    private TestSupport() {
    }

    /**
     * The servers, with the app's meta-data settings pointing at them.
     */
    public static synchronized StandInServers servers() {
        if (servers == null) {
            servers = new StandInServers().start();
        }
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("com.pridalio.gamebase.server_url", servers.getGameServer().getUrl());
        metaData.putString("com.pridalio.push.server_url", servers.getPushServer().getUrl());
        metaData.putString("com.pridalio.logger.collector_url", servers.getLogCollector().getUrl());
        return servers;
    }

    /**
     * Idles the main looper until the condition holds; fails after 20 seconds.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /**
     * A callback that keeps its result; await() waits for it.
     */
    public static final class Result<T> implements GamebaseDataCallback<T> {
        public volatile T data;
        public volatile GamebaseException exception;
        private volatile boolean done;

        @Override
        public void onCallback(T data, GamebaseException exception) {
            this.data = data;
            this.exception = exception;
            this.done = true;
        }

        public Result<T> await() {
            TestSupport.await(() -> done);
            return this;
        }
    }
}
