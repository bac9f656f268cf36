/*
 * Runs each PushApiRequest on a shared pool of daemon threads. request hands the call to the pool;
 * execute builds the URL, sends the optional JSON body, reads the whole reply and checks its
 * header; then the request's own parser turns a successful reply into the callback's result. Every
 * failure along the way becomes one ToastPushException that is logged and passed to onFailure, and
 * no callback runs on the caller's thread.
 */
package com.pridalio.android.push.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.gamebase.base.util.ManifestUtilityKt;
import com.pridalio.android.push.PushLog;
import com.pridalio.android.push.ToastPushException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the push API over HTTP on a worker thread and answers through {@link ApiCallback} on that
 * thread. Every answer carries a header {isSuccessful, resultCode, resultMessage}; a failed header,
 * an unreadable answer or no answer at all reaches {@link ApiCallback#onFailure}.
 * <p>
 * The meta-data {@code com.pridalio.push.server_url}, when set (e.g. {@code http://127.0.0.1:8080}),
 * replaces the scheme and host of the URLs {@link com.pridalio.android.push.ttia.PushUrlBuilder}
 * builds.
 */
public final class PushApiClient {
    private static final String TAG = "PushApiClient";
    private static final int TIMEOUT_MILLIS = 10_000;

    /**
     * Static, so all clients share one pool; a cached pool starts threads as needed, so concurrent
     * calls do not wait behind each other, and daemon threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "push-api");
        thread.setDaemon(true);
        return thread;
    });

    @NonNull
    private final Context context;
    @NonNull
    private final ServiceZone zone;

    public PushApiClient(@NonNull Context context, @NonNull ServiceZone zone) {
        this.context = context;
        this.zone = zone;
    }

    public <T> void request(@NonNull String appKey, @NonNull PushApiRequest<T> request, @NonNull ApiCallback<T> callback) {
        EXECUTOR.execute(() -> {
            T result;
            try {
                result = execute(appKey, request);
            } catch (ToastPushException e) {
                PushLog.w(TAG, e.getMessage());
                callback.onFailure(e);
                return;
            }
            // Called outside the try, so an exception thrown by onSuccess itself is not turned
            // into an onFailure call.
            callback.onSuccess(result);
        });
    }

    private <T> T execute(@NonNull String appKey, @NonNull PushApiRequest<T> request) throws ToastPushException {
        // Kept outside the try so the catch can append whatever reply text was read, e.g. an HTML
        // error page that failed to parse as JSON.
        String text = null;
        try {
            String url = serverUrl(request.buildUrl(appKey, zone));
            PushLog.d(TAG, request.getMethod() + " " + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            JSONObject body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // From status 400 up the error stream is read, and it may be null; the text then stays
            // empty, new JSONObject("") throws, and the call fails.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            text = "";
            if (in != null) {
                try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                    text = scanner.hasNext() ? scanner.next() : "";
                }
            }
            connection.disconnect();
            JSONObject response = new JSONObject(text);
            JSONObject header = response.getJSONObject("header");
            // optBoolean gives false when isSuccessful is absent, so only an explicit true passes;
            // a reply without a header object already threw in getJSONObject.
            if (!header.optBoolean("isSuccessful")) {
                throw new ToastPushException("Push API failure (HTTP " + status + ", resultCode "
                        + header.optInt("resultCode") + "): " + header.optString("resultMessage"));
            }
            return request.parseResponse(context, response);
        } catch (IOException | JSONException | RuntimeException e) {
            throw new ToastPushException("Push API call failed: " + e.getMessage() + (text != null ? ": " + text : ""), e);
        }
    }

    /**
     * Applies the server URL setting to a built URL.
     */
    @NonNull
    private String serverUrl(@NonNull String url) {
        String base = ManifestUtilityKt.getMetaString(context, "com.pridalio.push.server_url", null, false).getFirst();
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        Uri server = Uri.parse(base.trim());
        return Uri.parse(url).buildUpon()
                .scheme(server.getScheme())
                .encodedAuthority(server.getEncodedAuthority())
                .build()
                .toString();
    }
}
