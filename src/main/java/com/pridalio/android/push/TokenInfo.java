/*
 * Holds one token record parsed from a server JSON object: push type, token, user id, country,
 * language, time zone, activation time and agreement flags. Every value is read once in the
 * constructor and then only exposed through getters, and toString renders them back as indented
 * JSON.
 */
package com.pridalio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.push.util.DateUtils;
import com.pridalio.android.push.util.ToStringUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 등록된 Push 타입, Token, 푸시 수신 동의, 등록된 시간 정보를 보유하기 위한 클래스 입니다.<br/>
 */
public class TokenInfo {

    @NonNull
    private final String pushType;
    @NonNull
    private final String token;
    @NonNull
    private final String userId;
    @NonNull
    private final String country;
    @NonNull
    private final String language;
    @NonNull
    private final String timeZone;

    @NonNull
    private final ToastPushAgreement agreement;

    @Nullable
    private Date activatedDateTime;

    public TokenInfo(@NonNull JSONObject object) throws JSONException {

        // Each getString throws JSONException when its key is missing, so a response lacking any
        // of these keys or activatedDateTime fails construction; the server keys uid and
        // timezoneId feed userId and timeZone.
        pushType = object.getString("pushType");
        token = object.getString("token");
        userId = object.getString("uid");
        country = object.getString("country");
        language = object.getString("language");
        timeZone = object.getString("timezoneId");

        // The key is required by getString, and its ISO 8601 text is turned into a Date by
        // DateUtils.
        activatedDateTime = DateUtils.dateFromIso8601String(object.getString("activatedDateTime"));

        // The three flags use optBoolean, so a missing or non-boolean value becomes false instead
        // of failing; a JSON with only isNotificationAgreement set to true yields notifications
        // allowed and both ad flags off.
        agreement = ToastPushAgreement.newBuilder(object.optBoolean("isNotificationAgreement"))
                .setAllowAdvertisements(object.optBoolean("isAdAgreement"))
                .setAllowNightAdvertisements(object.optBoolean("isNightAdAgreement"))
                .build();
    }

    @NonNull
    public String getPushType() {
        return pushType;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    @NonNull
    public String getTimeZone() {
        return timeZone;
    }

    @NonNull
    public ToastPushAgreement getAgreement() {
        return agreement;
    }

    @Nullable
    public Date getActivatedDateTime() {
        return activatedDateTime;
    }

    @Override
    @NonNull
    public String toString() {
        try {
            // Keys follow the getter names rather than the server's, so this output cannot be fed
            // back into the constructor; a null activatedDateTime is left out because
            // JSONObject.put with a null value removes the key.
            JSONObject o = new JSONObject()
                    .put("pushType", pushType)
                    .put("token", token)
                    .put("userId", userId)
                    .put("country", country)
                    .put("language", language)
                    .put("timeZone", timeZone)
                    .put("agreement", ToStringUtils.nestedToString(agreement))
                    .put("activatedDateTime", activatedDateTime);
            // Indents each nested level by two spaces.
            return o.toString(2);
        } catch (JSONException e) {
            // Do nothing.
        }

        // Reached only when building the JSON throws, and falls back to Object's
        // class-name-and-hash form.
        return super.toString();
    }
}
