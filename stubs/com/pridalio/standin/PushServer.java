/*
 * Stands in for the push server (the push API that the push library's PushApiClient calls, at the
 * paths PushUrlBuilder builds). HTTP on 127.0.0.1 with a free port; tokens are kept in memory per
 * app key and push type. The app key it knows comes from console.json ("push.appKey").
 */
package com.pridalio.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

/**
 * The API, under /push/v2.3/appkeys/{appKey}/tokens:
 * <ul>
 * <li>POST (JSON body: pushType, token, uid, deviceId, country, language, timezoneId,
 * isNotificationAgreement, isAdAgreement, isNightAdAgreement, optional oldToken): registers the
 * token, replacing oldToken;</li>
 * <li>GET /{token}?pushType=X: the token's info under "token";</li>
 * <li>DELETE /{token}?pushType=X: removes the token.</li>
 * </ul>
 * A token "raw#tenant=id" is kept as the raw token with its tenant apart, and looked up the same
 * way. Each answer has a header {isSuccessful, resultCode, resultMessage}; an unknown app key,
 * token or a bad request gets isSuccessful false and a non-zero code.
 */
public final class PushServer {
    private static final String PREFIX = "/push/v2.3/appkeys/";
    private static final String TENANT_MARK = "#tenant=";
    private static final String[] INFO_FIELDS = {"pushType", "uid", "country", "language", "timezoneId",
            "isNotificationAgreement", "isAdAgreement", "isNightAdAgreement"};

    public static final int INVALID_REQUEST = 40000;
    public static final int UNKNOWN_APP_KEY = 40401;
    public static final int TOKEN_NOT_FOUND = 40402;

    /** One registered token, as the server keeps it. */
    public static final class Registration {
        public final String token;
        public final String tenantId;
        public final String uid;
        public final String activatedDateTime = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        private final JsonObject info = new JsonObject();

        Registration(String token, JsonObject body) {
            int mark = token.indexOf(TENANT_MARK);
            this.token = mark < 0 ? token : token.substring(0, mark);
            this.tenantId = mark < 0 ? null : token.substring(mark + TENANT_MARK.length());
            for (String field : INFO_FIELDS) {
                info.add(field, body.get(field));
            }
            this.uid = info.get("uid").getAsString();
            info.addProperty("token", this.token);
            info.addProperty("activatedDateTime", activatedDateTime);
        }
    }

    private final String appKey = Console.load().getAsJsonObject("push").get("appKey").getAsString();
    private final Map<String, Registration> registrations = new HashMap<>();
    private HttpServer server;

    public synchronized PushServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
        return this;
    }

    /** The base URL, e.g. http://127.0.0.1:PORT, for the setting com.pridalio.push.server_url. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The registration of a token (which may carry "#tenant=id"), or null. */
    public synchronized Registration getRegistration(String appKey, String pushType, String token) {
        return registrations.get(key(appKey, pushType, token));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] segments = exchange.getRequestURI().getRawPath().substring(PREFIX.length()).split("/");
        String method = exchange.getRequestMethod();
        JsonObject answer = answer(INVALID_REQUEST, "Bad request.");
        try {
            if (!"tokens".equals(segments[1])) {
                throw new IllegalArgumentException("unknown path");
            }
            synchronized (this) {
                String key = decode(segments[0]);
                if (!appKey.equals(key)) {
                    answer = answer(UNKNOWN_APP_KEY, "Unknown app key: " + key);
                } else if (segments.length == 2 && "POST".equals(method)) {
                    JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                    String pushType = body.get("pushType").getAsString();
                    if (body.has("oldToken")) {
                        registrations.remove(key(key, pushType, body.get("oldToken").getAsString()));
                    }
                    String token = body.get("token").getAsString();
                    registrations.put(key(key, pushType, token), new Registration(token, body));
                    answer = answer(0, "SUCCESS");
                } else if (segments.length == 3 && ("GET".equals(method) || "DELETE".equals(method))) {
                    String pushType = exchange.getRequestURI().getRawQuery().replaceFirst(".*pushType=([^&]*).*", "$1");
                    String tokenKey = key(key, decode(pushType), decode(segments[2]));
                    Registration registration = "DELETE".equals(method) ? registrations.remove(tokenKey)
                            : registrations.get(tokenKey);
                    answer = registration == null ? answer(TOKEN_NOT_FOUND, "No such token.") : answer(0, "SUCCESS");
                    if (registration != null && "GET".equals(method)) {
                        answer.add("token", registration.info);
                    }
                }
            }
        } catch (RuntimeException e) {
            answer = answer(INVALID_REQUEST, "Bad request: " + e);
        }
        int code = answer.getAsJsonObject("header").get("resultCode").getAsInt();
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code == 0 ? 200 : code / 100, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String key(String appKey, String pushType, String token) {
        return appKey + '\n' + pushType + '\n' + token;
    }

    private static JsonObject answer(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.add("header", ReplyHeader.of(code == 0, code, message));
        return answer;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
