/*
 * Binds one push service, its configuration and an optional tenant to the shared push preferences,
 * and runs the token flows with them. Each register, query or unregister call builds a new flow
 * that receives this instance and the tenant held at that moment, then saves the result: a
 * successful registration stores the token per push type and continues into a token info query,
 * and a successful unregistration clears that stored token.
 */
package com.pridalio.android.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.push.flow.QueryTokenInfoFlow;
import com.pridalio.android.push.flow.RegisterTokenFlow;
import com.pridalio.android.push.flow.UnregisterTokenFlow;
import com.pridalio.android.push.internal.PushPreferences;

/**
 * Toast Push SDK 를 사용하기 위한 인스턴스 클래스 입니다.
 * {@link ToastPush#initialize(String, ToastPushConfiguration)} 에서 생성됩니다.
 */
public class ToastPushInstance {

    @NonNull
    private Context context;

    @NonNull
    private PushPreferences preferences;

    @NonNull
    private PushService service;

    @NonNull
    private ToastPushConfiguration configuration;

    /**
     * Held only in memory and null for every new instance, even when preferences still hold a
     * tenant from an earlier run; that one is read through getLatestTenant.
     */
    @Nullable
    private ToastPushTenant tenant;

    public ToastPushInstance(@NonNull Context context, @NonNull PushService service, @NonNull ToastPushConfiguration configuration) {
        this.context = context;
        this.preferences = PushPreferences.getPreferences(context);
        this.service = service;
        this.configuration = configuration;
    }

    @NonNull
    public PushService getService() {
        return service;
    }

    @NonNull
    public String getPushType() {
        return service.getPushType();
    }

    @NonNull
    public ToastPushConfiguration getConfiguration() {
        return configuration;
    }

    @Nullable
    public ToastPushTenant getTenant() {
        return tenant;
    }

    /**
     * Keeps the field and the stored copy in step; passing null clears both, and flows started
     * afterwards get no tenant.
     */
    public void setTenant(@Nullable ToastPushTenant tenant) {
        this.tenant = tenant;
        this.preferences.putTenant(tenant);
    }

    /**
     * Reads the token stored under the current service's push type, so a token saved under another
     * type is not returned.
     */
    @Nullable
    public String getLatestToken() {
        return preferences.getToken(context, service.getPushType());
    }

    @Nullable
    public ToastPushAgreement getLatestAgreement() {
        return preferences.getAgreement(context, service.getPushType());
    }

    @Nullable
    public ToastPushTenant getLatestTenant() {
        return preferences.getTenant();
    }

    public void registerToken(@NonNull final Context context, @Nullable final ToastPushAgreement agreement, @NonNull final RegisterTokenCallback callback) {

        // The tenant is captured when the flow is built, so a later setTenant call does not affect
        // a flow already running.
        final RegisterTokenFlow flow = new RegisterTokenFlow(context, this, agreement, tenant, new RegisterTokenFlow.OnRegisterCallback() {
            @Override
            public void onRegister(@NonNull PushResult result, @Nullable String token, @Nullable String uidForToken) {
                if (result.isSuccess()) {
                    // Stored before the follow-up query starts, so the saved token is updated even
                    // if that query then fails.
                    preferences.putToken(context, getPushType(), token);

                    queryTokenInfo(context, new QueryTokenInfoCallback() {
                        @Override
                        public void onQuery(@NonNull PushResult result, @Nullable TokenInfo tokenInfo) {
                            // The caller gets the query's result, not the registration's: if
                            // registration succeeds but the query fails, the callback reports that
                            // failure with null info while the new token stays stored.
                            callback.onRegister(result, tokenInfo);
                        }
                    });
                } else {
                    // On failure nothing is stored, any token from the flow is dropped, and the
                    // callback gets null info.
                    callback.onRegister(result, null);
                }
            }
        });
        flow.execute();
    }

    public void queryTokenInfo(@NonNull Context context, @NonNull QueryTokenInfoCallback callback) {

        final QueryTokenInfoFlow flow = new QueryTokenInfoFlow(context, this, tenant, callback);
        flow.execute();
    }

    public void unregisterToken(@NonNull final Context context, @NonNull final UnregisterTokenCallback callback) {

        final UnregisterTokenFlow flow = new UnregisterTokenFlow(context, this, tenant, new UnregisterTokenCallback() {
            @Override
            public void onUnregister(@NonNull PushResult result, @Nullable String token) {
                if (result.isSuccess()) {
                    // Only a successful unregistration clears the stored token; on failure the old
                    // token stays, and the result is passed on in both cases.
                    preferences.putToken(context, getPushType(), null);
                }
                callback.onUnregister(result, token);
            }
        });
        flow.execute();
    }
}
