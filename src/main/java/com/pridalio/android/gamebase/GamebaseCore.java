/*
 * Keeps one process-wide instance that runs the SDK's lifecycle. initialize stores the contexts,
 * connects the shared web socket, builds the login, logout and withdrawal clients, and asks the
 * launching server for its info. Only when that info arrives are the analytics and purchase
 * components created and the IdP providers reset; until then, logins answer NOT_INITIALIZED. A
 * login goes either through an IdP provider loaded by reflection and then the server, or through
 * the token stored by the last login. The resulting AuthToken is the logged-in state, passed to
 * auth listeners, ToastSdk and encrypted preferences, and logout or withdrawal clears it once both
 * server and provider are done.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ToastSdk;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.auth.listener.AuthListener;
import com.pridalio.android.gamebase.auth.login.AuthLogin;
import com.pridalio.android.gamebase.auth.login.LoginApi;
import com.pridalio.android.gamebase.auth.logout.AuthLogout;
import com.pridalio.android.gamebase.auth.logout.LogoutApi;
import com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw;
import com.pridalio.android.gamebase.auth.withdrawal.TemporaryWithdrawalApi;
import com.pridalio.android.gamebase.auth.withdrawal.WithdrawApi;
import com.pridalio.android.gamebase.base.AppState;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration;
import com.pridalio.android.gamebase.base.util.ManifestUtilityKt;
import com.pridalio.android.gamebase.base.util.StringUtils;
import com.pridalio.android.gamebase.internal.InternalComponent;
import com.pridalio.android.gamebase.launching.LaunchingClient;
import com.pridalio.android.gamebase.launching.LaunchingSettings;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.toastiap.ToastIapManager;
import com.pridalio.android.toastgb.iap.module.IapModule;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the SDK's state and joins its parts: launching, auth, analytics and purchases.
 */
public final class GamebaseCore {
    private static final String TAG = "GamebaseCore";
    private static final String DOMAIN = "com.pridalio.android.gamebase.GamebaseCore";
    /** Manifest meta-data: the game server's URL, when it is not the real one. */
    public static final String SERVER_URL_KEY = "com.pridalio.gamebase.server_url";
    /**
     * Preference keys for the last login, written encrypted by onLoggedIn. Only the access token
     * is cleared on logout.
     */
    private static final String KEY_LAST_USER_ID = "auth_last_logged_in_user_id";
    private static final String KEY_LAST_IDP = "auth_last_logged_in_idp";
    private static final String KEY_LAST_ACCESS_TOKEN = "auth_last_access_token";

    private static GamebaseCore sInstance;

    private final LaunchingClient launchingClient = new LaunchingClient();
    /**
     * Copy-on-write lists iterate over a snapshot, so adding while a loop runs does not throw.
     */
    private final List<InternalComponent> components = new CopyOnWriteArrayList<>();
    private final List<AuthListener> authListeners = new CopyOnWriteArrayList<>();
    /**
     * Providers keyed by lowercase name. The map is emptied on each launching info, so the next
     * login initializes providers with that info's client ids.
     */
    private final Map<String, AuthProvider> providers = new HashMap<>();
    /**
     * The last Activity passed to initialize or a login, handed out through getCachedActivity.
     */
    @Nullable
    private volatile Activity cachedActivity;
    @Nullable
    private Context applicationContext;
    /**
     * Non-null once a launching request has succeeded. requestLaunchingStatus and both logins
     * treat it as the mark of being initialized.
     */
    @Nullable
    private LaunchingInfo launchingInfo;
    private final GamebaseInternalReport internalReport = new GamebaseInternalReport();
    /**
     * analytics and toastIapManager are created once, on the first launching info, and kept across
     * later ones.
     */
    @Nullable
    private GamebaseAnalytics analytics;
    @Nullable
    private volatile ToastIapManager toastIapManager;
    @Nullable
    private AuthLogin authLogin;
    @Nullable
    private AuthLogout authLogout;
    @Nullable
    private AuthWithdraw authWithdraw;
    /**
     * The logged-in state: onLoggedIn sets it and onLoggedOut clears it. Each account call reads
     * it once into a local.
     */
    @Nullable
    private volatile AuthToken authToken;
    /**
     * Provider of the current or last login. It receives activity results and is asked to log out
     * or withdraw.
     */
    @Nullable
    private AuthProvider currentProvider;

    /**
     * The store's purchases-updated broadcast: a purchase made outside the game, such as a promo
     * code, is offered to the game.
     */
    private final BroadcastReceiver purchasesUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "onReceivedBroadcast(" + intent.getAction() + ")");
            ToastIapManager.Companion.restorePurchases();
        }
    };

    private GamebaseCore() {
    }

    @NonNull
    public static synchronized GamebaseCore getInstance() {
        if (sInstance == null) {
            sInstance = new GamebaseCore();
        }
        return sInstance;
    }

    public void initialize(@NonNull final Activity activity, @NonNull final GamebaseConfiguration configuration,
                           @Nullable final GamebaseDataCallback<LaunchingInfo> callback) {
        Logger.d(TAG, "initialize(" + configuration.getAppId() + ", " + configuration.getStoreCode() + ")");
        cachedActivity = activity;
        Context appContext = activity.getApplicationContext();
        // The app-state tracker and the purchases receiver are registered only when the
        // application context changes, so a second initialize in the same app does not register
        // them twice. The receiver is registered on the application context itself, not through
        // LocalBroadcastManager.
        if (appContext != applicationContext) {
            AppState.register(activity.getApplication());
            appContext.registerReceiver(purchasesUpdatedReceiver, new IntentFilter(IapModule.ACTION_PURCHASES_UPDATED));
        }
        applicationContext = appContext;
        // ToastSdk and PreferencesUtil must be set up before any login, because onLoggedIn writes
        // to both.
        ToastSdk.initialize(applicationContext);
        PreferencesUtil.initialize(applicationContext);
        GamebaseSystemInfo.getInstance().initialize(applicationContext, configuration);

        final GamebaseWebSocket webSocket = GamebaseWebSocket.getInstance();
        // The manifest's SERVER_URL_KEY wins; without it, DEFAULT_SERVER_URL is used.
        webSocket.connect(ManifestUtilityKt.getMetaString(applicationContext, SERVER_URL_KEY,
                GamebaseWebSocket.DEFAULT_SERVER_URL, false).getFirst());
        // Each initialize replaces these clients, so later calls use the new app id and key.
        authLogin = new AuthLogin(webSocket, configuration.getAppId(), configuration.getAppKey());
        authLogout = new AuthLogout(webSocket, configuration.getAppId(), configuration.getAppKey());
        authWithdraw = new AuthWithdraw(webSocket, configuration.getAppId(), configuration.getAppKey());

        // The settings carry the device and store facts from launchingParameters, which is built
        // after GamebaseSystemInfo was initialized above.
        launchingClient.setConfig(new LaunchingSettings(null, System.currentTimeMillis(), launchingParameters(configuration)));
        launchingClient.requestGetLaunching2(new GamebaseDataCallback<LaunchingInfo>() {
            @Override
            public void onCallback(@Nullable LaunchingInfo info, @Nullable GamebaseException exception) {
                // A null info is a failure: nothing is stored, and the components and providers
                // are left as they were.
                if (info == null) {
                    deliver(callback, null, exception);
                    return;
                }
                // State is updated before the caller hears of success, so calls made from the
                // callback already see the new launching info.
                onLaunchingInfo(activity, configuration, info);
                deliver(callback, info, null);
            }
        });
    }

    /**
     * Six entries: the store code and app version come from the configuration, and the rest from
     * GamebaseSystemInfo.
     */
    private Map<String, Object> launchingParameters(GamebaseConfiguration configuration) {
        GamebaseSystemInfo systemInfo = GamebaseSystemInfo.getInstance();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("storeCode", configuration.getStoreCode());
        parameters.put("appVersion", configuration.getAppVersion());
        parameters.put("osCode", systemInfo.getOsCode());
        parameters.put("sdkVersion", systemInfo.getSDKVersion());
        parameters.put("deviceKey", systemInfo.getDeviceKey());
        parameters.put("deviceCountryCode", systemInfo.getCountryCodeOfDevice());
        return parameters;
    }

    /**
     * The first launching info creates the components; every one is told to all of them. The
     * providers are initialized anew with its client ids.
     */
    private void onLaunchingInfo(Activity activity, GamebaseConfiguration configuration, LaunchingInfo info) {
        launchingInfo = info;
        // Cleared first, so no provider keeps client ids from the previous info.
        providers.clear();
        LaunchingInfo.InternalReport report = info.getInternalReport();
        // Without an internal report section, the earlier report settings stay as they were.
        if (report != null) {
            internalReport.set(applicationContext, report.isActive(), report.getAppKey(),
                    report.getVersion(), report.getLogLevel());
        }
        if (analytics == null) {
            analytics = new GamebaseAnalytics(GamebaseWebSocket.getInstance());
            analytics.initialize(configuration);
            authListeners.add(analytics);
            components.add(analytics);
        }
        if (toastIapManager == null) {
            toastIapManager = new ToastIapManager(activity, new GamebaseToastIapConfiguration(
                    configuration.getStoreCode(), String.valueOf(info.getIapAppKey())));
            authListeners.add(toastIapManager);
            GamebaseSystemInfo.getInstance().addListener(toastIapManager);
            // Needs analytics to exist, which the block above ensures by running first.
            toastIapManager.addPurchaseListener(analytics);
            components.add(toastIapManager);
        }
        // Runs on every launching info, the first included, after any new component has been
        // added.
        for (InternalComponent component : components) {
            component.onLaunchingInfoUpdate(info);
        }
    }

    public void requestLaunchingStatus(@Nullable GamebaseDataCallback<LaunchingStatus> callback) {
        // Only a successful initialize sets launchingInfo, so a failed or pending one gets
        // NOT_INITIALIZED here.
        if (launchingInfo == null) {
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED));
            return;
        }
        launchingClient.requestGetLaunchingStatus2(callback);
    }

    /**
     * An IdP login: the provider (found by class name, e.g. "facebook" gives
     * auth.facebook.FacebookAuthProvider) logs the user in, then the game server verifies its
     * credential. The name counts in lower case, for the class and the provider's settings alike.
     */
    public void login(@NonNull final Activity activity, @NonNull String idpName,
                      @NonNull final GamebaseDataCallback<AuthToken> callback) {
        if (launchingInfo == null || authLogin == null) {
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED));
            return;
        }
        cachedActivity = activity;
        // The lowercased name is used for the class, the client id, the provider cache and the
        // stored last IdP.
        final String providerName = idpName.toLowerCase(Locale.US);
        final AuthProviderConfiguration configuration = providerConfiguration(providerName);
        final AuthProvider provider;
        try {
            // A missing provider class, or one without a no-argument constructor, ends as
            // AUTH_NOT_SUPPORTED_PROVIDER with the name appended.
            provider = providerFor(providerName, configuration);
        } catch (ReflectiveOperationException e) {
            deliver(callback, null, GamebaseError.newErrorWithAppendMessage(DOMAIN,
                    GamebaseError.AUTH_NOT_SUPPORTED_PROVIDER, providerName, e));
            return;
        }
        // A provider whose initialize failed stays cached with its error. Every login with it then
        // fails the same way until the next launching info clears the cache.
        if (provider.getInitializeError() != null) {
            deliver(callback, null, provider.getInitializeError());
            return;
        }
        // Set before the IdP login starts, so onActivityResult can route the login screen's result
        // to it.
        currentProvider = provider;
        provider.login(activity, configuration, new AuthProvider.LoginCallback() {
            @Override
            public void onSuccess(@NonNull AuthProviderCredential credential, @Nullable AuthProviderProfile profile) {
                // Second step: the server checks the IdP credential. The profile is not used.
                authLogin.requestLoginWithIdPCredential(configuration, credential, new LoginApi.IdpCallback() {
                    @Override
                    public void onSuccess(@NonNull AuthToken token) {
                        // State and listeners are updated before the game's callback runs, so the
                        // game already sees the user id.
                        onLoggedIn(providerName, token, provider.getUserId());
                        callback.onCallback(token, null);
                    }

                    @Override
                    public void onError(@Nullable AuthToken token, @NonNull GamebaseException exception) {
                        callback.onCallback(null, exception);
                    }
                });
            }

            @Override
            public void onCancel() {
                // A cancel maps to AUTH_USER_CANCELED under this class's domain.
                callback.onCallback(null, GamebaseError.newError(DOMAIN, GamebaseError.AUTH_USER_CANCELED));
            }

            @Override
            public void onError(@NonNull GamebaseException exception) {
                callback.onCallback(null, exception);
            }
        });
    }

    private AuthProviderConfiguration providerConfiguration(String providerName) {
        // The debug flag is read from ToastSdk on each call, and the last two arguments are left
        // null. launchingInfo must be non-null here, which both callers check first.
        return new AuthProviderConfiguration(providerName, launchingInfo.getIdPClientId(providerName),
                ToastSdk.isDebugMode(), null, null);
    }

    /**
     * The provider is initialized when it is first asked for after a launching info.
     */
    private AuthProvider providerFor(String providerName, AuthProviderConfiguration configuration) throws ReflectiveOperationException {
        AuthProvider provider = providers.get(providerName);
        if (provider == null) {
            String lowerName = providerName.toLowerCase(Locale.US);
            String className = "com.pridalio.android.gamebase.auth." + lowerName + "."
                    + StringUtils.capitalizeFirst(lowerName) + "AuthProvider";
            provider = (AuthProvider) Class.forName(className).getDeclaredConstructor().newInstance();
            // Initialized with the application context and cached even when initialization
            // reported an error.
            provider.initialize(applicationContext, configuration);
            providers.put(providerName, provider);
        }
        return provider;
    }

    /**
     * A token login with what the last login stored.
     */
    public void loginForLastLoggedInProvider(@NonNull Activity activity, @NonNull final GamebaseDataCallback<AuthToken> callback) {
        if (launchingInfo == null || authLogin == null) {
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED));
            return;
        }
        cachedActivity = activity;
        // Both values are written by onLoggedIn. A logout clears only the token, so after one this
        // path fails with AUTH_TOKEN_LOGIN_FAILED.
        final String providerName = PreferencesUtil.getEncryptedString(KEY_LAST_IDP, null);
        String accessToken = PreferencesUtil.getEncryptedString(KEY_LAST_ACCESS_TOKEN, null);
        if (providerName == null || accessToken == null) {
            deliver(callback, null, GamebaseError.newErrorWithAppendMessage(DOMAIN,
                    GamebaseError.AUTH_TOKEN_LOGIN_FAILED, "No last login to log in with."));
            return;
        }
        AuthProvider provider = null;
        try {
            provider = providerFor(providerName, providerConfiguration(providerName));
        } catch (ReflectiveOperationException e) {
            // A missing provider class does not stop the token login. It only means no IdP logout
            // and no activity results later.
            Logger.w(TAG, "No provider '" + providerName + "' to log out of later: " + e);
        }
        final AuthProvider lastProvider = provider;
        authLogin.requestTokenLogin(providerName, accessToken, null, new LoginApi.TokenCallback() {
            @Override
            public void onSuccess(@NonNull AuthToken token) {
                currentProvider = lastProvider;
                // The IdP user id is known only when a provider was loaded; otherwise listeners
                // get null.
                onLoggedIn(providerName, token, lastProvider == null ? null : lastProvider.getUserId());
                callback.onCallback(token, null);
            }

            @Override
            public void onError(@Nullable AuthToken token, @NonNull GamebaseException exception,
                                boolean repeatable, boolean waitingTerms) {
                // repeatable and waitingTerms are not passed on; the game gets only the exception.
                callback.onCallback(null, exception);
            }
        });
    }

    private void onLoggedIn(String providerName, AuthToken token, @Nullable String idpUserId) {
        authToken = token;
        PreferencesUtil.putEncryptedString(KEY_LAST_USER_ID, token.getUserId());
        PreferencesUtil.putEncryptedString(KEY_LAST_IDP, providerName);
        PreferencesUtil.putEncryptedString(KEY_LAST_ACCESS_TOKEN, token.getAccessToken());
        // ToastSdk announces the new user id. The auth listeners, including analytics and the
        // purchase manager once they exist, are told after that.
        ToastSdk.setUserId(token.getUserId());
        for (AuthListener listener : authListeners) {
            listener.onAuthToken(token, idpUserId);
        }
    }

    /**
     * The stored token goes too, so a token login needs a new login first; the last user id and
     * IdP stay for the reports.
     */
    private void onLoggedOut() {
        authToken = null;
        currentProvider = null;
        PreferencesUtil.putEncryptedString(KEY_LAST_ACCESS_TOKEN, null);
        // Announces the null user id like any other change.
        ToastSdk.setUserId(null);
    }

    public void logout(@NonNull final Activity activity, @NonNull final GamebaseDataCallback<Void> callback) {
        // Read once, so the check and the request use the same token even if another call clears
        // the field in between.
        final AuthToken token = authToken;
        if (token == null || authLogout == null) {
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN));
            return;
        }
        // On a server error nothing is cleared and the provider is not told, so the user stays
        // logged in.
        authLogout.requestLogout(token.getUserId(), token.getAccessToken(), new LogoutApi.LogoutCallback() {
            @Override
            public void onSuccess() {
                // false picks the provider's logout in leaveProvider.
                leaveProvider(activity, false, callback);
            }

            @Override
            public void onError(@NonNull GamebaseException exception) {
                callback.onCallback(null, exception);
            }
        });
    }

    public void withdraw(@NonNull final Activity activity, @NonNull final GamebaseDataCallback<Void> callback) {
        final AuthToken token = authToken;
        if (token == null || authWithdraw == null) {
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN));
            return;
        }
        // Same steps as logout, but true is passed so the provider withdraws instead of logging
        // out.
        authWithdraw.requestWithdraw(token.getUserId(), token.getAccessToken(), new WithdrawApi.WithdrawCallback() {
            @Override
            public void onSuccess() {
                leaveProvider(activity, true, callback);
            }

            @Override
            public void onError(@NonNull GamebaseException exception) {
                callback.onCallback(null, exception);
            }
        });
    }

    /**
     * After the server: the provider logs out or withdraws too, then the user is cleared.
     */
    private void leaveProvider(Activity activity, boolean withdraw, final GamebaseDataCallback<Void> callback) {
        AuthProvider provider = currentProvider;
        // The game hears of success only after the provider has finished, and only then is the
        // local state cleared.
        Runnable done = () -> {
            onLoggedOut();
            callback.onCallback(null, null);
        };
        // With no provider, for example after a token login whose class was not found, the state
        // is cleared at once.
        if (provider == null) {
            done.run();
        } else if (withdraw) {
            provider.withdraw(activity, done::run);
        } else {
            provider.logout(activity, done::run);
        }
    }

    public void requestTemporaryWithdrawal(@NonNull final GamebaseDataCallback<TemporaryWithdrawalInfo> callback) {
        AuthToken token = authToken;
        if (token == null || authWithdraw == null) {
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN));
            return;
        }
        // Asks the server only; the token, the provider and the stored values stay as they are.
        authWithdraw.requestTemporaryWithdrawal(token.getUserId(), token.getAccessToken(), new TemporaryWithdrawalApi.TemporaryCallback() {
            @Override
            public void onSuccess(TemporaryWithdrawalInfo info) {
                callback.onCallback(info, null);
            }

            @Override
            public void onError(GamebaseException exception) {
                callback.onCallback(null, exception);
            }
        });
    }

    public void cancelTemporaryWithdrawal(@NonNull final GamebaseDataCallback<Void> callback) {
        AuthToken token = authToken;
        if (token == null || authWithdraw == null) {
            deliver(callback, null, GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN));
            return;
        }
        // Also asks the server only, and the callback's data is always null.
        authWithdraw.cancelTemporaryWithdrawal(token.getUserId(), token.getAccessToken(), new TemporaryWithdrawalApi.CancelCallback() {
            @Override
            public void onSuccess() {
                callback.onCallback(null, null);
            }

            @Override
            public void onError(GamebaseException exception) {
                callback.onCallback(null, exception);
            }
        });
    }

    /**
     * Hands a result to the provider of the login in progress, e.g. the Facebook login screen's.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        AuthProvider provider = currentProvider;
        if (provider != null) {
            provider.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Nullable
    public String getUserId() {
        AuthToken token = authToken;
        // Also null before any login in this process, even if a token is stored from an earlier
        // one.
        return token == null ? null : token.getUserId();
    }

    @Nullable
    public Activity getCachedActivity() {
        return cachedActivity;
    }

    @NonNull
    public GamebaseInternalReport getInternalReport() {
        return internalReport;
    }

    @Nullable
    public GamebaseAnalytics getAnalytics() {
        return analytics;
    }

    @Nullable
    public ToastIapManager getToastIapManager() {
        return toastIapManager;
    }

    /**
     * Used where the callback may be null. The paths that call the game's callback directly are
     * only ever given a non-null one.
     */
    private static <T> void deliver(@Nullable GamebaseDataCallback<T> callback, @Nullable T data, @Nullable GamebaseException exception) {
        if (callback != null) {
            callback.onCallback(data, exception);
        }
    }
}
