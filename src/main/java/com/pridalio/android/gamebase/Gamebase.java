/*
 * Static entry points for a game: launching, login and account calls, analytics and purchases. The
 * top-level calls forward straight to the GamebaseCore singleton, which decides for itself whether
 * it is ready. The Analytics and Purchase classes instead read the components that GamebaseCore
 * creates after its first launching info. Until initialize has received that info, analytics calls
 * do nothing and purchase calls answer an error. addEventHandler bypasses the core and goes to
 * EventDispatcher.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.base.purchase.data.PurchaseUpdatedListener;
import com.pridalio.android.gamebase.event.EventDispatcher;
import com.pridalio.android.gamebase.event.GamebaseEventHandler;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.toastiap.ToastIapManager;

import java.util.List;

/**
 * What a game calls. Every call hands on to GamebaseCore; the server's answers come back on the
 * main thread.
 */
public final class Gamebase {
    /**
     * Error domain for the NOT_INITIALIZED errors raised in Purchase, which keeps them apart from
     * GamebaseCore's own.
     */
    private static final String DOMAIN = "com.pridalio.android.gamebase.Gamebase";

    private Gamebase() {
    }

    public static void initialize(@NonNull Activity activity, @NonNull GamebaseConfiguration configuration,
                                  @Nullable GamebaseDataCallback<LaunchingInfo> callback) {
        // The callback may be null, in which case the launching info or error is dropped.
        GamebaseCore.getInstance().initialize(activity, configuration, callback);
    }

    public static void requestLaunchingStatus(@Nullable GamebaseDataCallback<LaunchingStatus> callback) {
        // Until initialize has received its launching info, GamebaseCore answers NOT_INITIALIZED
        // without sending a request.
        GamebaseCore.getInstance().requestLaunchingStatus(callback);
    }

    public static void login(@NonNull Activity activity, @NonNull String providerName, @NonNull GamebaseDataCallback<AuthToken> callback) {
        // The provider name is case-insensitive: GamebaseCore lowercases it, so "Facebook" and
        // "facebook" pick the same provider.
        GamebaseCore.getInstance().login(activity, providerName, callback);
    }

    public static void loginForLastLoggedInProvider(@NonNull Activity activity, @NonNull GamebaseDataCallback<AuthToken> callback) {
        // Uses the IdP and access token stored by the last successful login. With none stored, the
        // callback gets AUTH_TOKEN_LOGIN_FAILED.
        GamebaseCore.getInstance().loginForLastLoggedInProvider(activity, callback);
    }

    public static void logout(@NonNull Activity activity, @NonNull GamebaseDataCallback<Void> callback) {
        // Answers NOT_LOGGED_IN when there is no token. On success the provider's session is
        // closed too, and the stored access token is cleared.
        GamebaseCore.getInstance().logout(activity, callback);
    }

    public static void withdraw(@NonNull Activity activity, @NonNull GamebaseDataCallback<Void> callback) {
        // Takes the same path as logout, except that the server and the provider are asked to
        // withdraw the account.
        GamebaseCore.getInstance().withdraw(activity, callback);
    }

    public static void requestTemporaryWithdrawal(@NonNull GamebaseDataCallback<TemporaryWithdrawalInfo> callback) {
        // Needs a logged-in user, and the user stays logged in afterwards.
        GamebaseCore.getInstance().requestTemporaryWithdrawal(callback);
    }

    public static void cancelTemporaryWithdrawal(@NonNull GamebaseDataCallback<Void> callback) {
        GamebaseCore.getInstance().cancelTemporaryWithdrawal(callback);
    }

    public static void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Forward the game Activity's results here. When no login provider is current, the result
        // is dropped.
        GamebaseCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static boolean isSuccess(@Nullable GamebaseException exception) {
        // A callback succeeded exactly when its exception is null; the data is not checked.
        return exception == null;
    }

    @Nullable
    public static String getUserID() {
        // Null when nobody is logged in, including before any login in this process and after
        // logout or withdrawal.
        return GamebaseCore.getInstance().getUserId();
    }

    public static void addEventHandler(@NonNull GamebaseEventHandler handler) {
        // Goes straight to EventDispatcher without touching GamebaseCore.
        EventDispatcher.addEventHandler(handler);
    }

    public static final class Analytics {
        private Analytics() {
        }

        /**
         * The result goes to the analytics' own callback and listeners; before initialize nothing
         * is there to take it.
         */
        public static void setGameUserData(@NonNull GameUserData gameUserData) {
            GamebaseAnalytics analytics = GamebaseCore.getInstance().getAnalytics();
            if (analytics != null) {
                analytics.updateGameUserData(gameUserData);
            }
        }

        public static void setLevelUpData(@NonNull LevelUpData levelUpData) {
            // Same guard as setGameUserData: without analytics the level-up data is dropped rather
            // than kept for later.
            GamebaseAnalytics analytics = GamebaseCore.getInstance().getAnalytics();
            if (analytics != null) {
                analytics.updateLevelUpData(levelUpData);
            }
        }
    }

    /**
     * Before initialize every request answers NOT_INITIALIZED.
     */
    public static final class Purchase {
        private Purchase() {
        }

        public static void requestItemListPurchasable(@NonNull Activity activity, @NonNull GamebaseDataCallback<List<PurchasableItem>> callback) {
            // Each request first goes through manager. When that returns null it has already
            // answered the callback, so the null branch only skips the call.
            ToastIapManager manager = manager(callback);
            if (manager != null) {
                manager.requestPurchasableItems(activity, callback);
            }
        }

        public static void requestItemListAtIAPConsole(@NonNull Activity activity, @NonNull GamebaseDataCallback<List<PurchasableItem>> callback) {
            ToastIapManager manager = manager(callback);
            if (manager != null) {
                manager.requestItemListAtConsole(activity, callback);
            }
        }

        public static void requestPurchase(@NonNull Activity activity, @NonNull String productId, @NonNull GamebaseDataCallback<PurchasableReceipt> callback) {
            ToastIapManager manager = manager(callback);
            if (manager != null) {
                // Only the product id is given; the other two arguments are left null.
                manager.requestPurchase(activity, null, productId, null, callback);
            }
        }

        public static void requestItemListOfNotConsumed(@NonNull Activity activity, @NonNull GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            ToastIapManager manager = manager(callback);
            if (manager != null) {
                manager.requestNotConsumedPurchases(activity, callback);
            }
        }

        public static void requestActivatedPurchases(@NonNull Activity activity, @NonNull GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            ToastIapManager manager = manager(callback);
            if (manager != null) {
                manager.requestActivatedPurchases(activity, callback);
            }
        }

        public static void requestRetryTransaction(@NonNull Activity activity, @NonNull GamebaseDataCallback<PurchasableRetryTransactionResult> callback) {
            ToastIapManager manager = manager(callback);
            if (manager != null) {
                manager.retryTransaction(activity, callback);
            }
        }

        public static void setPurchaseUpdateListener(@NonNull PurchaseUpdatedListener listener) {
            // This call does not go through manager, so no NOT_INITIALIZED is reported here. The
            // manager is passed on as it is, even when it is null.
            ToastIapManager.registerUpdateListener(GamebaseCore.getInstance().getToastIapManager(), listener);
        }

        @Nullable
        private static ToastIapManager manager(GamebaseDataCallback<?> callback) {
            ToastIapManager manager = GamebaseCore.getInstance().getToastIapManager();
            if (manager == null) {
                // The error is reported under this class's DOMAIN. For example, requestPurchase
                // before initialize gets onCallback(null, NOT_INITIALIZED) once and never reaches
                // the manager.
                callback.onCallback(null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED));
            }
            return manager;
        }
    }
}
