/*
 * Keeps a single WebSocket client and runs all connection work on one sender thread, so connect
 * and request take effect in call order and the client field needs no lock. request tags each
 * frame with a new transaction id, records the callback in a pending map together with the client
 * it was sent on, and arms a timeout on a separate timer thread. Whichever of the server's answer,
 * the timeout or the close of that client reaches complete first removes the entry and delivers;
 * the later ones find nothing. Every callback is posted to the main looper.
 */
package com.pridalio.android.gamebase;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.socket.GamebaseSocket;
import com.pridalio.android.gamebase.socket.SocketCallback;
import com.pridalio.android.gamebase.socket.SocketRequest;
import com.pridalio.android.gamebase.socket.SocketResponse;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The one WebSocket connection to the game's server. Each request is one JSON frame; the answer
 * with the same transaction id, a time-out or a connection failure reaches the request's callback
 * on the main thread.
 */
public final class GamebaseWebSocket extends GamebaseSocket {
    private static final String TAG = "GamebaseWebSocket";
    public static final String DEFAULT_SERVER_URL = "wss://api-gamebase.cloud.pridalio.com";
    /**
     * How long ensureOpen waits for the handshake before throwing IOException.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 5;

    private static GamebaseWebSocket sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps requests in call order; a blocking connect of up to five seconds also holds
     * back every request queued behind it.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Timeouts fire on their own thread, so they still run while the sender is blocked connecting.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id "1"; ids are unique for the life of this instance.
     */
    private final AtomicLong transactionIds = new AtomicLong();
    private volatile String serverUrl = DEFAULT_SERVER_URL;
    /** Touched only on the sender thread. */
    private WebSocketClient client;

    private GamebaseWebSocket() {
    }

    @NonNull
    public static synchronized GamebaseWebSocket getInstance() {
        if (sInstance == null) {
            sInstance = new GamebaseWebSocket();
        }
        return sInstance;
    }

    /**
     * Points the socket at url and opens the connection in the background; a connection to
     * another url is closed first. A failure here is only logged: the next request reports it.
     */
    public void connect(@NonNull final String url) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Moving to another url closes the old client; its onClose then fails the requests
                // still waiting on it.
                if (!url.equals(serverUrl) && client != null) {
                    client.close();
                    client = null;
                }
                // Stored even if opening fails below, so the next request dials the new url again.
                serverUrl = url;
                try {
                    ensureOpen();
                } catch (IOException | InterruptedException e) {
                    Logger.w(TAG, "connect(" + url + ") failed: " + e.getMessage());
                }
            }
        });
    }

    public void request(@NonNull final SocketRequest request, @NonNull final SocketCallback callback) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Made on the sender thread, so the ids follow the order in which requests are
                // sent.
                final String transactionId = String.valueOf(transactionIds.incrementAndGet());
                Pending entry = null;
                try {
                    WebSocketClient open = ensureOpen();
                    // The entry remembers its client so onClose fails only requests sent on that
                    // connection.
                    entry = new Pending(callback, open);
                    // Registered before the frame is sent, so an answer arriving at once on the
                    // client's thread finds its entry.
                    pending.put(transactionId, entry);
                    // If the answer arrives before this assignment, complete finds no timeout to
                    // cancel; the timer then runs later, finds no entry and does nothing.
                    entry.timeout = timer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            complete(transactionId, null, GamebaseError.newErrorWithAppendMessage(TAG,
                                    GamebaseError.SOCKET_RESPONSE_TIMEOUT, request.getApiId()));
                        }
                    }, request.getTimeoutSeconds(), TimeUnit.SECONDS);
                    Logger.d(TAG, "request(" + request.getApiId() + ", " + transactionId + ")");
                    // send can throw if the connection dropped after ensureOpen; the catch below
                    // handles it.
                    open.send(request.toJsonString(transactionId));
                } catch (Exception e) {
                    GamebaseException error = GamebaseError.newErrorWithAppendMessage(TAG,
                            GamebaseError.SOCKET_ERROR, serverUrl, e);
                    // A request that was sent may already have its answer (the connection closed).
                    if (entry == null) {
                        // entry is still null only when the failure came before registration (e.g.
                        // the connection could not open), so nothing is pending and the callback
                        // gets the error directly.
                        deliver(callback, null, error);
                    } else {
                        // Going through complete makes sure the callback runs once, even if the
                        // timeout or onClose already delivered.
                        complete(transactionId, null, error);
                    }
                }
            }
        });
    }

    private WebSocketClient ensureOpen() throws IOException, InterruptedException {
        // Only an open client is reused; a closed or never-opened one is replaced by a new
        // connection.
        if (client != null && client.isOpen()) {
            return client;
        }
        client = new Client(URI.create(serverUrl));
        // On failure the field is reset, so the next call dials again instead of reusing a dead
        // client.
        if (!client.connectBlocking(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            client = null;
            throw new IOException("Could not connect to " + serverUrl);
        }
        return client;
    }

    private void complete(String transactionId, SocketResponse response, GamebaseException error) {
        // ConcurrentHashMap.remove is atomic, so of racing completions for one id only one gets
        // the entry and delivers.
        Pending entry = pending.remove(transactionId);
        if (entry == null) {
            return;
        }
        if (entry.timeout != null) {
            // false: a timeout task that is already running is not interrupted; it will find no
            // entry.
            entry.timeout.cancel(false);
        }
        deliver(entry.callback, response, error);
    }

    private void deliver(final SocketCallback callback, final SocketResponse response, final GamebaseException error) {
        // Posting makes every callback run on the main thread, including errors raised on the
        // sender or timer threads.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(GamebaseWebSocket.this, response, error);
            }
        });
    }

    private static final class Pending {
        final SocketCallback callback;
        final WebSocketClient client;
        /**
         * Volatile because it is written on the sender thread after the entry is visible in the
         * map and read by complete on other threads.
         */
        volatile ScheduledFuture<?> timeout;

        Pending(SocketCallback callback, WebSocketClient client) {
            this.callback = callback;
            this.client = client;
        }
    }

    private final class Client extends WebSocketClient {
        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            Logger.d(TAG, "connected to " + getURI());
        }

        @Override
        public void onMessage(String message) {
            try {
                // An unreadable frame is only logged; its request keeps waiting until its timeout
                // fires.
                SocketResponse response = new SocketResponse(message);
                complete(response.getTransactionId(), response, null);
            } catch (RuntimeException e) {
                Logger.w(TAG, "Unreadable frame: " + message);
            }
        }

        /**
         * Every request still waiting on this connection fails: its answer can no longer arrive.
         * Requests sent on a newer connection wait on.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            Logger.d(TAG, "closed(" + code + ", " + reason + ")");
            // Iterating a ConcurrentHashMap while complete removes entries is allowed and throws
            // no ConcurrentModificationException.
            for (Map.Entry<String, Pending> entry : pending.entrySet()) {
                if (entry.getValue().client == this) {
                    complete(entry.getKey(), null, GamebaseError.newErrorWithAppendMessage(TAG,
                            GamebaseError.SOCKET_ERROR, "connection closed: " + reason));
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            // Only logs; pending requests are failed by onClose or by their timeout, not here.
            Logger.w(TAG, "socket error: " + ex.getMessage());
        }
    }
}
