package com.pridalio.android.push.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.gamebase.base.util.ManifestUtilityKt;
import com.pridalio.android.push.PushLog;
import com.pridalio.android.push.ToastPushException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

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

    public static final String META_SERVER_URL = "com.pridalio.push.server_url";

    private static final int TIMEOUT_MILLIS = 10_000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "push-api");
            thread.setDaemon(true);
            return thread;
        }
    });

    @NonNull
    private final Context context;
    @NonNull
    private final ServiceZone zone;

    /**
     * A null zone means the real service.
     */
    public PushApiClient(@NonNull Context context, @Nullable ServiceZone zone) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.zone = zone != null ? zone : ServiceZone.REAL;
    }

    public <T> void request(@NonNull final String appKey,
                            @NonNull final PushApiRequest<T> request,
                            @NonNull final ApiCallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = execute(appKey, request);
                } catch (ToastPushException e) {
                    PushLog.w(TAG, e.getMessage());
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    private <T> T execute(@NonNull String appKey, @NonNull PushApiRequest<T> request) throws ToastPushException {
        String url;
        try {
            url = serverUrl(request.buildUrl(appKey, zone));
        } catch (IllegalArgumentException e) {
            throw new ToastPushException("Invalid request: " + e.getMessage(), e);
        }
        PushLog.d(TAG, request.getMethod() + " " + url);

        HttpURLConnection connection = null;
        int status;
        String text;
        try {
            JSONObject body = request.getBody();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            text = in != null ? readAll(in) : "";
        } catch (IOException | JSONException e) {
            throw new ToastPushException("Push API call failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        JSONObject response;
        JSONObject header;
        try {
            response = new JSONObject(text);
            header = response.getJSONObject("header");
        } catch (JSONException e) {
            throw new ToastPushException("Unreadable push API answer (HTTP " + status + "): " + text, e);
        }
        if (!header.optBoolean("isSuccessful")) {
            throw new ToastPushException("Push API failure (HTTP " + status + ", resultCode "
                    + header.optInt("resultCode") + "): " + header.optString("resultMessage"));
        }
        try {
            return request.parseResponse(context, response);
        } catch (JSONException e) {
            throw new ToastPushException("Unreadable push API answer: " + e.getMessage(), e);
        }
    }

    /**
     * Applies the server URL setting to a built URL.
     */
    @NonNull
    private String serverUrl(@NonNull String url) {
        String base = ManifestUtilityKt.getMetaString(context, META_SERVER_URL, null, false).getFirst();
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

    @NonNull
    private static String readAll(@NonNull InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
