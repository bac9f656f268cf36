// Stands in for the push server (the push API that the push library's PushApiClient calls, at the
// paths PushUrlBuilder builds). HTTP on 127.0.0.1 with a free port; tokens are kept in memory per
// app key and push type. The app keys it knows come from console.json ("push.appKey").
package com.pridalio.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    public static final int INVALID_REQUEST = 40000;
    public static final int UNKNOWN_APP_KEY = 40401;
    public static final int TOKEN_NOT_FOUND = 40402;
    public static final int METHOD_NOT_ALLOWED = 40500;

    /** One registered token, as the server keeps it. */
    public static final class Registration {
        public final String appKey;
        public final String pushType;
        public final String token;
        public final String tenantId;
        public final String uid;
        public final String deviceId;
        public final String country;
        public final String language;
        public final String timezoneId;
        public final boolean notificationAgreement;
        public final boolean adAgreement;
        public final boolean nightAdAgreement;
        public final String activatedDateTime;

        Registration(String appKey, String pushType, String token, String tenantId, JsonObject body) {
            this.appKey = appKey;
            this.pushType = pushType;
            this.token = token;
            this.tenantId = tenantId;
            this.uid = text(body, "uid");
            this.deviceId = text(body, "deviceId");
            this.country = text(body, "country");
            this.language = text(body, "language");
            this.timezoneId = text(body, "timezoneId");
            this.notificationAgreement = flag(body, "isNotificationAgreement");
            this.adAgreement = flag(body, "isAdAgreement");
            this.nightAdAgreement = flag(body, "isNightAdAgreement");
            this.activatedDateTime = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS)
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("pushType", pushType);
            json.addProperty("token", token);
            json.addProperty("uid", uid);
            json.addProperty("country", country);
            json.addProperty("language", language);
            json.addProperty("timezoneId", timezoneId);
            json.addProperty("activatedDateTime", activatedDateTime);
            json.addProperty("isNotificationAgreement", notificationAgreement);
            json.addProperty("isAdAgreement", adAgreement);
            json.addProperty("isNightAdAgreement", nightAdAgreement);
            if (tenantId != null) {
                json.addProperty("tenantId", tenantId);
            }
            return json;
        }
    }

    private final Set<String> appKeys = new HashSet<>();
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private HttpServer server;

    /** A server that knows the push app key of console.json. */
    public PushServer() {
        appKeys.add(readConsoleAppKey());
    }

    public synchronized PushServer start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The base URL, e.g. http://127.0.0.1:PORT, for the setting com.pridalio.push.server_url. */
    public synchronized String getUrl() {
        if (server == null) {
            throw new IllegalStateException("PushServer is not started.");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The tokens registered under the app key, in registration order. */
    public synchronized List<Registration> getRegistrations(String appKey) {
        List<Registration> result = new ArrayList<>();
        for (Registration registration : registrations.values()) {
            if (registration.appKey.equals(appKey)) {
                result.add(registration);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** The registration of a token (which may carry "#tenant=id"), or null. */
    public synchronized Registration getRegistration(String appKey, String pushType, String token) {
        return registrations.get(key(appKey, pushType, token));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String[] segments = rawPath.substring(PREFIX.length()).split("/");
            String method = exchange.getRequestMethod();
            if (segments.length < 2 || !"tokens".equals(segments[1]) || segments.length > 3) {
                reply(exchange, 404, failure(INVALID_REQUEST, "Unknown path: " + rawPath));
                return;
            }
            String appKey = decode(segments[0]);
            JsonObject answer;
            synchronized (this) {
                if (!appKeys.contains(appKey)) {
                    answer = failure(UNKNOWN_APP_KEY, "Unknown app key: " + appKey);
                } else if (segments.length == 2 && "POST".equals(method)) {
                    answer = register(appKey, readBody(exchange));
                } else if (segments.length == 3 && ("GET".equals(method) || "DELETE".equals(method))) {
                    String token = decode(segments[2]);
                    String pushType = queryParameter(exchange.getRequestURI().getRawQuery(), "pushType");
                    answer = "GET".equals(method) ? query(appKey, pushType, token) : unregister(appKey, pushType, token);
                } else {
                    answer = failure(METHOD_NOT_ALLOWED, method + " is not allowed on " + rawPath);
                }
            }
            reply(exchange, status(answer), answer);
        } catch (RuntimeException e) {
            reply(exchange, 400, failure(INVALID_REQUEST, "Bad request: " + e.getMessage()));
        }
    }

    private JsonObject register(String appKey, JsonObject body) {
        String pushType = text(body, "pushType");
        String token = text(body, "token");
        if (isEmpty(pushType) || isEmpty(token) || token.startsWith(TENANT_MARK)) {
            return failure(INVALID_REQUEST, "pushType and token are required.");
        }
        String oldToken = text(body, "oldToken");
        if (!isEmpty(oldToken)) {
            registrations.remove(key(appKey, pushType, oldToken));
        }
        Registration registration = new Registration(appKey, pushType, rawToken(token), tenant(token), body);
        String key = key(appKey, pushType, token);
        registrations.remove(key);
        registrations.put(key, registration);
        JsonObject answer = success();
        answer.add("token", registration.toJson());
        return answer;
    }

    private JsonObject query(String appKey, String pushType, String token) {
        Registration registration = isEmpty(pushType) ? null : registrations.get(key(appKey, pushType, token));
        if (registration == null) {
            return failure(TOKEN_NOT_FOUND, "No such token.");
        }
        JsonObject answer = success();
        answer.add("token", registration.toJson());
        return answer;
    }

    private JsonObject unregister(String appKey, String pushType, String token) {
        Registration registration = isEmpty(pushType) ? null : registrations.remove(key(appKey, pushType, token));
        if (registration == null) {
            return failure(TOKEN_NOT_FOUND, "No such token.");
        }
        return success();
    }

    private static String key(String appKey, String pushType, String token) {
        String tenant = tenant(token);
        return appKey + '\n' + pushType + '\n' + rawToken(token) + '\n' + (tenant == null ? "" : tenant);
    }

    private static String rawToken(String token) {
        int mark = token.indexOf(TENANT_MARK);
        return mark < 0 ? token : token.substring(0, mark);
    }

    private static String tenant(String token) {
        int mark = token.indexOf(TENANT_MARK);
        return mark < 0 ? null : token.substring(mark + TENANT_MARK.length());
    }

    private static JsonObject success() {
        return answer(true, 0, "SUCCESS");
    }

    private static JsonObject failure(int code, String message) {
        return answer(false, code, message);
    }

    private static JsonObject answer(boolean successful, int code, String message) {
        JsonObject header = new JsonObject();
        header.addProperty("isSuccessful", successful);
        header.addProperty("resultCode", code);
        header.addProperty("resultMessage", message);
        JsonObject answer = new JsonObject();
        answer.add("header", header);
        return answer;
    }

    private static int status(JsonObject answer) {
        JsonObject header = answer.getAsJsonObject("header");
        if (header.get("isSuccessful").getAsBoolean()) {
            return 200;
        }
        switch (header.get("resultCode").getAsInt()) {
            case UNKNOWN_APP_KEY:
            case TOKEN_NOT_FOUND:
                return 404;
            case METHOD_NOT_ALLOWED:
                return 405;
            default:
                return 400;
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && decode(pair.substring(0, eq)).equals(name)) {
                return decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean flag(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String readConsoleAppKey() {
        InputStream in = PushServer.class.getResourceAsStream("/com/pridalio/standin/console.json");
        if (in == null) {
            throw new IllegalStateException("console.json is not on the class path.");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("push").get("appKey").getAsString();
        } catch (IOException e) {
            throw new IllegalStateException("console.json cannot be read.", e);
        }
    }
}
