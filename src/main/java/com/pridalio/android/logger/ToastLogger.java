package com.pridalio.android.logger;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.util.ManifestUtilityKt;
import com.pridalio.android.util.Validate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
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
    public static final String DEFAULT_COLLECTOR_URL = "https://api-logncrash.cloud.pridalio.com/v2/log";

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

    /**
     * The app's own logger.
     */
    @NonNull
    public static ToastLogger getInstance() {
        return sInstance;
    }

    public ToastLogger() {
    }

    /**
     * Binds the logger to an app key. Calling it again replaces the key for later logs.
     */
    public synchronized void initialize(@NonNull Context context, @NonNull String appKey) {
        Validate.notNull(context, "context is null");
        Validate.notNullOrEmpty(appKey, "appKey is null or empty");
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        this.appKey = appKey;
    }

    public synchronized boolean isInitialized() {
        return appKey != null;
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
    public void log(@NonNull LogLevel level, @Nullable String message, @Nullable Map<String, ?> fields) {
        Validate.notNull(level, "level is null");
        final Context currentContext;
        final String currentAppKey;
        synchronized (this) {
            currentContext = context;
            currentAppKey = appKey;
        }
        final LogEntry entry = new LogEntry(currentAppKey == null ? "" : currentAppKey,
                level, message, fields, System.currentTimeMillis());
        if (currentContext == null || currentAppKey == null) {
            sender.execute(() -> notifyError(entry, new IllegalStateException("ToastLogger is not initialized.")));
            return;
        }
        // Read on the caller's thread, per log, so a URL set after initialize is used.
        final String collectorUrl = ManifestUtilityKt.getMetaString(
                currentContext, COLLECTOR_URL_KEY, DEFAULT_COLLECTOR_URL, false).getFirst();
        sender.execute(() -> send(collectorUrl, entry));
    }

    private void send(@NonNull String collectorUrl, @NonNull LogEntry entry) {
        HttpURLConnection connection = null;
        try {
            byte[] body = entry.toJson().toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(collectorUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                readFully(connection.getInputStream());
                notifySuccess(entry);
            } else {
                String answer = readFully(connection.getErrorStream());
                notifyError(entry, new IOException("The collector refused the log: HTTP " + status + " " + answer));
            }
        } catch (Exception e) {
            notifyError(entry, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @NonNull
    private static String readFully(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void notifySuccess(@NonNull LogEntry entry) {
        ToastLoggerListener current = listener;
        if (current != null) {
            current.onSuccess(entry);
        }
    }

    private void notifyError(@NonNull LogEntry entry, @NonNull Exception error) {
        ToastLoggerListener current = listener;
        if (current != null) {
            current.onError(entry, error);
        } else {
            Log.w(TAG, "Failed to send " + entry + ": " + error);
        }
    }
}
