/*
 * Looks up on the push server the information stored for the device's most recently cached token,
 * and hands it to a QueryTokenInfoCallback on the UI thread. execute reads the cached token, push
 * type and configuration from the push instance. It adds the tenant id to the token when a tenant
 * is set and sends one QueryTokenInfoRequest through a new PushApiClient. The early exit and both
 * API outcomes all end in notifyResult, which posts the callback.
 */
package com.pridalio.android.push.flow;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.push.PushResult;
import com.pridalio.android.push.QueryTokenInfoCallback;
import com.pridalio.android.push.ToastPushConfiguration;
import com.pridalio.android.push.ToastPushException;
import com.pridalio.android.push.ToastPushInstance;
import com.pridalio.android.push.ToastPushTenant;
import com.pridalio.android.push.TokenInfo;
import com.pridalio.android.push.api.ApiCallback;
import com.pridalio.android.push.api.PushApiClient;
import com.pridalio.android.push.api.QueryTokenInfoRequest;
import com.pridalio.android.push.audit.PushAuditLogger;
import com.pridalio.android.util.UiThreadHelper;

/**
 * <p>서버에서 Push token에 대한 정보를 가져오는 flow.</p>
 *
 * @see ToastPushInstance
 */
public final class QueryTokenInfoFlow implements Flow {

    @NonNull
    private final Context context;

    @NonNull
    private final ToastPushInstance pushInstance;

    /**
     * When null, the plain cached token is queried; otherwise the tenant's id is appended to it
     * before the request.
     */
    @Nullable
    private final ToastPushTenant tenant;

    @NonNull
    private final QueryTokenInfoCallback callback;

    public QueryTokenInfoFlow(@NonNull Context context,
                              @NonNull ToastPushInstance pushInstance,
                              @Nullable ToastPushTenant tenant,
                              @NonNull QueryTokenInfoCallback callback) {
        this.context = context;
        this.pushInstance = pushInstance;
        this.tenant = tenant;
        this.callback = callback;
    }

    @AnyThread
    @Override
    public void execute() {
        ToastPushConfiguration configuration = pushInstance.getConfiguration();
        String pushType = pushInstance.getPushType();
        String token = pushInstance.getLatestToken();
        // Without a cached token there is nothing to look up, so the flow reports code 105 with a
        // null TokenInfo and makes no network call.
        if (TextUtils.isEmpty(token)) {
            notifyResult(new PushResult(105, "Token has never been registered."), null);
            return;
        }
        // The query uses the same suffixed form that RegisterTokenFlow registers, e.g. token "abc"
        // with tenant id "t1" becomes "abc#tenant=t1".
        if (tenant != null) {
            token += ("#tenant=" + tenant.getId());
        }

        QueryTokenInfoRequest queryTokenInfoApiRequest = new QueryTokenInfoRequest(token, pushType);
        // A fresh client is built per call from the configured service zone, and the app key is
        // passed with the request.
        PushApiClient apiClient = new PushApiClient(context, configuration.getServiceZone());
        apiClient.request(configuration.getAppKey(), queryTokenInfoApiRequest, new ApiCallback<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo tokenInfo) {
                notifyResult(PushResult.newSuccess(), tokenInfo);
            }

            @Override
            public void onFailure(ToastPushException e) {
                // Any API failure becomes code 104 carrying the exception's message and the
                // exception itself, with no TokenInfo.
                notifyResult(new PushResult(104, e.getMessage(), e), null);
            }
        });
    }

    /**
     * Results are posted to the UI thread, so the callback runs there whichever thread execute or
     * the API callback ran on.
     */
    private void notifyResult(@NonNull final PushResult result, @Nullable final TokenInfo tokenInfo) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onQuery(result, tokenInfo);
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
