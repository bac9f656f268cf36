/*
 * Runs Gamebase initialization against the local game server under Robolectric and checks what it
 * yields: the launching status, the core components it builds and the store code it passes to the
 * ToastIap manager. Each test gets a fresh GamebaseActivity from setUp and drives the asynchronous
 * API through TestSupport.Result, whose await blocks until the callback has filled data or
 * exception. The last test talks to GamebaseWebSocket directly to see how a silent server and an
 * unreachable URL come back as error codes.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyvevia.google.GamebaseActivity;
import com.google.gson.JsonObject;
import com.pridalio.android.TestSupport;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.socket.SocketRequest;
import com.pridalio.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchingTest {
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSupport.servers().getGameServer();
        activity = Robolectric.buildActivity(GamebaseActivity.class).setup().get();
    }

    /**
     * Keeps every configuration value fixed except the store code and blocks until the callback
     * arrives; callers read either data or exception from the returned result.
     */
    private TestSupport.Result<LaunchingInfo> initialize(String storeCode) {
        TestSupport.Result<LaunchingInfo> result = new TestSupport.Result<>();
        Gamebase.initialize(activity, new GamebaseConfiguration("cyvevia-game", "GamebaseAppKey01", "1.0.0", storeCode), result);
        return result.await();
    }

    @Test
    public void initializeGivesTheLaunchingInfoAndCreatesTheComponents() {
        LaunchingStatus status = initialize("GG").data.getStatus();
        assertEquals(200, status.getCode());
        assertEquals("The service is running normally.", status.getMessage());
        GamebaseCore core = GamebaseCore.getInstance();
        assertEquals("1.0", core.getInternalReport().version());
        assertNotNull(core.getAnalytics());
        assertEquals("GG", core.getToastIapManager().getStoreCode());

        // The next requestLaunchingStatus answer follows the code in the server's console JSON, so
        // setting it to 503 changes the reply. It is set back to 200 before the assertion, so a
        // failing check cannot leave the console altered for later tests.
        JsonObject console = server.getConsole().getAsJsonObject("launching").getAsJsonObject("status");
        console.addProperty("code", 503);
        TestSupport.Result<LaunchingStatus> result = new TestSupport.Result<>();
        Gamebase.requestLaunchingStatus(result);
        result.await();
        console.addProperty("code", 200);
        assertEquals(503, result.data.getCode());
    }

    @Test
    public void aSecondInitializeWithAnotherStoreCodeReachesToastIap() {
        initialize("GG");
        // Initializing again in the same process must replace the store code the existing ToastIap
        // manager holds, not keep "GG".
        initialize("ONESTORE");
        assertEquals("ONESTORE", GamebaseCore.getInstance().getToastIapManager().getStoreCode());
    }

    @Test
    public void noAnswerOrNoServerComesBackAsAnException() {
        GamebaseWebSocket.getInstance().connect(server.getUrl());
        // While the server is silent the request gets no reply, and the callback must receive
        // SOCKET_RESPONSE_TIMEOUT. Silence is switched off before the assertion so the server
        // answers again afterwards.
        server.setSilent(true);
        GamebaseException[] timeout = new GamebaseException[1];
        // The empty braces make an anonymous subclass of SocketRequest. The one-element array lets
        // the lambda store the error, since a lambda cannot assign a local variable.
        GamebaseWebSocket.getInstance().request(new SocketRequest("launching", "getLaunching", null, null, null, 1) {
        }, (socket, response, error) -> timeout[0] = error);
        TestSupport.await(() -> timeout[0] != null);
        server.setSilent(false);
        assertEquals(GamebaseError.SOCKET_RESPONSE_TIMEOUT, timeout[0].getCode());

        // Points the server URL meta-data at port 1 on loopback, where nothing is listening, so
        // initialize cannot connect and answers SOCKET_ERROR with no launching info.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString(GamebaseCore.SERVER_URL_KEY, "ws://127.0.0.1:1");
        TestSupport.Result<LaunchingInfo> result = initialize("GG");
        assertNull(result.data);
        assertEquals(GamebaseError.SOCKET_ERROR, result.exception.getCode());
    }
}
