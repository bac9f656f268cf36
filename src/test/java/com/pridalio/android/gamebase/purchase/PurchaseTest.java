/*
 * Exercises Gamebase purchases end to end under Robolectric: item lists from the console, paid and
 * unpaid purchases, one purchase at a time, logout, store-reported promotion purchases and the
 * store-service installer. Most tests start from loggedIn, which resets StoreIapModule,
 * initializes Gamebase with the GG store and completes a Facebook login by answering the login
 * screen's activity result by hand. A purchase is paid only after StoreIapModule.payNextPurchase
 * has been called, and completed purchases are looked up on the game server by user id. Two tests
 * call ToastGbIap and ToastGbAppInstaller directly to check their threading and their dialogs.
 */
package com.pridalio.android.gamebase.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyvevia.google.GamebaseActivity;
import com.facebook.login.LoginManager;
import com.pridalio.android.TestSupport;
import com.pridalio.android.TestSupport.Result;
import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.purchase.toastiap.ToastIapPurchasable;
import com.pridalio.android.toastgb.iap.ToastGbAppInstallResult;
import com.pridalio.android.toastgb.iap.ToastGbAppInstaller;
import com.pridalio.android.toastgb.iap.ToastGbIap;
import com.pridalio.android.toastgb.iap.ToastGbIapConfiguration;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchase;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchaseFlowParams;
import com.pridalio.android.toastgb.iap.ToastGbIapResult;
import com.pridalio.android.toastgb.iap.ToastGbInProgressException;
import com.pridalio.android.toastgb.iap.store.gg.StoreIapModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** Initializes Gamebase and logs in a new Facebook user through the login screen. */
    private static Activity loggedIn() {
        // StoreIapModule is driven through static calls, so it is reset before each login to start
        // the store from a known state.
        StoreIapModule.reset();
        // The return value is discarded; the call is made only for its effect before initialize
        // connects.
        TestSupport.servers();
        Activity activity = Robolectric.buildActivity(GamebaseActivity.class).setup().get();
        Result<LaunchingInfo> init = new Result<>();
        Gamebase.initialize(activity, new GamebaseConfiguration("cyvevia-game", "GamebaseAppKey01", "1.0.0", "GG"), init);
        assertNull(init.await().exception);
        // LoginManager.logOut clears the current access token, so the login below has to go
        // through the login screen.
        LoginManager.getInstance().logOut();
        Result<AuthToken> login = new Result<>();
        Gamebase.login(activity, "facebook", login);
        // The login screen is started asynchronously, so the test waits until an activity has been
        // started for a result before it takes that activity.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A random user id gives each test a new account, so the completed purchases looked up by
        // user id belong to this test alone.
        String user = UUID.randomUUID().toString();
        // Answering the screen with RESULT_OK, an access token and a user id plays the part of a
        // successful Facebook login.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-" + user).putExtra(LoginManager.EXTRA_USER_ID, user));
        assertNull(login.await().exception);
        return activity;
    }

    @Test
    public void itemsComeFromTheConsole() {
        Activity activity = loggedIn();
        Result<List<PurchasableItem>> items = new Result<>();
        Gamebase.Purchase.requestItemListPurchasable(activity, items);
        assertEquals("gem_500", items.await().data.get(1).getProductId());
        assertEquals(3, items.data.size());
    }

    @Test
    public void onlyAPaidPurchaseIsCompleted() {
        Activity activity = loggedIn();
        Result<PurchasableReceipt> unpaid = new Result<>();
        // No payNextPurchase call came first, so this purchase is not paid and ends with an
        // exception and no receipt.
        Gamebase.Purchase.requestPurchase(activity, "gem_100", unpaid);
        assertNull(unpaid.await().data);
        assertNotNull(unpaid.exception);

        // Marks the next purchase as paid; the gem_500 request below is the one that uses it.
        StoreIapModule.payNextPurchase();
        Result<PurchasableReceipt> paid = new Result<>();
        Gamebase.Purchase.requestPurchase(activity, "gem_500", paid);
        assertNull(paid.await().exception);
        assertEquals("gem_500", paid.data.getProductId());
        String userId = Gamebase.getUserID();
        // Completion reaches the game server after the receipt callback, so the test waits for it.
        // The list must then hold exactly this purchase's payment sequence.
        TestSupport.await(() -> !TestSupport.servers().getGameServer().completedPurchases(userId).isEmpty());
        assertEquals(Arrays.asList(paid.data.getPaymentSeq()),
                TestSupport.servers().getGameServer().completedPurchases(userId));
    }

    @Test
    public void aPurchaseInFlightRefusesAnother() throws InterruptedException {
        Activity activity = loggedIn();
        Result<List<PurchasableItem>> items = new Result<>();
        Gamebase.Purchase.requestItemListPurchasable(activity, items);
        assertNull(items.await().exception);
        // The main looper is not run, so the first purchase stays in flight.
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // Both requests are sent back to back on the test thread, so the second one finds the
        // first still in flight and is refused.
        for (int i = 0; i < 2; i++) {
            Gamebase.Purchase.requestPurchase(activity, "gem_100", (receipt, e) -> answers.add(e));
        }
        // The refusal is the first answer to arrive, and its cause must be
        // ToastGbInProgressException. Polling waits at most 20 seconds, and the cast assumes the
        // answer is a GamebaseException.
        GamebaseException refused = (GamebaseException) answers.poll(20, TimeUnit.SECONDS);
        assertTrue(refused.getCause() instanceof ToastGbInProgressException);
        // Waits until the first purchase's own answer is queued as well, after the refusal has
        // been taken out.
        TestSupport.await(() -> !answers.isEmpty());
    }

    @Test
    public void aPurchaseThatCouldNotStartLeavesNoneInFlight() {
        Activity activity = loggedIn();
        Result<List<PurchasableItem>> items = new Result<>();
        Gamebase.Purchase.requestItemListPurchasable(activity, items);
        assertNull(items.await().exception);
        ToastGbIapPurchaseFlowParams params = ToastGbIapPurchaseFlowParams.newBuilder().setProductId("gem_100").build();
        // Purchasing with the unknown store code XX must throw before any purchase starts.
        assertThrows(IllegalArgumentException.class, () -> ToastGbIap.purchase(activity, "XX", params, (storeCode, result, purchase) -> { }));
        Result<PurchasableReceipt> unpaid = new Result<>();
        // If the failed start had left a purchase marked in flight, this request would be refused
        // as in progress. Instead it must reach the store and end as user-canceled.
        Gamebase.Purchase.requestPurchase(activity, "gem_100", unpaid);
        assertEquals(ToastIapPurchasable.PURCHASE_USER_CANCELED, unpaid.await().exception.getCode());
    }

    @Test
    public void storeRequestsGoThroughWhileAnInitializeWaitsForTheMainThread() throws InterruptedException {
        // Uses ToastGbIap directly, without Gamebase, with a configuration of its own.
        Activity activity = Robolectric.buildActivity(GamebaseActivity.class).setup().get();
        ToastGbIapConfiguration configuration = ToastGbIapConfiguration.newBuilder(activity)
                .setAppKey("IapAppKey0001").addStore("GG").build();
        ToastGbIap.initialize(configuration);
        // Runs the first initialize's main-thread work to completion, so the second initialize
        // below starts from a fully set-up module.
        shadowOf(Looper.getMainLooper()).idle();
        // The second initialize runs on a daemon thread so that, if it never returns, it cannot
        // keep the test JVM alive.
        Thread initialize = new Thread(() -> ToastGbIap.initialize(configuration));
        initialize.setDaemon(true);
        initialize.start();
        // This test's thread is the main thread: the modules wait for it until the request is through.
        for (int i = 0; i < 4000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Polls up to 4000 times at 5 ms, which is about 20 seconds, until the second
            // initialize has posted work to the main looper. The product request below is then
            // sent while that work is still waiting.
            Thread.sleep(5);
        }
        List<ToastGbIapResult> answers = new CopyOnWriteArrayList<>();
        // requestProductDetails runs on its own thread and must return even though the main looper
        // has not run the pending initialize work. join waits at most 20 seconds, and isAlive
        // tells whether it returned in time.
        Thread request = new Thread(() -> ToastGbIap.requestProductDetails(activity, "GG", (result, products) -> answers.add(result)));
        request.setDaemon(true);
        request.start();
        request.join(20_000);
        assertFalse(request.isAlive());
        // Both the initialize thread and the product-details callback must finish before the test
        // passes.
        TestSupport.await(() -> !initialize.isAlive() && !answers.isEmpty());
    }

    @Test
    public void aPurchaseAfterLogoutIsError2() {
        Activity activity = loggedIn();
        Result<List<PurchasableItem>> items = new Result<>();
        Gamebase.Purchase.requestItemListPurchasable(activity, items);
        assertNull(items.await().exception);
        Result<Void> logout = new Result<>();
        // After logout a purchase request must end with error code 2.
        Gamebase.logout(activity, logout);
        assertNull(logout.await().exception);
        Result<PurchasableReceipt> result = new Result<>();
        Gamebase.Purchase.requestPurchase(activity, "gem_100", result);
        assertEquals(2, result.await().exception.getCode());
    }

    @Test
    public void restoreDispatchesTheNewestPromoPurchase() {
        Activity activity = loggedIn();
        List<GamebaseEventMessage> events = new CopyOnWriteArrayList<>();
        // Records every Gamebase event so the purchaseUpdated ones can be counted and checked.
        Gamebase.addEventHandler(events::add);
        StoreIapModule.payNextPurchase();
        Result<PurchasableReceipt> paid = new Result<>();
        Gamebase.Purchase.requestPurchase(activity, "gem_100", paid);
        assertNull(paid.await().exception);

        // A purchases-updated broadcast sent right after an ordinary purchase must not dispatch
        // any event once the main looper has run.
        activity.sendBroadcast(new Intent("com.pridalio.android.toastgb.iap.action.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());

        // Sends two promotion purchases. Both resulting events must carry the payment sequence of
        // the newer one, vip_pass.
        StoreIapModule.sendPromoPurchase(activity, "gem_100");
        ToastGbIapPurchase newest = StoreIapModule.sendPromoPurchase(activity, "vip_pass");
        TestSupport.await(() -> events.size() == 2);
        for (GamebaseEventMessage event : events) {
            assertEquals("purchaseUpdated", event.category);
            // Passes the event data as the failure message, so a mismatch shows what was
            // dispatched.
            assertTrue(event.data, event.data.contains(newest.getPaymentSeq()));
        }
    }

    @Test
    public void theUpdateListenerHearsAPurchaseTheStoreReports() {
        Activity activity = loggedIn();
        Result<List<PurchasableItem>> items = new Result<>();
        Gamebase.Purchase.requestItemListPurchasable(activity, items);
        assertNull(items.await().exception);
        List<String> updates = new CopyOnWriteArrayList<>();
        // Joining the store code and the payment sequence lets one list comparison check both.
        Gamebase.Purchase.setPurchaseUpdateListener((storeCode, result) ->
                updates.add(storeCode + " " + result.getReceipt().getPaymentSeq()));
        ToastGbIapPurchase promo = StoreIapModule.sendPromoPurchase(activity, "vip_pass");
        TestSupport.await(() -> !updates.isEmpty());
        // Exactly one update, from GG with the promo's payment sequence, shows the listener heard
        // the store-reported purchase once.
        assertEquals(Arrays.asList("GG " + promo.getPaymentSeq()), updates);
    }

    @Test
    public void installerAsksToInstallOrUpdateTheStoreService() {
        Activity activity = Robolectric.buildActivity(GamebaseActivity.class).setup().get();
        List<ToastGbAppInstallResult> results = new CopyOnWriteArrayList<>();
        // The store service package is not installed yet, so the installer's dialog offers
        // installation, and clicking its positive button starts a view of the download guide.
        ToastGbAppInstaller.updateOrInstall(activity, results::add);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("설치", install.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://m.onestore.co.kr/mobilepoc/etc/downloadGuide.omp",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering a package with the store service's name makes the next call offer an update
        // instead of an install.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.skt.skaf.OA00018282";
        shadowOf(activity.getPackageManager()).installPackage(service);
        ToastGbAppInstaller.updateOrInstall(activity, results::add);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("업데이트", update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining the update reports USER_CANCELED. The earlier install click added no result,
        // so this is the first and only entry.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ToastGbAppInstallResult.USER_CANCELED, results.get(0).getCode());
        assertEquals(1, results.size());
    }
}
