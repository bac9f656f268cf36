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
    @NonNull
    private final String token;
    @Nullable
    private final String oldToken;
    @Nullable
    private final String pushType;
    @NonNull
    private final ToastPushAgreement agreement;
    @Nullable
    private final String country;
    @Nullable
    private final String language;
    @Nullable
    private final String timeZone;
    @Nullable
    private final String userId;
    @Nullable
    private final String deviceId;

    private RegisterTokenRequest(@NonNull Builder builder) {
        this.token = builder.token;
        this.oldToken = builder.oldToken;
        this.pushType = builder.pushType;
        this.agreement = builder.agreement != null ? builder.agreement : ToastPushAgreement.defaultAgreement();
        this.country = builder.country;
        this.language = builder.language;
        this.timeZone = builder.timeZone;
        this.userId = builder.userId;
        this.deviceId = builder.deviceId;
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
        JSONObject body = new JSONObject()
                .put("pushType", pushType)
                .put("token", token)
                .put("uid", userId)
                .put("deviceId", deviceId)
                .put("country", country)
                .put("language", language)
                .put("timezoneId", timeZone)
                .put("isNotificationAgreement", agreement.isAllowNotifications())
                .put("isAdAgreement", agreement.isAllowAdvertisements())
                .put("isNightAdAgreement", agreement.isAllowNightAdvertisements());
        if (oldToken != null) {
            body.put("oldToken", oldToken);
        }
        return body;
    }

    @Override
    String parseResponse(@NonNull Context context, @NonNull JSONObject response) {
        if (pushType != null) {
            PushPreferences.getPreferences(context).putAgreement(context, pushType, agreement);
        }
        return token;
    }

    public static final class Builder {
        @NonNull
        private final String token;
        @Nullable
        private String oldToken;
        @Nullable
        private String pushType;
        @Nullable
        private ToastPushAgreement agreement;
        @Nullable
        private String country;
        @Nullable
        private String language;
        @Nullable
        private String timeZone;
        @Nullable
        private String userId;
        @Nullable
        private String deviceId;

        private Builder(@NonNull String token) {
            this.token = token;
        }

        @NonNull
        public Builder setAgreement(@Nullable ToastPushAgreement agreement) {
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
        public Builder setPushType(@Nullable String pushType) {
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
