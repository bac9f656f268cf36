/*
 * Registers a device token. Builder collects the token, push type, agreement, owner and locale,
 * and build hands the builder itself to the request; getBody turns those values into the POST
 * body. parseResponse runs only after a successful header, records the agreement in
 * PushPreferences and returns the token that was sent, reading nothing from the reply.
 */
package com.pridalio.android.push.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.push.ToastPushAgreement;
import com.pridalio.android.push.internal.PushPreferences;
import com.pridalio.android.push.ttia.PushUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a token with its owner, locale and agreement to the app key's tokens; an old token, when
 * given, is replaced by the new one. On success the agreement is kept as the push type's last one.
 * The answer is the registered token.
 */
public final class RegisterTokenRequest extends PushApiRequest<String> {
    /**
     * The builder is kept, not copied, so setters called on it after build still change what this
     * request sends, except the agreement.
     */
    @NonNull
    private final Builder values;
    @NonNull
    private final ToastPushAgreement agreement;

    private RegisterTokenRequest(@NonNull Builder values) {
        this.values = values;
        // Read once here, so later setAgreement calls do not reach this request; setAgreement must
        // come before build, since a null agreement makes getBody throw NullPointerException,
        // which the client reports as a failure.
        this.agreement = values.agreement;
    }

    @NonNull
    public static Builder newBuilder(@NonNull String token) {
        return new Builder(token);
    }

    @NonNull
    @Override
    String getMethod() {
        return "POST";
    }

    @NonNull
    @Override
    String buildUrl(@NonNull String appKey, @NonNull ServiceZone zone) {
        return PushUrlBuilder.buildAppKeyUrl(appKey, zone);
    }

    @NonNull
    @Override
    JSONObject getBody() throws JSONException {
        // put with a null value leaves that key out, as putOpt does for oldToken, so an unset user
        // id, device id, country, language or time zone is absent from the body rather than sent
        // as null.
        return new JSONObject()
                .put("pushType", values.pushType)
                .put("token", values.token)
                .put("uid", values.userId)
                .put("deviceId", values.deviceId)
                .put("country", values.country)
                .put("language", values.language)
                .put("timezoneId", values.timeZone)
                .put("isNotificationAgreement", agreement.isAllowNotifications())
                .put("isAdAgreement", agreement.isAllowAdvertisements())
                .put("isNightAdAgreement", agreement.isAllowNightAdvertisements())
                .putOpt("oldToken", values.oldToken);
    }

    @Override
    String parseResponse(@NonNull Context context, @NonNull JSONObject response) {
        // Saved under the push type, so a later registration for the same type replaces it; this
        // runs on the client's worker thread before onSuccess.
        PushPreferences.getPreferences(context).putAgreement(values.pushType, agreement);
        return values.token;
    }

    public static final class Builder {
        private final String token;
        private String oldToken;
        private String pushType;
        private ToastPushAgreement agreement;
        private String country;
        private String language;
        private String timeZone;
        private String userId;
        private String deviceId;

        /**
         * Only the token is taken up front; every other value stays null until its setter is
         * called.
         */
        private Builder(@NonNull String token) {
            this.token = token;
        }

        @NonNull
        public Builder setAgreement(@NonNull ToastPushAgreement agreement) {
            this.agreement = agreement;
            return this;
        }

        @NonNull
        public Builder setCountry(@Nullable String country) {
            this.country = country;
            return this;
        }

        @NonNull
        public Builder setLanguage(@Nullable String language) {
            this.language = language;
            return this;
        }

        @NonNull
        public Builder setDeviceId(@Nullable String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @NonNull
        public Builder setPushType(@NonNull String pushType) {
            this.pushType = pushType;
            return this;
        }

        @NonNull
        public Builder setTimeZone(@Nullable String timeZone) {
            this.timeZone = timeZone;
            return this;
        }

        @NonNull
        public Builder setUserId(@Nullable String userId) {
            this.userId = userId;
            return this;
        }

        @NonNull
        public Builder setOldToken(@Nullable String oldToken) {
            this.oldToken = oldToken;
            return this;
        }

        @NonNull
        public RegisterTokenRequest build() {
            return new RegisterTokenRequest(this);
        }
    }
}
