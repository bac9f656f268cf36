/*
 * Stands in for the game's server (the Gamebase API), which the SDK reaches over one WebSocket: it
 * answers launching and launching status, IdP and token login, logout, withdrawal, temporary
 * withdrawal and its cancel, setUserMeta and completePurchase. It listens on 127.0.0.1 with a free
 * port, keeps users, tokens, user meta and purchases in memory, and reads the app's settings from
 * the console data file (see Console).
 */
package com.pridalio.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each text frame is one JSON request {"header":{transactionId, serviceName, apiId, ...},
 * "parameters":{...}}; the reply's header carries the same transactionId and the result, the API's
 * own fields sit at the top level of the reply.
 */
public final class GameServer {
    /** Result codes of the failures this server answers. */
    public static final int UNKNOWN_APP_ID = -4000001, INVALID_APP_KEY = -4000002, BAD_REQUEST = -4000004,
            UNKNOWN_API = -4040001, INVALID_TOKEN = -4010001, ALREADY_WITHDRAWN = -4100401,
            NOT_TEMPORARILY_WITHDRAWN = -4100402;

    /** Turns JSON values into Map, List, Long (whole numbers) or Double, Boolean and String. */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final JsonObject console = Console.load();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, String> userIdByIdpUser = new HashMap<>();
    private final Map<String, String> userIdByToken = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Socket socket = new Socket();
    private volatile boolean silent;

    private static final class User {
        final String userId;
        final String idpKey;
        final Map<String, Object> meta = new LinkedHashMap<>();
        final List<String> purchases = new ArrayList<>();
        Long gracePeriodDate;
        boolean withdrawn;

        User(String userId, String idpKey) {
            this.userId = userId;
            this.idpKey = idpKey;
        }
    }

    private final class Socket extends WebSocketServer {
        Socket() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (!silent) {
                conn.send(answer(message));
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    /** Starts listening and returns once the port is open. */
    public GameServer start() {
        socket.start();
        try {
            if (started.await(10, TimeUnit.SECONDS)) {
                return this;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new IllegalStateException("The game server did not start");
    }

    /** The URL the SDK connects to, {@code ws://127.0.0.1:PORT}. */
    public String getUrl() {
        return "ws://127.0.0.1:" + socket.getPort();
    }

    /** While silent, the server takes requests but never answers them (to test time-outs). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The console settings the server answers from; a change holds for the next requests. */
    public JsonObject getConsole() {
        return console;
    }

    /** The user id of the user who logged in with this IdP token, or null (also after a withdrawal). */
    public synchronized String userIdOf(String providerName, String idpAccessToken) {
        return userIdByIdpUser.get(providerName + '\n' + idpAccessToken);
    }

    /** A copy of the user's merged meta data (see GSON); empty for an unknown user. */
    public synchronized Map<String, Object> userMeta(String userId) {
        User user = usersById.get(userId);
        return user == null ? new LinkedHashMap<>() : new LinkedHashMap<>(user.meta);
    }

    /** The paymentSeq values of the user's completed purchases, in order; empty for an unknown user. */
    public synchronized List<String> completedPurchases(String userId) {
        User user = usersById.get(userId);
        return user == null ? new ArrayList<>() : new ArrayList<>(user.purchases);
    }

    public synchronized boolean isWithdrawn(String userId) {
        User user = usersById.get(userId);
        return user != null && user.withdrawn;
    }

    public synchronized boolean isTemporarilyWithdrawn(String userId) {
        User user = usersById.get(userId);
        return user != null && !user.withdrawn && user.gracePeriodDate != null;
    }

    synchronized String answer(String message) {
        JsonElement transactionId = JsonNull.INSTANCE;
        JsonObject reply;
        try {
            JsonObject request = JsonParser.parseString(message).getAsJsonObject();
            JsonObject header = request.getAsJsonObject("header");
            transactionId = header.get("transactionId");
            reply = dispatch(text(header, "serviceName") + "/" + text(header, "apiId"), header,
                    request.has("parameters") ? request.getAsJsonObject("parameters") : new JsonObject());
        } catch (RuntimeException e) {
            reply = fail(BAD_REQUEST, "The request is not a valid request object: " + e);
        }
        reply.getAsJsonObject("header").add("transactionId", transactionId);
        return reply.toString();
    }

    private JsonObject dispatch(String api, JsonObject header, JsonObject params) {
        String accessToken = firstText(params, header, "accessToken");
        String userId = text(params, "userId");
        if (api.startsWith("launching/getLaunching")) {
            String appId = firstText(params, header, "appId");
            if (!text(console, "appId").equals(appId)) {
                return fail(UNKNOWN_APP_ID, "Unknown appId: " + appId);
            }
            JsonObject fields = new JsonObject();
            fields.add("status", console.getAsJsonObject("launching").get("status").deepCopy());
            if (api.equals("launching/getLaunching")) {
                fields.add("idP", console.get("idP").deepCopy());
                JsonObject iap = new JsonObject();
                iap.add("appKey", console.getAsJsonObject("iap").get("appKey"));
                fields.add("iap", iap);
                fields.add("internalReport", console.get("internalReport").deepCopy());
            }
            return ok(fields);
        }
        if (api.startsWith("auth/") && !text(console, "appKey").equals(text(params, "appKey"))) {
            return fail(INVALID_APP_KEY, "Invalid appKey: " + text(params, "appKey"));
        }
        if (api.equals("auth/idPLogin")) {
            JsonObject credential = params.getAsJsonObject("credential");
            String key = text(credential, "providerName") + '\n' + text(credential, "accessToken");
            User user = usersById.get(userIdByIdpUser.get(key));
            if (user == null) {
                user = new User("GB" + (usersById.size() + 1), key);
                usersById.put(user.userId, user);
                userIdByIdpUser.put(key, user.userId);
            }
            return ok(loginFields(user));
        }
        if (api.equals("auth/withdraw") && isWithdrawn(userId)) {
            return fail(ALREADY_WITHDRAWN, "User " + userId + " has already withdrawn");
        }
        User user = accessToken == null ? null : usersById.get(userIdByToken.get(accessToken));
        if (user == null || user.withdrawn || (userId != null && !user.userId.equals(userId))) {
            return fail(INVALID_TOKEN, "Unknown or expired accessToken");
        }
        JsonObject fields = new JsonObject();
        switch (api) {
            case "auth/tokenLogin":
                userIdByToken.remove(accessToken);
                return ok(loginFields(user));
            case "auth/logout":
                userIdByToken.remove(accessToken);
                return ok(fields);
            case "auth/withdraw":
                user.withdrawn = true;
                userIdByIdpUser.remove(user.idpKey);
                userIdByToken.values().removeIf(user.userId::equals);
                return ok(fields);
            case "auth/temporaryWithdrawal":
                if (user.gracePeriodDate == null) {
                    user.gracePeriodDate = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7);
                }
                fields.add("temporaryWithdrawal", temporaryWithdrawalInfo(user));
                return ok(fields);
            case "auth/cancelTemporaryWithdrawal":
                if (user.gracePeriodDate == null) {
                    return fail(NOT_TEMPORARILY_WITHDRAWN, "User " + userId + " is not under temporary withdrawal");
                }
                user.gracePeriodDate = null;
                return ok(fields);
            case "presence/setUserMeta":
                for (Map.Entry<String, JsonElement> entry : params.getAsJsonObject("userMetaData").entrySet()) {
                    user.meta.put(entry.getKey(), GSON.fromJson(entry.getValue(), Object.class));
                }
                return ok(fields);
            case "presence/completePurchase":
                user.purchases.add(params.get("paymentSeq").getAsString());
                return ok(fields);
            default:
                return fail(UNKNOWN_API, "Unknown API " + api);
        }
    }

    /** Issues a fresh token for the user; a user under temporary withdrawal gets its info too. */
    private JsonObject loginFields(User user) {
        String token = UUID.randomUUID().toString();
        userIdByToken.put(token, user.userId);
        JsonObject fields = new JsonObject();
        fields.addProperty("userId", user.userId);
        fields.addProperty("accessToken", token);
        if (user.gracePeriodDate != null) {
            fields.add("temporaryWithdrawal", temporaryWithdrawalInfo(user));
        }
        return fields;
    }

    private static JsonObject temporaryWithdrawalInfo(User user) {
        JsonObject info = new JsonObject();
        info.addProperty("gracePeriodDate", user.gracePeriodDate);
        return info;
    }

    private static JsonObject ok(JsonObject fields) {
        return reply(true, 0, "SUCCESS", fields);
    }

    private static JsonObject fail(int code, String message) {
        return reply(false, code, message, new JsonObject());
    }

    private static JsonObject reply(boolean successful, int code, String message, JsonObject reply) {
        JsonObject header = ReplyHeader.of(successful, code, message);
        header.addProperty("repeatable", false);
        header.addProperty("waitingTerms", false);
        reply.add("header", header);
        return reply;
    }

    /** A primitive member as text (numbers too), or null when absent or not a primitive. */
    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String firstText(JsonObject first, JsonObject second, String name) {
        String value = text(first, name);
        return value != null ? value : text(second, name);
    }
}
