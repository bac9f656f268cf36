/*
 * Gets a fresh token from the push provider service and registers it with the push server, along
 * with the user id, agreement, device id, country, language and time zone. It reports the outcome,
 * the raw token and the final user id on the UI thread. If the user id or the agreement is
 * missing, execute first queries the server's stored token info and fills the gaps from it before
 * requesting a token. The mutable userId and agreement fields carry values across these
 * asynchronous steps. Further fallbacks (device id, last stored agreement, default agreement) are
 * applied only once a token has arrived.
 */
package com.pridalio.android.push.flow;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ToastSdk;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.push.PushResult;
import com.pridalio.android.push.QueryTokenInfoCallback;
import com.pridalio.android.push.RequestTokenCallback;
import com.pridalio.android.push.ToastPushAgreement;
import com.pridalio.android.push.ToastPushConfiguration;
import com.pridalio.android.push.ToastPushException;
import com.pridalio.android.push.ToastPushInstance;
import com.pridalio.android.push.ToastPushTenant;
import com.pridalio.android.push.TokenInfo;
import com.pridalio.android.push.api.ApiCallback;
import com.pridalio.android.push.api.PushApiClient;
import com.pridalio.android.push.api.RegisterTokenRequest;
import com.pridalio.android.push.audit.PushAuditLogger;
import com.pridalio.android.push.util.DeviceIdUtil;
import com.pridalio.android.util.TextUtil;
import com.pridalio.android.util.TimeZoneUtil;
import com.pridalio.android.util.UiThreadHelper;

import java.util.HashMap;
import java.util.Map;

public final class RegisterTokenFlow implements Flow {

    @NonNull
    private final Context context;

    @NonNull
    private final ToastPushInstance pushInstance;

    /**
     * Not final: it may be filled from the server's token info, the instance's last agreement or
     * the default agreement while the flow runs.
     */
    @Nullable
    private ToastPushAgreement agreement;

    @Nullable
    private final ToastPushTenant tenant;

    @NonNull
    private final OnRegisterCallback callback;

    /**
     * Starts as the SDK-wide user id, or the tenant's user id when a tenant is given, and may
     * later be replaced by the server's value or the device id. Callbacks and audit logs read it
     * at the time they run.
     */
    @Nullable
    private String userId;

    public RegisterTokenFlow(@NonNull Context context,
                             @NonNull ToastPushInstance pushInstance,
                             @Nullable ToastPushAgreement agreement,
                             @Nullable ToastPushTenant tenant,
                             @NonNull OnRegisterCallback callback) {
        this.context = context;
        this.pushInstance = pushInstance;
        this.agreement = agreement;
        this.tenant = tenant;
        this.callback = callback;
        // With a tenant, the tenant's user id is used even if empty, and the server query or
        // device id then supplies one.
        this.userId = (tenant == null ? ToastSdk.getUserId() : tenant.getUserId());
    }

    @AnyThread
    @Override
    public void execute() {
        // The server is queried only when something is missing. A failed query still continues
        // into requestToken, so it never stops registration.
        if (TextUtil.isEmpty(userId) || agreement == null) {
            queryTokenInfo();
        } else {
            requestToken();
        }
    }

    private void queryTokenInfo() {
        pushInstance.queryTokenInfo(context, new QueryTokenInfoCallback() {
            @Override
            public void onQuery(@NonNull PushResult result, @Nullable TokenInfo tokenInfo) {
                if (result.isSuccess() && tokenInfo != null) {
                    // Only empty values are filled, so a user id or agreement passed in always
                    // takes precedence over the server's copy.
                    if (TextUtil.isEmpty(userId)) {
                        userId = tokenInfo.getUserId();
                    }

                    if (agreement == null) {
                        agreement = tokenInfo.getAgreement();
                    }
                }

                requestToken();
            }
        });
    }

    private void requestToken() {
        pushInstance.getService().requestToken(context, new RequestTokenCallback() {
            @Override
            public void onReceive(@NonNull PushResult result, @Nullable String newToken) {
                // A provider failure is logged and forwarded unchanged, with no token and no
                // server request.
                if (result.isFailure()) {
                    logError("GET_TOKEN", newToken, "Failed to get a token with a push provider", result.getMessage());

                    notifyResult(result, null);
                    return;
                }

                // A successful result with an empty token is turned into code 101.
                if (TextUtil.isEmpty(newToken)) {
                    logError("GET_TOKEN", newToken, "Failed to get a token with a push provider", result.getMessage());

                    notifyResult(new PushResult(101,
                            "Token is null or empty"), null);
                    return;
                }

                // Example: provider token "abc" and tenant id "t1" give "abc#tenant=t1", the same
                // form the query and unregister flows send.
                final String tokenWithTenant;
                if (tenant == null) {
                    tokenWithTenant = newToken;
                } else {
                    tokenWithTenant = newToken + "#tenant=" + tenant.getId();
                }

                String deviceId = DeviceIdUtil.getDeviceId(context);
                String cachedToken = pushInstance.getLatestToken();
                // The cached token is suffixed in the same way so that the comparison below
                // compares like with like. An empty cached token stays empty, which means there is
                // no earlier registration to replace.
                if (tenant != null && !TextUtil.isEmpty(cachedToken)) {
                    cachedToken += ("#tenant=" + tenant.getId());
                }

                // Last-resort fallbacks: the device id stands in for the user id, and the last
                // stored agreement, or else the default one, stands in for the agreement.
                if (TextUtil.isEmpty(userId)) {
                    userId = deviceId;
                }

                if (agreement == null) {
                    final ToastPushAgreement latestAgreement = pushInstance.getLatestAgreement();
                    agreement = (latestAgreement == null ? ToastPushAgreement.defaultAgreement() : latestAgreement);
                }

                ToastPushConfiguration configuration = pushInstance.getConfiguration();
                String pushType = pushInstance.getService().getPushType();
                RegisterTokenRequest.Builder builder = RegisterTokenRequest.newBuilder(tokenWithTenant)
                        .setAgreement(agreement)
                        .setCountry(configuration.getCountry())
                        .setLanguage(configuration.getLanguage())
                        .setDeviceId(deviceId)
                        .setPushType(pushType)
                        .setTimeZone(TimeZoneUtil.getId())
                        .setUserId(userId);

                // Example: cached "old#tenant=t1" and new "abc#tenant=t1" differ, so the refresh
                // is logged and the old token is sent. Equal tokens or no cached token send no old
                // token.
                if (!TextUtil.isEmpty(cachedToken) && !tokenWithTenant.equals(cachedToken)) {
                    logRefresh("REGISTER", tokenWithTenant, cachedToken, "Refresh a token");
                    builder.setOldToken(cachedToken);
                }

                PushApiClient apiClient = new PushApiClient(context, configuration.getServiceZone());
                apiClient.request(configuration.getAppKey(), builder.build(), new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // The callback receives the provider's raw token without the tenant
                        // suffix, although the server received the suffixed form.
                        notifyResult(PushResult.newSuccess(), newToken);
                    }

                    @Override
                    public void onFailure(ToastPushException e) {
                        // Server failures become code 104 with the exception's message and cause,
                        // and no token.
                        notifyResult(new PushResult(104, e.getMessage(), e), null);
                    }
                });
            }
        });
    }

    /**
     * userId is read when the runnable runs, so the callback sees the value after any fallbacks
     * applied so far.
     */
    private void notifyResult(@NonNull final PushResult result, @Nullable final String token) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(result, token, userId);
            }
        });
    }

    private void logRefresh(@NonNull String operation,
                            @Nullable String afterToken,
                            @NonNull String beforeToken,
                            @NonNull String message) {
        PushAuditLogger.logWithOldToken(
                context,
                operation,
                pushInstance.getPushType(),
                userId,
                afterToken,
                beforeToken,
                message);
    }

    /**
     * The fixed message and the provider's detail message are logged separately; the detail goes
     * into the detailInfo map under "detailMessage".
     */
    private void logError(@NonNull String operation,
                          @Nullable String token,
                          @NonNull String message,
                          @NonNull String detailMessage) {
        final Map<String, Object> detailInfo = new HashMap<>();
        detailInfo.put("detailMessage", detailMessage);
        PushAuditLogger.log(
                context,
                LogLevel.ERROR,
                operation,
                pushInstance.getPushType(),
                userId,
                token,
                message,
                null,
                detailInfo);
    }

    /**
     * Receives the outcome, the raw token (null on failure) and the user id the flow ended with.
     * On an early failure that may still be the original or server-supplied value.
     */
    public interface OnRegisterCallback {

        void onRegister(@NonNull PushResult result,
                        @Nullable String token,
                        @Nullable String userId);
    }
}
