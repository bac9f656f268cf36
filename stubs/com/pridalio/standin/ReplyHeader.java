/*
 * The header that each stand-in server puts on its answers, as the real servers do.
 */
package com.pridalio.standin;

import com.google.gson.JsonObject;

final class ReplyHeader {
    private ReplyHeader() {
    }

    /** {isSuccessful, resultCode, resultMessage}. */
    static JsonObject of(boolean successful, int code, String message) {
        JsonObject header = new JsonObject();
        header.addProperty("isSuccessful", successful);
        header.addProperty("resultCode", code);
        header.addProperty("resultMessage", message);
        return header;
    }
}
