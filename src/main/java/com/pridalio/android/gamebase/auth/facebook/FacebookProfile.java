package com.pridalio.android.gamebase.auth.facebook;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook profile from the Graph "me" request; the id is required, the other fields may be
 * missing.
 */
public class FacebookProfile implements AuthProviderProfile {
    @NonNull
    private final String id;

    public FacebookProfile(@NonNull JSONObject object) throws JSONException {
        this.id = object.getString("id");
    }
}
