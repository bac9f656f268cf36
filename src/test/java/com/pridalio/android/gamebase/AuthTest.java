/*
 * Robolectric tests of login, logout, withdrawal and temporary withdrawal against the game server
 * from TestSupport. Before each test the activity is built and Gamebase is initialized. A facebook
 * login is simulated in three steps: log LoginManager out, call Gamebase.login, then answer the
 * login activity it started through receiveResult with a chosen result code and extras. tokenLogin
 * and withdraw skip the Gamebase facade and call AuthLogin and AuthWithdraw directly over the
 * shared GamebaseWebSocket, so the server's answer to any given token can be checked. Outcomes are
 * checked both in the callbacks and in the state the server records.
 */
package com.pridalio.android.gamebase;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.facebook.login.LoginManager.EXTRA_ACCESS_TOKEN;
import static com.facebook.login.LoginManager.EXTRA_ERROR;
import static com.facebook.login.LoginManager.EXTRA_USER_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvevia.google.GamebaseActivity;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridalio.android.LocalBroadcastManager;
import com.pridalio.android.TestSupport;
import com.pridalio.android.TestSupport.Result;
import com.pridalio.android.ToastSdk;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.auth.login.AuthLogin;
import com.pridalio.android.gamebase.auth.login.LoginApi;
import com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw;
import com.pridalio.android.gamebase.auth.withdrawal.TemporaryWithdrawalApi;
import com.pridalio.android.gamebase.auth.withdrawal.WithdrawApi;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.socket.SocketResponse;
import com.pridalio.standin.GameServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private static final String APP_ID = "cyvevia-game";
    private static final String APP_KEY = "GamebaseAppKey01";
    private GameServer server;
    private GamebaseActivity activity;

    @Before
    public void setUp() {
        // servers() writes the server URLs into the current application's meta-data on every call.
        // Calling it here, before the activity is built, puts those URLs in place for this test.
        server = TestSupport.servers().getGameServer();
        activity = Robolectric.buildActivity(GamebaseActivity.class).setup().get();
        // Every test starts from an initialized SDK. A failed initialize fails the test here,
        // before its body runs.
        initialize();
    }

    private void initialize() {
        Result<LaunchingInfo> result = new Result<>();
        Gamebase.initialize(activity, new GamebaseConfiguration(APP_ID, APP_KEY, "1.0.0", "GG"), result);
        assertNull(result.await().exception);
    }

    /** A Facebook login whose login screen answers as given. */
    private Result<AuthToken> login(int resultCode, Intent data) {
        // Logging out first clears any current facebook access token. Gamebase.login then has
        // nothing to reuse and must start the login activity that is answered below.
        LoginManager.getInstance().logOut();
        Result<AuthToken> result = new Result<>();
        Gamebase.login(activity, "facebook", result);
        // getNextStartedActivity() returns the intent that Gamebase.login started. Passing it to
        // receiveResult delivers resultCode and data as that screen's answer, which is what
        // completes the pending login.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
        return result.await();
    }

    /**
     * A successful login whose access token is "fb-" followed by the name. For "alice" the token
     * is "fb-alice", the token the first test looks up at the server.
     */
    private AuthToken login(String facebookUser) {
        return login(RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, "fb-" + facebookUser)
                .putExtra(EXTRA_USER_ID, facebookUser)).data;
    }

    /** The user id, or the error code and the repeatable and waitingTerms flags. */
    private String tokenLogin(String accessToken) {
        // A one-slot array lets the anonymous callback store its answer. The slot stays null until
        // an answer arrives, and that null is what the wait below polls on.
        String[] answer = new String[1];
        new AuthLogin(GamebaseWebSocket.getInstance(), APP_ID, APP_KEY).requestTokenLogin("facebook", accessToken, null,
                new LoginApi.TokenCallback() {
                    @Override
                    public void onSuccess(AuthToken token) {
                        answer[0] = token.getUserId();
                    }
                    @Override
                    public void onError(AuthToken token, GamebaseException e, boolean repeatable, boolean waitingTerms) {
                        // The error is flattened to its code followed by the two flags. For
                        // example, a failure that is neither repeatable nor waiting on terms ends
                        // in " false false".
                        answer[0] = e.getCode() + " " + repeatable + " " + waitingTerms;
                    }
                });
        TestSupport.await(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Implements both withdrawal callback interfaces and funnels every outcome into one Result. A
     * plain success stores null data, an info success stores the info, and an error stores only
     * the exception, so await() returns on whichever arrives first.
     */
    private static final class Answer implements WithdrawApi.WithdrawCallback, TemporaryWithdrawalApi.TemporaryCallback {
        final Result<TemporaryWithdrawalInfo> result = new Result<>();

        public void onSuccess() {
            result.onCallback(null, null);
        }

        public void onSuccess(TemporaryWithdrawalInfo info) {
            result.onCallback(info, null);
        }

        public void onError(GamebaseException e) {
            result.onCallback(null, e);
        }
    }

    /**
     * Calls the withdraw API directly with any user id and token, bypassing Gamebase's logged-in
     * state. Returns the exception, or null on success.
     */
    private GamebaseException withdraw(String userId, String accessToken) {
        Answer answer = new Answer();
        new AuthWithdraw(GamebaseWebSocket.getInstance(), APP_ID, APP_KEY).requestWithdraw(userId, accessToken, answer);
        return answer.result.await().exception;
    }

    @Test
    public void facebookLoginKeepsTheUserAndRefreshesACurrentToken() {
        // A one-element array so the broadcast receiver can set the flag from inside its
        // onReceive.
        boolean[] userIdChanged = new boolean[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                userIdChanged[0] = true;
            }
        }, new IntentFilter(ToastSdk.ACTION_USER_ID_CHANGED));
        // The user id must be the one the server assigned to the token "fb-alice". It must also be
        // stored, encrypted, as the last logged-in user, with "facebook" as the last provider.
        AuthToken token = login("alice");
        assertEquals(server.userIdOf("facebook", "fb-alice"), token.getUserId());
        assertEquals(token.getUserId(), Gamebase.getUserID());
        assertEquals(token.getUserId(), PreferencesUtil.getEncryptedString("auth_last_logged_in_user_id", null));
        assertEquals("facebook", PreferencesUtil.getEncryptedString("auth_last_logged_in_idp", null));
        // The user-id-changed broadcast is polled for rather than checked right after the login
        // callback.
        TestSupport.await(() -> userIdChanged[0]);

        Result<AuthToken> again = new Result<>();
        // Logging in again with the provider name in different letter case returns the same user.
        // The null next-started-activity check shows that no second login screen was opened.
        Gamebase.login(activity, "FaceBook", again);
        assertEquals(token.getUserId(), again.await().data.getUserId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCanceledOrFailedFacebookLoginReachesTheCallback() {
        // A cancel with no data maps to AUTH_USER_CANCELED. A cancel whose intent carries
        // EXTRA_ERROR maps to AUTH_EXTERNAL_LIBRARY_ERROR instead, so the error extra decides the
        // code over the result code.
        assertEquals(GamebaseError.AUTH_USER_CANCELED, login(RESULT_CANCELED, null).exception.getCode());
        assertEquals(GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR,
                login(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, "denied")).exception.getCode());
    }

    @Test
    public void tokenLoginWithTheLastLoginAndItsFailure() {
        AuthToken first = login("bob");
        Result<AuthToken> result = new Result<>();
        // Logging in with the stored last provider must keep the user id but return a different
        // access token.
        Gamebase.loginForLastLoggedInProvider(activity, result);
        AuthToken token = result.await().data;
        assertEquals(first.getUserId(), token.getUserId());
        assertNotEquals(first.getAccessToken(), token.getAccessToken());
        // No log line may contain either access token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item ->
                item.msg.contains(first.getAccessToken()) || item.msg.contains(token.getAccessToken())));

        // A token the server never issued fails as AUTH_TOKEN_LOGIN_FAILED with both flags false.
        assertEquals(GamebaseError.AUTH_TOKEN_LOGIN_FAILED + " false false", tokenLogin("unknown"));
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndAtFacebook() {
        AuthToken token = login("carol");
        Result<Void> result = new Result<>();
        Gamebase.logout(activity, result);
        assertNull(result.await().exception);
        assertNull(Gamebase.getUserID());
        assertNull(AccessToken.getCurrentAccessToken());
        // After logout, the old access token no longer logs in, which shows that logout also ended
        // the session at the server.
        assertEquals(GamebaseError.AUTH_TOKEN_LOGIN_FAILED + " false false", tokenLogin(token.getAccessToken()));
    }

    @Test
    public void withdrawRemovesTheUserAndAnAlreadyWithdrawnUserCountsAsDone() {
        AuthToken token = login("dave");
        Result<Void> result = new Result<>();
        Gamebase.withdraw(activity, result);
        assertNull(result.await().exception);
        // Withdrawal marks the user withdrawn at the server and clears both the Gamebase user id
        // and the facebook access token.
        assertTrue(server.isWithdrawn(token.getUserId()));
        assertNull(Gamebase.getUserID());
        assertNull(AccessToken.getCurrentAccessToken());

        // Withdrawing a user who is already withdrawn still reports success.
        assertNull(withdraw(token.getUserId(), token.getAccessToken()));
        // A live user with an unknown token fails as AUTH_WITHDRAW_FAILED. The server's
        // INVALID_TOKEN code sits two causes down the exception chain.
        GamebaseException e = withdraw(login("erin").getUserId(), "unknown");
        assertEquals(GamebaseError.AUTH_WITHDRAW_FAILED, e.getCode());
        assertEquals(GameServer.INVALID_TOKEN, ((GamebaseException) e.getCause().getCause()).getCode());
    }

    @Test
    public void temporaryWithdrawalIsCarriedByALoginUntilCanceled() {
        String userId = login("frank").getUserId();
        Result<TemporaryWithdrawalInfo> info = new Result<>();
        Gamebase.requestTemporaryWithdrawal(info);
        // The grace-period date returned here must reappear in the token of a later login until
        // cancelTemporaryWithdrawal clears the temporary withdrawal at the server.
        long gracePeriodDate = info.await().data.getGracePeriodDate();
        assertTrue(server.isTemporarilyWithdrawn(userId));

        Result<AuthToken> result = new Result<>();
        Gamebase.loginForLastLoggedInProvider(activity, result);
        assertEquals(gracePeriodDate, result.await().data.getTemporaryWithdrawalInfo().getGracePeriodDate());

        Result<Void> cancel = new Result<>();
        Gamebase.cancelTemporaryWithdrawal(cancel);
        assertNull(cancel.await().exception);
        assertFalse(server.isTemporarilyWithdrawn(userId));
    }

    @Test
    public void aTemporaryWithdrawalSuccessWithoutInfoIsAnError() {
        // A minimal WebSocket server on port 0, so the system picks a free port. It answers every
        // message with a success header that echoes the transaction id but carries no body.
        WebSocketServer bare = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                // The transaction id is copied from the incoming request so that the answer
                // carries the same id as the request it replies to.
                conn.send("{\"header\":{\"transactionId\":\"" + new SocketResponse(message).getTransactionId()
                        + "\",\"isSuccessful\":true}}");
            }

            public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { }
        };
        bare.start();
        // start() binds on another thread, so the port is polled until it is positive before the
        // client connects.
        TestSupport.await(() -> bare.getPort() > 0);
        // Points the shared socket at the bare server, so this test's withdrawal request goes
        // there instead of to the game server.
        GamebaseWebSocket.getInstance().connect("ws://127.0.0.1:" + bare.getPort());
        Answer answer = new Answer();
        new AuthWithdraw(GamebaseWebSocket.getInstance(), APP_ID, APP_KEY).requestTemporaryWithdrawal("GB1", "token", answer);
        // A success answer that carries no withdrawal info must fail as AUTH_UNKNOWN_ERROR.
        assertEquals(GamebaseError.AUTH_UNKNOWN_ERROR, answer.result.await().exception.getCode());
    }

    @Test
    public void aLoginAfterTheProvidersInitializeFailedGetsItsError() {
        // Removing facebook from the server's console idP section means the next initialize runs
        // without that provider configured. The entry is put back right after initialize, yet the
        // later login still fails with INVALID_PARAMETER and opens no login screen.
        JsonObject idP = server.getConsole().getAsJsonObject("idP");
        JsonElement facebook = idP.remove("facebook");
        initialize();
        idP.add("facebook", facebook);
        Result<AuthToken> result = new Result<>();
        Gamebase.login(activity, "facebook", result);
        assertEquals(GamebaseError.INVALID_PARAMETER, result.await().exception.getCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
