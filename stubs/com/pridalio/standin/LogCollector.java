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

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes logs POSTed as one JSON object each to {@value #PATH} on 127.0.0.1 and keeps them in
 * memory, only for an app key the console knows ("logger.appKey" and "internalReport.appKey"):
 * any other key gets 403, a body that is not a JSON object 400.
 */
public final class LogCollector {
    private static final String PATH = "/v2/log";
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private final Gson gson = new Gson();
    private final Set<String> knownAppKeys;
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private HttpServer server;

    public LogCollector() {
        JsonObject console = Console.load();
        knownAppKeys = Set.of(console.getAsJsonObject("logger").get("appKey").getAsString(),
                console.getAsJsonObject("internalReport").get("appKey").getAsString());
    }

    public synchronized LogCollector start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext(PATH, this::handle);
            server.start();
        }
        return this;
    }

    /**
     * The URL to give ToastLogger (its collector URL setting), e.g. http://127.0.0.1:PORT/v2/log.
     */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /**
     * The logs taken so far, oldest first, each as parsed from its JSON (numbers are Doubles).
     */
    public synchronized List<Map<String, Object>> getLogs() {
        return new ArrayList<>(logs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JsonElement body;
            try {
                body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null || !body.isJsonObject()) {
                answer(exchange, 400, "The body is not a JSON object.");
                return;
            }
            JsonElement appKey = body.getAsJsonObject().get("appKey");
            if (appKey == null || !appKey.isJsonPrimitive() || !knownAppKeys.contains(appKey.getAsString())) {
                answer(exchange, 403, "Unknown app key: " + appKey);
                return;
            }
            synchronized (this) {
                logs.add(gson.fromJson(body, MAP_TYPE));
            }
            answer(exchange, 200, "SUCCESS");
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("header", ReplyHeader.of(status == 200, status, message));
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
