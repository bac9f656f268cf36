// Stands in for the game's console: the app's settings (app id, app keys, IdP client ids, IAP items,
// launching status) that the real servers would read from it. They come from console.json beside
// this file, which is on the class path as a resource.
package com.pridalio.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the console data file shared by the stand-in servers.
 */
public final class Console {
    /** Class path name of the console data file. */
    public static final String RESOURCE = "/com/pridalio/standin/console.json";

    private Console() {
    }

    /**
     * Parses the console data file. Each call returns a new object, so a caller may change it freely.
     *
     * @throws IllegalStateException when the file is not on the class path or does not parse
     */
    public static JsonObject load() {
        InputStream in = Console.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException("Console data " + RESOURCE + " is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Console data " + RESOURCE + " could not be read", e);
        }
    }
}
