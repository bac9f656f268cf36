/*
 * Removes the device's most recently cached token from the push server and reports the outcome
 * through an UnregisterTokenCallback on the UI thread. execute reads the cached token, appends the
 * tenant id when a tenant is set, and sends one UnregisterTokenRequest through a PushApiClient
 * built for the configured service zone and app key. When no token is cached, it reports success
 * without any network call.
 */
package com.pridalio.android.push.flow;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.push.PushResult;
import com.pridalio.android.push.ToastPushConfiguration;
import com.pridalio.android.push.ToastPushException;
import com.pridalio.android.push.ToastPushInstance;
import com.pridalio.android.push.ToastPushTenant;
import com.pridalio.android.push.UnregisterTokenCallback;
import com.pridalio.android.push.api.ApiCallback;
import com.pridalio.android.push.api.PushApiClient;
import com.pridalio.android.push.api.UnregisterTokenRequest;
import com.pridalio.android.push.audit.PushAuditLogger;
import com.pridalio.android.util.UiThreadHelper;

public final class UnregisterTokenFlow implements Flow {

    @NonNull
    private final Context context;

    @NonNull
    private final ToastPushInstance pushInstance;

    @Nullable
    private final ToastPushTenant tenant;

    @NonNull
    private final UnregisterTokenCallback callback;

    public UnregisterTokenFlow(@NonNull Context context,
                               @NonNull ToastPushInstance pushInstance,
                               @Nullable ToastPushTenant tenant,
                               @NonNull UnregisterTokenCallback callback) {
        this.context = context;
        this.pushInstance = pushInstance;
        this.tenant = tenant;
        this.callback = callback;
    }

    @AnyThread
    @Override
    public void execute() {
        ToastPushConfiguration configuration = pushInstance.getConfiguration();

        String token = pushInstance.getLatestToken();
        if (TextUtils.isEmpty(token)) {
            // No cached token is treated as already unregistered: the result uses the SUCCESS code
            // with an explanatory message and a null token. Callers cannot tell this apart from a
            // real unregistration by the code alone.
            notifyResult(new PushResult(PushResult.SUCCESS, "Already a token has been unregistered."), null);
            return;
        }

        // Uses the same "#tenant=" suffix that RegisterTokenFlow registered, e.g. "abc" with
        // tenant id "t1" becomes "abc#tenant=t1".
        if (tenant != null) {
            token += ("#tenant=" + tenant.getId());
        }

        // Argument order here is push type then token, the reverse of QueryTokenInfoRequest's
        // constructor.
        UnregisterTokenRequest unregisterTokenApiRequest = new UnregisterTokenRequest(pushInstance.getPushType(), token);
        PushApiClient apiClient = new PushApiClient(context, configuration.getServiceZone());
        apiClient.request(configuration.getAppKey(), unregisterTokenApiRequest, new ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // On success the server's response string, not the token, is passed as the
                // callback's token argument.
                notifyResult(PushResult.newSuccess(), response);
            }

            @Override
            public void onFailure(ToastPushException e) {
                // Any API failure becomes code 104 with the exception's message and cause, and a
                // null token.
                notifyResult(new PushResult(104, e.getMessage(), e), null);
            }
        });
    }

    /**
     * The callback is always posted to the UI thread, including for the early no-token result.
     */
    private void notifyResult(@NonNull final PushResult result, @Nullable final String token) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onUnregister(result, token);
            }
        });
    }

    private void logError(@NonNull String operation,
                          @Nullable String pushProvider,
                          @Nullable String token,
                          @NonNull String message) {
        PushAuditLogger.logError(
                context,
                operation,
                pushInstance.getPushType(),
                pushProvider,
                token,
                message,
                null);
    }
}
