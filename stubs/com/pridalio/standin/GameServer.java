// Stands in for the game's server (the Gamebase API), which the SDK reaches over one WebSocket: it
// answers launching and launching status, IdP and token login, logout, withdrawal, temporary
// withdrawal and its cancel, setUserMeta and completePurchase. It listens on 127.0.0.1 with a free
// port, keeps users, tokens, user meta and purchases in memory, and reads the app's settings from
// the console data file (see Console).
package com.pridalio.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game server stand-in. Each text frame is one JSON request
 * {@code {"header":{"transactionId","serviceName","apiId",...},"parameters":{...}}} and gets one JSON
 * reply whose header carries the same transactionId, isSuccessful, resultCode, resultMessage,
 * repeatable and waitingTerms; the API's own fields sit at the top level of the reply.
 */
public final class GameServer {
    /** Result codes of the failures this server answers. */
    public static final int UNKNOWN_APP_ID = -4000001;
    public static final int INVALID_APP_KEY = -4000002;
    public static final int MISSING_PARAMETER = -4000003;
    public static final int BAD_REQUEST = -4000004;
    public static final int UNKNOWN_API = -4040001;
    public static final int INVALID_TOKEN = -4010001;
    public static final int ALREADY_WITHDRAWN = -4100401;
    public static final int NOT_TEMPORARILY_WITHDRAWN = -4100402;
    public static final int SERVER_ERROR = -5000001;

    /** How long a temporary withdrawal lasts before it would become final. */
    public static final long GRACE_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(7);

    private static final long START_TIMEOUT_SECONDS = 10;

    private final Gson gson = new Gson();
    private final JsonObject console = Console.load();
    private final Object lock = new Object();

    // All state below is guarded by lock.
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, String> userIdByIdpUser = new HashMap<>();
    private final Map<String, String> userIdByToken = new HashMap<>();
    private int userCounter;
    private JsonObject launchingStatus = console.getAsJsonObject("launching").getAsJsonObject("status").deepCopy();

    private final Socket socket = new Socket();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private volatile boolean silent;

    /** One user of the game, kept after a withdrawal so that tests can still read it back. */
    private static final class User {
        final String userId;
        final String providerName;
        final String idpKey;
        final Map<String, Object> meta = new LinkedHashMap<>();
        final List<String> purchases = new ArrayList<>();
        Long gracePeriodDate;
        boolean withdrawn;

        User(String userId, String providerName, String idpKey) {
            this.userId = userId;
            this.providerName = providerName;
            this.idpKey = idpKey;
        }
    }

    /** A reply's outcome: success with its fields, or a failure code and message. */
    private static final class Result {
        final boolean successful;
        final int code;
        final String message;
        final boolean repeatable;
        final JsonObject fields;

        private Result(boolean successful, int code, String message, boolean repeatable, JsonObject fields) {
            this.successful = successful;
            this.code = code;
            this.message = message;
            this.repeatable = repeatable;
            this.fields = fields;
        }

        static Result ok(JsonObject fields) {
            return new Result(true, 0, "SUCCESS", false, fields);
        }

        static Result fail(int code, String message) {
            return new Result(false, code, message, false, new JsonObject());
        }
    }

    private final class Socket extends WebSocketServer {
        Socket() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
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
            if (silent) {
                return;
            }
            String reply = answer(message);
            if (conn.isOpen()) {
                conn.send(reply);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // The server itself failed, e.g. while binding; start() must not wait for nothing.
                startError = ex;
                started.countDown();
            }
        }
    }

    /**
     * Starts listening and returns once the port is open.
     *
     * @throws IllegalStateException when the server does not come up
     */
    public GameServer start() {
        socket.start();
        try {
            if (!started.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Game server did not start in " + START_TIMEOUT_SECONDS + " s");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while the game server started", e);
        }
        if (startError != null) {
            throw new IllegalStateException("Game server failed to start", startError);
        }
        return this;
    }

    /** Closes every connection and the port. */
    public void stop() {
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The URL the SDK connects to, {@code ws://127.0.0.1:PORT}. */
    public String getUrl() {
        return "ws://127.0.0.1:" + socket.getPort();
    }

    /** While silent, the server takes requests but never answers them (to test time-outs). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Changes the launching status that launching and launching status answer from now on. */
    public void setLaunchingStatus(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        synchronized (lock) {
            launchingStatus = status;
        }
    }

    /** The user id of the user who logged in with this IdP token, or null (also after a withdrawal). */
    public String userIdOf(String providerName, String idpAccessToken) {
        synchronized (lock) {
            return userIdByIdpUser.get(idpKey(providerName, idpAccessToken));
        }
    }

    /**
     * A copy of the user's merged meta data; empty for an unknown user. JSON numbers come back as
     * Long when whole and Double otherwise, objects as Map, arrays as List.
     */
    public Map<String, Object> userMeta(String userId) {
        synchronized (lock) {
            User user = usersById.get(userId);
            return user == null ? new LinkedHashMap<>() : new LinkedHashMap<>(user.meta);
        }
    }

    /** The paymentSeq values of the user's completed purchases, in order; empty for an unknown user. */
    public List<String> completedPurchases(String userId) {
        synchronized (lock) {
            User user = usersById.get(userId);
            return user == null ? new ArrayList<>() : new ArrayList<>(user.purchases);
        }
    }

    /** Whether this user withdrew for good. */
    public boolean isWithdrawn(String userId) {
        synchronized (lock) {
            User user = usersById.get(userId);
            return user != null && user.withdrawn;
        }
    }

    /** Whether this user is under temporary withdrawal. */
    public boolean isTemporarilyWithdrawn(String userId) {
        synchronized (lock) {
            User user = usersById.get(userId);
            return user != null && !user.withdrawn && user.gracePeriodDate != null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    /** Builds the reply to one request frame. */
    String answer(String message) {
        JsonElement transactionId = JsonNull.INSTANCE;
        Result result;
        try {
            JsonObject request = JsonParser.parseString(message).getAsJsonObject();
            JsonObject header = request.getAsJsonObject("header");
            if (header == null) {
                result = Result.fail(BAD_REQUEST, "The request has no header");
            } else {
                if (header.has("transactionId")) {
                    transactionId = header.get("transactionId");
                }
                JsonObject parameters = request.has("parameters") && request.get("parameters").isJsonObject()
                        ? request.getAsJsonObject("parameters") : new JsonObject();
                synchronized (lock) {
                    result = dispatch(text(header, "serviceName"), text(header, "apiId"), header, parameters);
                }
            }
        } catch (RuntimeException e) {
            // Parse errors and members of the wrong JSON type end here as well as real faults.
            result = e instanceof JsonParseException || e instanceof IllegalStateException
                    || e instanceof ClassCastException
                    ? Result.fail(BAD_REQUEST, "The request is not a valid request object")
                    : Result.fail(SERVER_ERROR, "The request failed: " + e);
        }
        return gson.toJson(reply(transactionId, result));
    }

    private Result dispatch(String serviceName, String apiId, JsonObject header, JsonObject params) {
        if ("launching".equals(serviceName)) {
            if ("getLaunching".equals(apiId) || "getLaunchingStatus".equals(apiId)) {
                return launching(header, params, "getLaunching".equals(apiId));
            }
        } else if ("auth".equals(serviceName)) {
            String appKey = firstText(params, header, "appKey");
            if (!text(console, "appKey").equals(appKey)) {
                return Result.fail(INVALID_APP_KEY, "Invalid appKey: " + appKey);
            }
            String accessToken = firstText(params, header, "accessToken");
            String userId = text(params, "userId");
            switch (String.valueOf(apiId)) {
                case "idPLogin":
                    return idpLogin(params);
                case "tokenLogin":
                    return tokenLogin(accessToken);
                case "logout":
                    return logout(userId, accessToken);
                case "withdraw":
                    return withdraw(userId, accessToken);
                case "temporaryWithdrawal":
                    return temporaryWithdrawal(userId, accessToken);
                case "cancelTemporaryWithdrawal":
                    return cancelTemporaryWithdrawal(userId, accessToken);
                default:
                    break;
            }
        } else if ("presence".equals(serviceName)) {
            if ("setUserMeta".equals(apiId) || "completePurchase".equals(apiId)) {
                return presence(apiId, firstText(header, params, "accessToken"), text(params, "userId"), params);
            }
        }
        return Result.fail(UNKNOWN_API, "Unknown API " + serviceName + "/" + apiId);
    }

    private Result launching(JsonObject header, JsonObject params, boolean whole) {
        String appId = firstText(params, header, "appId");
        if (!text(console, "appId").equals(appId)) {
            return Result.fail(UNKNOWN_APP_ID, "Unknown appId: " + appId);
        }
        JsonObject fields = new JsonObject();
        fields.add("status", launchingStatus.deepCopy());
        if (whole) {
            fields.add("idP", console.getAsJsonObject("idP").deepCopy());
            JsonObject iap = new JsonObject();
            iap.add("appKey", console.getAsJsonObject("iap").get("appKey"));
            fields.add("iap", iap);
            fields.add("internalReport", console.getAsJsonObject("internalReport").deepCopy());
        }
        return Result.ok(fields);
    }

    private Result idpLogin(JsonObject params) {
        JsonObject credential = params.has("credential") && params.get("credential").isJsonObject()
                ? params.getAsJsonObject("credential") : new JsonObject();
        String providerName = firstText(credential, params, "providerName");
        String idpToken = text(credential, "accessToken");
        if (providerName == null || idpToken == null) {
            return Result.fail(MISSING_PARAMETER, "providerName and credential.accessToken are required");
        }
        String key = idpKey(providerName, idpToken);
        User user = usersById.get(userIdByIdpUser.get(key));
        if (user == null) {
            userCounter++;
            user = new User("GB" + String.format(Locale.ROOT, "%06d", userCounter), providerName, key);
            usersById.put(user.userId, user);
            userIdByIdpUser.put(key, user.userId);
        }
        return Result.ok(loginFields(user));
    }

    private Result tokenLogin(String accessToken) {
        User user = userOfToken(accessToken);
        if (user == null) {
            return Result.fail(INVALID_TOKEN, "Unknown or expired accessToken");
        }
        userIdByToken.remove(accessToken);
        return Result.ok(loginFields(user));
    }

    private Result logout(String userId, String accessToken) {
        User user = userOfToken(accessToken);
        if (user == null || !user.userId.equals(userId)) {
            return Result.fail(INVALID_TOKEN, "The accessToken does not belong to user " + userId);
        }
        userIdByToken.remove(accessToken);
        return Result.ok(new JsonObject());
    }

    private Result withdraw(String userId, String accessToken) {
        User known = userId == null ? null : usersById.get(userId);
        if (known != null && known.withdrawn) {
            return Result.fail(ALREADY_WITHDRAWN, "User " + userId + " has already withdrawn");
        }
        User user = userOfToken(accessToken);
        if (user == null || !user.userId.equals(userId)) {
            return Result.fail(INVALID_TOKEN, "The accessToken does not belong to user " + userId);
        }
        user.withdrawn = true;
        user.gracePeriodDate = null;
        userIdByIdpUser.remove(user.idpKey);
        userIdByToken.values().removeIf(user.userId::equals);
        return Result.ok(new JsonObject());
    }

    private Result temporaryWithdrawal(String userId, String accessToken) {
        User user = userOfToken(accessToken);
        if (user == null || !user.userId.equals(userId)) {
            return Result.fail(INVALID_TOKEN, "The accessToken does not belong to user " + userId);
        }
        if (user.gracePeriodDate == null) {
            user.gracePeriodDate = System.currentTimeMillis() + GRACE_PERIOD_MILLIS;
        }
        JsonObject fields = new JsonObject();
        fields.add("temporaryWithdrawal", temporaryWithdrawalInfo(user));
        return Result.ok(fields);
    }

    private Result cancelTemporaryWithdrawal(String userId, String accessToken) {
        User user = userOfToken(accessToken);
        if (user == null || !user.userId.equals(userId)) {
            return Result.fail(INVALID_TOKEN, "The accessToken does not belong to user " + userId);
        }
        if (user.gracePeriodDate == null) {
            return Result.fail(NOT_TEMPORARILY_WITHDRAWN, "User " + userId + " is not under temporary withdrawal");
        }
        user.gracePeriodDate = null;
        return Result.ok(new JsonObject());
    }

    private Result presence(String apiId, String accessToken, String userId, JsonObject params) {
        User user = userOfToken(accessToken);
        if (user == null || (userId != null && !user.userId.equals(userId))) {
            return Result.fail(INVALID_TOKEN, "Unknown user or accessToken");
        }
        if ("setUserMeta".equals(apiId)) {
            JsonElement meta = params.get("userMetaData");
            if (meta == null || !meta.isJsonObject()) {
                return Result.fail(MISSING_PARAMETER, "userMetaData is required");
            }
            for (Map.Entry<String, JsonElement> entry : meta.getAsJsonObject().entrySet()) {
                user.meta.put(entry.getKey(), toJava(entry.getValue()));
            }
        } else {
            String paymentSeq = text(params, "paymentSeq");
            if (paymentSeq == null) {
                return Result.fail(MISSING_PARAMETER, "paymentSeq is required");
            }
            user.purchases.add(paymentSeq);
        }
        return Result.ok(new JsonObject());
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** Issues a fresh token for the user and returns the login reply fields. */
    private JsonObject loginFields(User user) {
        String token = UUID.randomUUID().toString();
        userIdByToken.put(token, user.userId);
        JsonObject fields = new JsonObject();
        fields.addProperty("userId", user.userId);
        fields.addProperty("accessToken", token);
        fields.addProperty("providerName", user.providerName);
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

    private User userOfToken(String accessToken) {
        if (accessToken == null) {
            return null;
        }
        User user = usersById.get(userIdByToken.get(accessToken));
        return user == null || user.withdrawn ? null : user;
    }

    private static JsonObject reply(JsonElement transactionId, Result result) {
        JsonObject header = new JsonObject();
        header.add("transactionId", transactionId);
        header.addProperty("isSuccessful", result.successful);
        header.addProperty("resultCode", result.code);
        header.addProperty("resultMessage", result.message);
        header.addProperty("repeatable", result.repeatable);
        header.addProperty("waitingTerms", false);
        JsonObject reply = new JsonObject();
        reply.add("header", header);
        for (Map.Entry<String, JsonElement> field : result.fields.entrySet()) {
            reply.add(field.getKey(), field.getValue());
        }
        return reply;
    }

    private static String idpKey(String providerName, String idpAccessToken) {
        return providerName + '\n' + idpAccessToken;
    }

    /** A primitive member as text (numbers too), or null when absent or not a primitive. */
    private static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String firstText(JsonObject first, JsonObject second, String name) {
        String value = text(first, name);
        return value != null ? value : text(second, name);
    }

    /** Turns a JSON value into plain Java values for the read-back getters. */
    private static Object toJava(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return Collections.unmodifiableMap(map);
        }
        if (value.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) value) {
                list.add(toJava(item));
            }
            return Collections.unmodifiableList(list);
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException notWhole) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }
}
