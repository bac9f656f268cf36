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

/**
 * The "me" request answers {"id": the token's user id, "name": a name made from it}, whatever
 * fields are asked.
 */
public final class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    /**
     * Answers on the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answerMe();
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse answerMe() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("An access token is required to request /me."));
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.getUserId());
            me.put("name", "Facebook User " + accessToken.getUserId());
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
