/*
 * Stands in for the game's console: the app's settings (app id, app keys, IdP client ids, IAP items,
 * launching status) that the real servers would read from it. They come from console.json beside
 * this file, which is on the class path as a resource.
 */
package com.pridalio.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class Console {
    private Console() {
    }

    /** Parses console.json; each call returns a new object. */
    public static JsonObject load() {
        try (Reader reader = new InputStreamReader(Console.class.getResourceAsStream("console.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("console.json could not be read", e);
        }
    }
}
