/*
 * Stands in for com.facebook.GraphResponse (Facebook Android SDK): the answer to a Graph request.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * Either a JSON object or an error.
 */
public final class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? 200 : error.getErrorCode())
                + ", graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
