/*
 * Robolectric tests of GamebaseAnalytics against the game server. Game user data and level-up data
 * must merge into the user's metadata at the server and reach registered listeners. A different
 * user's login must clear earlier data, and nothing may be sent before initialize and login.
 * Purchase completion is sent only for a paid purchase that has a store code and a receipt, and
 * only failed answers are logged as failures. Each login uses a fresh random facebook token, so
 * every test works with a new server user. awaitAnswers uses a launching-status request as a fence
 * on the ordered socket.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyvevia.google.GamebaseActivity;
import com.facebook.login.LoginManager;
import com.pridalio.android.TestSupport;
import com.pridalio.android.TestSupport.Result;
import com.pridalio.android.gamebase.analytics.callback.LevelUpCallback;
import com.pridalio.android.gamebase.analytics.callback.StringCallback;
import com.pridalio.android.gamebase.analytics.callback.UserDataCallback;
import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GamebaseAnalyticsTest {
    private static final GamebaseConfiguration CONFIGURATION =
            new GamebaseConfiguration("cyvevia-game", "GamebaseAppKey01", "1.0.0", "GG");
    /**
     * Fields are initialized for each test instance. servers() runs before the activity is built,
     * so the meta-data URLs are already in place.
     */
    private final GameServer server = TestSupport.servers().getGameServer();
    private final Activity activity = Robolectric.buildActivity(GamebaseActivity.class).setup().get();

    @Test
    public void userDataMergesAndLevelUpReachServerAndListeners() {
        String userId = login();
        List<String> heard = new CopyOnWriteArrayList<>();
        // The casts pick which listener interface each lambda implements. Each listener records
        // its level, its fields and its error as one line.
        analytics().addListener((UserDataCallback) (level, data, e) ->
                heard.add(level + " " + data.getChannelId() + " " + data.getCharacterId() + " " + e));
        analytics().addListener((LevelUpCallback) (level, data, e) -> heard.add(level + " " + data.getLevelUpTime() + " " + e));
        GameUserData first = new GameUserData(3);
        first.setChannelId("ch1");
        Gamebase.Analytics.setGameUserData(first);
        // Listener calls arrive asynchronously, so the count is polled before the next update is
        // sent.
        TestSupport.await(() -> heard.size() == 1);
        GameUserData second = new GameUserData(4);
        second.setCharacterId("hero");
        Gamebase.Analytics.setGameUserData(second);
        TestSupport.await(() -> heard.size() == 2);
        Gamebase.Analytics.setLevelUpData(new LevelUpData(5, 1234L));
        TestSupport.await(() -> heard.size() == 3);
        // The second update set only level 4 and characterId, yet its callback still shows ch1, so
        // updates merge rather than replace. The server metadata likewise holds all four keys,
        // with userLevel 5 coming from the level-up.
        assertEquals(List.of("3 ch1 null null", "4 ch1 hero null", "5 1234 null"), heard);
        assertEquals(Map.of("userLevel", 5L, "channelId", "ch1", "characterId", "hero", "levelUpTime", 1234L),
                server.userMeta(userId));
    }

    @Test
    public void anotherUserClearsTheDataAndALevelUpStartsItAfresh() {
        String first = login();
        GameUserData data = new GameUserData(9);
        data.setChannelId("old");
        Gamebase.Analytics.setGameUserData(data);
        TestSupport.await(() -> server.userMeta(first).containsKey("channelId"));
        List<String> messages = new CopyOnWriteArrayList<>();
        // The StringCallback receives the user-change message, formatted as the new user id, " !=
        // ", and the old user id.
        analytics().addListener((StringCallback) messages::add);
        String second = login();
        assertEquals(List.of(second + " != " + first), messages);
        Gamebase.Analytics.setLevelUpData(new LevelUpData(2, 77L));
        TestSupport.await(() -> !server.userMeta(second).isEmpty());
        // Only the level-up fields exist for the second user, so channelId "old" from the first
        // user did not carry over.
        assertEquals(Map.of("userLevel", 2L, "levelUpTime", 77L), server.userMeta(second));
    }

    @Test
    public void beforeInitializeOrLoginNothingIsSent() {
        analytics();
        // A separate GamebaseAnalytics on the shared socket, not the instance the SDK holds, so
        // its state starts out before initialize.
        GamebaseAnalytics analytics = new GamebaseAnalytics(GamebaseWebSocket.getInstance());
        analytics.updateGameUserData(new GameUserData(1));
        analytics.initialize(CONFIGURATION);
        analytics.updateLevelUpData(new LevelUpData(1, 1L));
        analytics.onPurchaseReceipt("GG", receipt("early"));
        awaitAnswers();
        // Among the JSON log lines, the update made before initialize logs code 1. The level-up
        // and receipt made after initialize, with no login, each log code 2.
        assertEquals(List.of("1", "2", "2"), ShadowLog.getLogsForTag("GamebaseAnalytics").stream()
                .filter(item -> item.msg.startsWith("{"))
                .map(item -> item.msg.replaceAll(".*\"code\":(\\d+).*", "$1")).collect(Collectors.toList()));
        // No setUserMeta or completePurchase request may appear in the socket's request log.
        assertTrue(ShadowLog.getLogsForTag("GamebaseWebSocket").stream()
                .noneMatch(item -> item.msg.matches("request\\((setUserMeta|completePurchase).*")));
    }

    @Test
    public void completionIsSentOnlyForAPaidPurchaseWithStoreCodeAndReceipt() {
        String userId = login();
        GamebaseAnalytics analytics = analytics();
        // Of the four purchases, only t4 is sent: t1 carries an error, t2 has no receipt, and t3
        // has no store code. onPurchaseReceipt sends its receipt as well, so two completions are
        // expected, in call order.
        analytics.onPurchase("gem", "GG", 1L, "t1", receipt("failed"), new GamebaseException("store", 9, "no", null));
        analytics.onPurchase("gem", "GG", 1L, "t2", null, null);
        analytics.onPurchase("gem", null, 1L, "t3", receipt("no-store"), null);
        analytics.onPurchase("gem", "GG", 1L, "t4", receipt("paid"), null);
        analytics.onPurchaseReceipt("GG", receipt("not-consumed"));
        TestSupport.await(() -> server.completedPurchases(userId).size() == 2);
        assertEquals(List.of("paid", "not-consumed"), server.completedPurchases(userId));
    }

    @Test
    public void onlyAnAnswerThatFailedIsLoggedAsAFailure() {
        login();
        Gamebase.Analytics.setLevelUpData(new LevelUpData(3, 1L));
        analytics().onPurchaseReceipt("GG", receipt("paid"));
        awaitAnswers();
        // Answers that succeed log no "is failed." line.
        assertEquals(List.of(), failures());

        // The server knows no such user, so both requests fail.
        analytics().onAuthToken(ValueObject.fromJson("{\"userId\":\"nobody\",\"accessToken\":\"none\"}", AuthToken.class), null);
        Gamebase.Analytics.setLevelUpData(new LevelUpData(4, 2L));
        analytics().onPurchaseReceipt("GG", receipt("unknown"));
        awaitAnswers();
        assertEquals(List.of("RequestCompleteSetLevelUpData is failed.", "RequestCompleteSendPurchaseComplete is failed."), failures());
    }

    /** The socket sends and answers in order: once this answer is in, every earlier request was sent and answered. */
    private static void awaitAnswers() {
        Result<LaunchingStatus> fence = new Result<>();
        Gamebase.requestLaunchingStatus(fence);
        fence.await();
    }

    private static List<String> failures() {
        return ShadowLog.getLogsForTag("GamebaseAnalytics").stream()
                .map(item -> item.msg).filter(msg -> msg.endsWith("is failed.")).collect(Collectors.toList());
    }

    @Test
    public void aSecondInitializeKeepsTheLoggedInUser() {
        String userId = login();
        Result<LaunchingInfo> init = new Result<>();
        // A second initialize after login must keep the logged-in user, which the test shows by
        // level 7 landing in that user's server metadata.
        Gamebase.initialize(activity, CONFIGURATION, init);
        assertNull(init.await().exception);
        Gamebase.Analytics.setGameUserData(new GameUserData(7));
        TestSupport.await(() -> Long.valueOf(7).equals(server.userMeta(userId).get("userLevel")));
    }

    /**
     * A receipt identified by paymentSeq, with its other fields fixed, so each test can tell its
     * receipts apart by that value.
     */
    private static PurchasableReceipt receipt(String paymentSeq) {
        return new PurchasableReceipt(paymentSeq, null, 1L, "gem");
    }

    /** Initializes Gamebase once for the class. */
    private GamebaseAnalytics analytics() {
        // getAnalytics() is null until an initialize has run, so initialize is called only when it
        // is needed.
        if (GamebaseCore.getInstance().getAnalytics() == null) {
            Result<LaunchingInfo> init = new Result<>();
            Gamebase.initialize(activity, CONFIGURATION, init);
            assertNull(init.await().exception);
        }
        return GamebaseCore.getInstance().getAnalytics();
    }

    /** Logs in a new Gamebase user through a new Facebook token; returns its user id. */
    private String login() {
        analytics();
        LoginManager.getInstance().logOut();
        Result<AuthToken> result = new Result<>();
        Gamebase.login(activity, "facebook", result);
        // A random UUID serves as both the access token and the facebook user id, so each call
        // creates a new server user and tests never share metadata.
        String token = UUID.randomUUID().toString();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token).putExtra(LoginManager.EXTRA_USER_ID, token));
        assertNull(result.await().exception);
        return result.data.getUserId();
    }
}
