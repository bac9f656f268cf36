/*
 * Stands in for the log collector (the Log & Crash service's HTTP API that ToastLogger posts to).
 */
package com.pridalio.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes logs POSTed as one JSON object each to {@value #PATH} on 127.0.0.1 and keeps them in
 * memory. A log is taken only for an app key the console knows ("logger.appKey" and
 * "internalReport.appKey"); any other key gets 403, a body that is not a JSON object 400, another
 * method 405.
 */
public final class LogCollector {
    public static final String PATH = "/v2/log";
    /** Key of the app key in a log, as ToastLogger writes it. */
    public static final String APP_KEY = "appKey";

    private static final String CONSOLE = "/com/pridalio/standin/console.json";
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private final Gson gson = new Gson();
    private final Set<String> knownAppKeys;
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private HttpServer server;

    public LogCollector() {
        JsonObject console = readConsole();
        Set<String> keys = new HashSet<>();
        keys.add(console.getAsJsonObject("logger").get("appKey").getAsString());
        keys.add(console.getAsJsonObject("internalReport").get("appKey").getAsString());
        knownAppKeys = Collections.unmodifiableSet(keys);
    }

    private static JsonObject readConsole() {
        InputStream in = LogCollector.class.getResourceAsStream(CONSOLE);
        if (in == null) {
            throw new IllegalStateException("Console file " + CONSOLE + " is not on the class path.");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + CONSOLE, e);
        }
    }

    public synchronized LogCollector start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The URL to give ToastLogger (its collector URL setting), e.g. http://127.0.0.1:PORT/v2/log.
     */
    public synchronized String getUrl() {
        if (server == null) {
            throw new IllegalStateException("LogCollector is not started.");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /**
     * The logs taken so far, oldest first, each as parsed from its JSON (numbers are Doubles).
     */
    public synchronized List<Map<String, Object>> getLogs() {
        return new ArrayList<>(logs);
    }

    /**
     * Blocks until at least {@code count} logs are kept or the time-out passes, then returns the
     * logs kept so far.
     */
    public synchronized List<Map<String, Object>> awaitLogs(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (logs.size() < count && left > 0) {
            wait(left);
            left = deadline - System.currentTimeMillis();
        }
        return new ArrayList<>(logs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, -1, "Only POST is accepted.");
                return;
            }
            JsonElement body;
            try {
                body = JsonParser.parseString(readBody(exchange.getRequestBody()));
            } catch (RuntimeException e) {
                answer(exchange, 400, -2, "The body is not JSON.");
                return;
            }
            if (!body.isJsonObject()) {
                answer(exchange, 400, -2, "The body is not a JSON object.");
                return;
            }
            JsonElement appKey = body.getAsJsonObject().get(APP_KEY);
            if (appKey == null || !appKey.isJsonPrimitive() || !knownAppKeys.contains(appKey.getAsString())) {
                String shown = appKey == null ? "none" : appKey.isJsonPrimitive() ? appKey.getAsString() : appKey.toString();
                answer(exchange, 403, -3, "Unknown app key: " + shown);
                return;
            }
            Map<String, Object> log = gson.fromJson(body, MAP_TYPE);
            synchronized (this) {
                logs.add(log);
                notifyAll();
            }
            answer(exchange, 200, 0, "SUCCESS");
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void answer(HttpExchange exchange, int status, int resultCode, String message) throws IOException {
        JsonObject header = new JsonObject();
        header.addProperty("isSuccessful", status == 200);
        header.addProperty("resultCode", resultCode);
        header.addProperty("resultMessage", message);
        JsonObject answer = new JsonObject();
        answer.add("header", header);
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
