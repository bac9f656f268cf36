package com.pridalio.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.LocalBroadcastManager;
import com.pridalio.android.ToastSdk;
import com.pridalio.android.push.audit.PushAuditLogger;
import com.pridalio.android.push.flow.RegisterTokenFlow;
import com.pridalio.android.push.internal.PushPreferences;
import com.pridalio.android.push.listener.OnReceiveMessageListener;
import com.pridalio.android.push.listener.PushListener;
import com.pridalio.android.push.listener.PushListenerManager;
import com.pridalio.android.util.TextUtil;
import com.pridalio.android.util.UiThreadHelper;

/**
 * Toast Push SDK 인스턴스 엔트리 포인트 입니다. <br/>
 * 각 메서드의 요청 결과는 {@link PushResult} 형태로 전달됩니다.
 */
public final class ToastPush {

    private static final String TAG = "ToastPush";

    private static ToastPushInstance instance;

    private static boolean userIdChanged;

    /**
     * Toast Push SDK 를 초기화합니다.
     * 설정의 appKey, serviceZone, country, language 중 하나라도 비어 있으면 초기화하지 않습니다.
     *
     * @param pushType      푸시 서비스 타입
     * @param configuration {@link ToastPushConfiguration} 객체
     */
    @AnyThread
    public static synchronized void initialize(@NonNull String pushType, @NonNull ToastPushConfiguration configuration) {
        // Falls back to the given context when it has no application context. The configuration's
        // context must itself be non-null.
        Context applicationContext = configuration.getContext().getApplicationContext();
        if (applicationContext == null) {
            applicationContext = configuration.getContext();
        }

        // Validation runs before anything is stored. An invalid configuration leaves the earlier
        // preferences and any existing instance unchanged.
        if (TextUtil.isEmpty(configuration.getAppKey()) ||
                configuration.getServiceZone() == null ||
                TextUtil.isEmpty(configuration.getCountry()) ||
                TextUtil.isEmpty(configuration.getLanguage())) {
            PushLog.e(TAG, "Invalid configuration.");
            return;
        }

        // These values are written on every valid call, so re-initializing overwrites what the
        // previous configuration stored.
        PushPreferences preferences = PushPreferences.getPreferences(applicationContext);
        preferences.putAppKey(configuration.getAppKey());
        preferences.putServiceZone(configuration.getServiceZone());
        preferences.putCountry(configuration.getCountry());
        preferences.putLanguage(configuration.getLanguage());

        // instance is null only until the first valid initialize. The user-id receiver is
        // therefore registered once per process, and re-initializing does not register it again.
        if (instance == null) {
            IntentFilter userIdChangedFilter = new IntentFilter(ToastSdk.ACTION_USER_ID_CHANGED);
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(userIdChangedReceiver, userIdChangedFilter);
        }

        PushService service = PushServiceFactory.createService(applicationContext, pushType);
        // This replaces any previous instance. A tenant set on the old instance is not carried
        // over to the new one.
        instance = new ToastPushInstance(applicationContext, service, configuration);
    }

    /**
     * Toast Push SDK 의 초기화 여부를 반환합니다.
     *
     * @return 초기화 되었으면 {@code true}, 아니면 {@code false}
     */
    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * 수신 동의 정보 없이 {@link #registerToken(Context, ToastPushAgreement, RegisterTokenCallback)} 메서드를 호출합니다.
     *
     * @param context 컨텍스트
     * @param callback 실행 완료 후에 호출되는 콜백
     */
    @AnyThread
    public static void registerToken(@NonNull Context context, @NonNull RegisterTokenCallback callback) {
        registerToken(context, null, callback);
    }

    /**
     * Token 을 발급받아 Toast 서버에 등록하고, 등록된 {@link TokenInfo} 를 {@code 'callback'} 으로 전달합니다.
     * <p>
     * 초기화되지 않은 경우 UI 스레드에서 "not initialized" 결과가 전달됩니다.
     *
     * @param context 컨텍스트
     * @param agreement 푸시 수신 동의 정보
     * @param callback 실행 완료 후에 호출되는 콜백
     */
    @AnyThread
    public static synchronized void registerToken(@NonNull final Context context, @Nullable ToastPushAgreement agreement, @NonNull final RegisterTokenCallback callback) {

        // When not initialized, the callback is posted through UiThreadHelper to the UI thread
        // instead of being run inline.
        if (instance == null) {
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onRegister(PushResult.newNotInitialize(), null);
                }
            });
            return;
        }

        instance.registerToken(context, agreement, new RegisterTokenCallback() {
            @Override
            public void onRegister(@NonNull PushResult result, @Nullable TokenInfo tokenInfo) {
                // This runs only for a successful result with token info. The flag set here is
                // what lets userIdChangedReceiver re-register the token later.
                if (result.isSuccess() && tokenInfo != null) {
                    if (instance.getTenant() != null && !tokenInfo.getToken().contains(instance.getTenant().getId())) {
                        PushPreferences.getPreferences(context).putUserId(tokenInfo.getUserId());
                        userIdChanged = true;
                    }
                }
                // The caller's callback always runs, whatever the result and whether or not the
                // user id was stored.
                callback.onRegister(result, tokenInfo);
            }
        });
    }

    /**
     * Toast 서버에 등록된 Token 정보를 조회하여 {@link TokenInfo} 형태로 전달합니다.
     * <p>
     * 초기화되지 않은 경우 UI 스레드에서 "not initialized" 결과가 전달됩니다.
     *
     * @param context 컨텍스트
     * @param callback 실행 완료 후에 호출되는 콜백
     */
    @AnyThread
    public static synchronized void queryTokenInfo(@NonNull final Context context, @NonNull final QueryTokenInfoCallback callback) {

        if (instance == null) {
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onQuery(PushResult.newNotInitialize(), null);
                }
            });
            return;
        }

        instance.queryTokenInfo(context, callback);
    }

    /**
     * 등록된 Token 을 해제합니다.
     * <p>
     * 초기화되지 않은 경우 UI 스레드에서 "not initialized" 결과가 전달됩니다.
     *
     * @param context 컨텍스트
     * @param callback 실행 완료 후에 호출되는 콜백
     */
    @AnyThread
    public static synchronized void unregisterToken(@NonNull final Context context, @NonNull final UnregisterTokenCallback callback) {

        if (instance == null) {
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onUnregister(PushResult.newNotInitialize(), null);
                }
            });
            return;
        }

        instance.unregisterToken(context, new UnregisterTokenCallback() {
            @Override
            public void onUnregister(@NonNull PushResult result, @Nullable String token) {
                // The flag is cleared whatever the result, so even a failed unregister stops
                // re-registration on user-id changes.
                userIdChanged = false;
                callback.onUnregister(result, token);
            }
        });
    }

    /**
     * {@link ToastPushInstance} 에 Tenant 정보를 설정합니다.
     * 초기화되지 않은 경우 오류 로그만 남깁니다.
     *
     * @param tenant 설정할 Tenant. 사용하지 않을 경우 null값을 설정합니다.
     */
    @AnyThread
    public static synchronized void setTenant(@Nullable ToastPushTenant tenant) {
        if (instance == null) {
            // Without an instance the tenant is dropped and only logged. No callback or exception
            // reaches the caller.
            PushLog.e(TAG, PushResult.newNotInitialize().getMessage());
            return;
        }
        instance.setTenant(tenant);
    }

    /**
     * Push message 수신을 위한 리스너를 등록합니다.
     *
     * @param listener 메시지 수신 리스너. 더 이상 사용하지 않는 경우 null 값을 설정합니다.
     */
    public static void setOnReceiveMessageListener(@Nullable OnReceiveMessageListener listener) {
        PushListenerManager.getInstance().setListener(PushListener.Type.RECEIVE_MESSAGE, listener);
    }

    /**
     * SDK 의 사용자 ID 가 바뀌면 Token 을 다시 등록하여 서버에 새 사용자 ID 를 전달합니다.
     * Tenant 등록으로 사용자 ID 를 저장한 뒤에만 동작합니다.
     */
    private static final BroadcastReceiver userIdChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Both conditions must hold: the SDK has a non-empty user id, and a registration has
            // set userIdChanged.
            if (!TextUtils.isEmpty(ToastSdk.getUserId()) && userIdChanged) {
                PushLog.i(TAG, "User id changed.");

                // This locks the same monitor as the static synchronized methods, so instance
                // cannot be replaced while the flow is being built.
                synchronized (ToastPush.class) {
                    if (instance == null) {
                        return;
                    }

                    // Re-registers with no agreement and no tenant, using the current instance.
                    RegisterTokenFlow flow = new RegisterTokenFlow(context, instance, null, null, new RegisterTokenFlow.OnRegisterCallback() {
                        @Override
                        public void onRegister(@NonNull PushResult result, @Nullable String token, @Nullable String uidForToken) {
                            if (result.isSuccess()) {
                                // Only success updates the stored user id. A failure is
                                // audit-logged and is not retried here.
                                PushPreferences.getPreferences(context).putUserId(uidForToken);
                            } else {
                                PushAuditLogger.logError(context, "REGISTER", "Failed  to update token by changed user id event", result.getCause());
                            }
                        }
                    });
                    flow.execute();
                }
            }
        }
    };
}
