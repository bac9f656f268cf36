/*
 * Stands in for com.facebook.GraphRequest (Facebook Android SDK): a Graph API request. Only the
 * "me" request exists; it is answered from the access token, with no network.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The "me" request answers {"id": the token's user id, "name": a name made from it}; of the
 * "fields" parameter only id and name are known, other fields are left out.
 */
public final class GraphRequest {
    /** Graph error code for a missing or expired token. */
    static final int ERROR_INVALID_TOKEN = 190;

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
    }

    public Bundle getParameters() {
        return new Bundle(parameters);
    }

    /**
     * Answers on the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answerMe();
                FacebookSdk.log("me request: " + response);
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse answerMe() {
        if (accessToken == null) {
            return new GraphResponse(this, null,
                    new FacebookRequestError(ERROR_INVALID_TOKEN, "An access token is required to request /me."));
        }
        if (accessToken.isExpired()) {
            return new GraphResponse(this, null,
                    new FacebookRequestError(ERROR_INVALID_TOKEN, "The access token has expired."));
        }
        Set<String> fields = requestedFields();
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            if (fields.isEmpty() || fields.contains("name")) {
                me.put("name", "Facebook User " + accessToken.getUserId());
            }
        } catch (JSONException e) {
            return new GraphResponse(this, null, new FacebookRequestError(-1, e.getMessage()));
        }
        return new GraphResponse(this, me, null);
    }

    private Set<String> requestedFields() {
        Set<String> fields = new LinkedHashSet<>();
        String list = parameters.getString("fields");
        if (list != null) {
            for (String field : list.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
