package com.pridalio.android.gamebase.socket;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * The server's answer to one request. The whole frame is kept as text; the header says whether
 * the request succeeded.
 */
public class SocketResponse {
    @NonNull
    private final String jsonString;
    @NonNull
    private final JsonObject header;

    /**
     * Throws the unchecked JsonParseException or IllegalStateException for a frame that is not a
     * JSON object.
     */
    public SocketResponse(@NonNull String jsonString) {
        this.jsonString = jsonString;
        JsonObject frame = JsonParser.parseString(jsonString).getAsJsonObject();
        this.header = frame.has("header") ? frame.getAsJsonObject("header") : new JsonObject();
    }

    @Nullable
    public String getTransactionId() {
        return string("transactionId");
    }

    public boolean isSuccess() {
        return header.has("isSuccessful") && header.get("isSuccessful").getAsBoolean();
    }

    public int getResultCode() {
        return header.has("resultCode") ? header.get("resultCode").getAsInt() : 0;
    }

    @Nullable
    public String getMessage() {
        return string("resultMessage");
    }

    public boolean isRepeatable() {
        return header.has("repeatable") && header.get("repeatable").getAsBoolean();
    }

    public boolean isWaitingTerms() {
        return header.has("waitingTerms") && header.get("waitingTerms").getAsBoolean();
    }

    @NonNull
    public String getJsonString() {
        return jsonString;
    }

    /**
     * A SERVER_ERROR whose cause carries the server's own result code and message.
     */
    @NonNull
    public GamebaseException createException(@NonNull String className, @NonNull String apiName) {
        GamebaseException serverError = new GamebaseException(className, getResultCode(), getMessage(), null);
        return GamebaseError.newErrorWithAppendMessage(className, GamebaseError.SERVER_ERROR,
                apiName + " failed: " + getMessage(), serverError);
    }

    @NonNull
    @Override
    public String toString() {
        return jsonString;
    }

    @Nullable
    private String string(String key) {
        return header.has(key) && !header.get(key).isJsonNull() ? header.get(key).getAsString() : null;
    }
}
