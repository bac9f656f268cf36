/*
 * Robolectric smoke test of app start-up. It checks that the application built from the manifest
 * has already set up the logger, UniSDK and AppsFlyer. It checks that a logged line reaches the
 * log collector, and that a GamebaseActivity can be built and used to initialize Gamebase with a
 * 200 status from the game server. Every wait goes through TestSupport.await, which idles the main
 * looper until a condition holds, so queued callbacks get a chance to run.
 */
package com.cyvevia.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.morefun.unisdk.UniSDK;
import com.pridalio.android.TestSupport;
import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.logger.ToastLogger;
import com.pridalio.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app starts as the manifest starts it; README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOpensItsActivityAndInitializesGamebase() {
        // This call comes first because it starts the servers once per JVM and writes their URLs
        // into the application's meta-data. Every later step in the test talks to these servers.
        StandInServers servers = TestSupport.servers();
        System.out.println("Stand-in servers: game " + servers.getGameServer().getUrl() + ", push "
                + servers.getPushServer().getUrl() + ", logs " + servers.getLogCollector().getUrl());

        // Robolectric has already created the manifest's application and run its onCreate. The
        // checks that follow observe the side effects of that start-up.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GamebaseApplication);
        assertEquals("LoggerAppKey01", ToastLogger.getInstance().getAppKey());
        assertTrue(UniSDK.getInstance().getEvents().contains("onApplicationCreate"));
        assertTrue(AppsFlyerLib.getInstance().isTracking());
        // This log line can appear after start-up has returned, so hasLog is polled for it instead
        // of being checked once.
        TestSupport.await(() -> hasLog("LOG_TAG", "attribute: af_status = Organic"));

        ToastLogger.getInstance().log(LogLevel.INFO, "app started", null);
        // Sending to the collector happens asynchronously. The "Log sent: " line marks that the
        // request went out, and only after it does the test read the first stored log.
        TestSupport.await(() -> hasLog("GamebaseManager", "Log sent: "));
        assertEquals("app started", servers.getLogCollector().getLogs().get(0).get("body"));

        // setup() drives the activity through create, start and resume, so Gamebase.initialize
        // receives a live activity.
        GamebaseActivity activity = Robolectric.buildActivity(GamebaseActivity.class).setup().get();
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName()
                + " and opened " + activity.getClass().getName());

        // Result keeps the callback's data and exception. Its await() idles the main looper until
        // onCallback has run and fails the test after 20 seconds.
        TestSupport.Result<LaunchingInfo> result = new TestSupport.Result<>();
        Gamebase.initialize(activity, new GamebaseConfiguration("cyvevia-game", "GamebaseAppKey01", "1.0.0", "GG"), result);
        result.await();
        assertNull(result.exception);
        assertEquals(200, result.data.getStatus().getCode());
        System.out.println("Gamebase initialized: " + result.data.getStatus());
    }

    /**
     * True when any log entry under the tag starts with the prefix. Because the log is read afresh
     * on each call, this works as a polling condition for TestSupport.await.
     */
    private static boolean hasLog(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(prefix));
    }
}
