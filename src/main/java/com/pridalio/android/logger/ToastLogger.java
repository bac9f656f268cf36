package com.pridalio.android.logger;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.util.ManifestUtilityKt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends logs as JSON to the log collector, one POST per log, in order, on a background thread.
 * Each logger belongs to one app key; {@link #getInstance()} is the app's own logger, and a
 * library with an app key of its own makes its own instance.
 * <p>
 * The collector's URL is the meta-data {@link #COLLECTOR_URL_KEY}, read when a log is made, or
 * {@link #DEFAULT_COLLECTOR_URL} without it.
 */
public final class ToastLogger {
    private static final String TAG = "ToastLogger";

    public static final String COLLECTOR_URL_KEY = "com.pridalio.logger.collector_url";
    private static final String DEFAULT_COLLECTOR_URL = "https://api-logncrash.cloud.pridalio.com/v2/log";

    private static final int TIMEOUT_MILLIS = 10_000;

    private static final ToastLogger sInstance = new ToastLogger();

    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    @Nullable
    private Context context;
    @Nullable
    private String appKey;
    @Nullable
    private volatile ToastLoggerListener listener;

    @NonNull
    public static ToastLogger getInstance() {
        return sInstance;
    }

    /**
     * Binds the logger to an app key. Calling it again replaces the key for later logs.
     */
    public synchronized void initialize(@NonNull Context context, @NonNull String appKey) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
    }

    @Nullable
    public synchronized String getAppKey() {
        return appKey;
    }

    public void setListener(@Nullable ToastLoggerListener listener) {
        this.listener = listener;
    }

    /**
     * Queues the log for sending. Before {@link #initialize} nothing is sent and the listener hears
     * an error.
     */
    public synchronized void log(@NonNull LogLevel level, @Nullable String message, @Nullable Map<String, ?> fields) {
        LogEntry entry = new LogEntry(appKey == null ? "" : appKey, level, message, fields, System.currentTimeMillis());
        if (appKey == null) {
            sender.execute(() -> send(null, entry));
            return;
        }
        // Read per log, so a URL set after initialize is used.
        String collectorUrl = ManifestUtilityKt.getMetaString(context, COLLECTOR_URL_KEY, DEFAULT_COLLECTOR_URL, false).getFirst();
        sender.execute(() -> send(collectorUrl, entry));
    }

    private void send(@Nullable String collectorUrl, @NonNull LogEntry entry) {
        Exception error = null;
        HttpURLConnection connection = null;
        try {
            if (collectorUrl == null) {
                throw new IllegalStateException("ToastLogger is not initialized.");
            }
            byte[] body = entry.toJson().toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(collectorUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                InputStream answer = connection.getErrorStream();
                Scanner scanner = answer == null ? null : new Scanner(answer, "UTF-8").useDelimiter("\\A");
                error = new IOException("The collector refused the log: HTTP " + status + " "
                        + (scanner != null && scanner.hasNext() ? scanner.next() : ""));
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        ToastLoggerListener current = listener;
        if (error == null) {
            if (current != null) {
                current.onSuccess(entry);
            }
        } else if (current != null) {
            current.onError(entry, error);
        } else {
            Log.w(TAG, "Failed to send " + entry + ": " + error);
        }
    }
}
