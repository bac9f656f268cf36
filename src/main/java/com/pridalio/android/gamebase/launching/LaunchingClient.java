/*
 * Sends two launching requests over the shared game web socket and hands the parsed result to the
 * caller's callback. setConfig should be called before either request method, because each request
 * is built from the wrap number, timestamp and request parameter of the stored settings, plus the
 * server API version and app id from the system info singleton. The reply comes back later through
 * an inner socket callback. That callback turns a transport error, a server-side failure or a
 * successful JSON body into one `onCallback(data, error)` call.
 */
package com.pridalio.android.gamebase.launching;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.GamebaseWebSocket;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.socket.GamebaseSocket;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.Preconditions;
import com.pridalio.android.gamebase.socket.SocketCallback;
import com.pridalio.android.gamebase.socket.SocketResponse;
import com.pridalio.android.gamebase.launching.request.GetLaunchingRequest;
import com.pridalio.android.gamebase.launching.request.GetLaunchingStatusRequest;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;

public final class LaunchingClient {

    private static final String TAG = "LaunchingClient";

    /**
     * Set by setConfig and read again on every request, so swapping it affects only requests sent
     * afterwards.
     */
    private LaunchingSettings config;

    public void setConfig(@NonNull LaunchingSettings config) {
        this.config = config;
    }

    /**
     * Fetches the full launching info asynchronously. On success the callback gets a parsed
     * LaunchingInfo and a null error. On failure it gets null data and an exception.
     */
    public void requestGetLaunching2(@Nullable final GamebaseDataCallback<LaunchingInfo> callback) {
        Logger.d(TAG, "requestGetLaunching()");

        // define callback
        SocketCallback innerCallback = new SocketCallback() {
            @Override
            public void onResponse(@NonNull GamebaseSocket socket,
                             @Nullable SocketResponse response, @Nullable GamebaseException error) {
                // A transport-level error is passed straight through with null data, and the
                // response is not examined.
                if (error != null) {
                    if (callback != null) {
                        callback.onCallback(null, error);
                    }
                    return;
                }

                // With no transport error a response is required, so a missing one is treated as a
                // broken precondition rather than reported through the callback.
                Preconditions.checkNotNull(response, "response");

                LaunchingInfo resultData = null;
                GamebaseException resultError = null;
                // If success
                if (response.isSuccess()) {
                    Logger.v(TAG, "Request getLaunching successful.");
                    // The whole JSON body is mapped onto LaunchingInfo.
                    resultData = ValueObject.fromJson(response.getJsonString(), LaunchingInfo.class);
                } else {
                    Logger.v(TAG, "Request getLaunching failed (" + response.getJsonString() + ")");
                    // The exception is tagged with this class name and the "getLaunching" API
                    // name, and resultData stays null. The callback therefore receives exactly one
                    // non-null argument.
                    resultError = response.createException("com.pridalio.android.gamebase.launching.LaunchingClient", "getLaunching");
                }

                // A null callback makes this fire-and-forget; the outcome is still logged above.
                if (callback != null) {
                    callback.onCallback(resultData, resultError);
                }
            }
        };

        // make and request data object
        String wrapNo = (config != null) ? config.getWrapNo() : null;
        long timestamp = (config != null) ? config.getTimestamp() : 0L;
        GetLaunchingRequest request = new GetLaunchingRequest(wrapNo, timestamp,
                GamebaseSystemInfo.getInstance().getServerApiVersion(),
                GamebaseSystemInfo.getInstance().getAppId(),
                config.getRequestParameter());

        // Returns at once; the outcome is delivered later through innerCallback.
        GamebaseWebSocket.getInstance().request(request, innerCallback);
    }

    /**
     * Same flow as requestGetLaunching2, but the callback receives only the launching status.
     */
    public void requestGetLaunchingStatus2(@Nullable final GamebaseDataCallback<LaunchingStatus> callback) {
        Logger.d(TAG, "requestGetLaunchingStatus()");

        // define callback
        SocketCallback innerCallback = new SocketCallback() {
            @Override
            public void onResponse(@NonNull GamebaseSocket socket,
                             @Nullable SocketResponse response, @Nullable GamebaseException error) {
                if (error != null) {
                    if (callback != null) {
                        callback.onCallback(null, error);
                    }
                    return;
                }

                Preconditions.checkNotNull(response, "response");

                LaunchingStatus resultData = null;
                GamebaseException resultError = null;
                // If success
                if (response.isSuccess()) {
                    Logger.v(TAG, "Request getLaunchingStatus successful.");
                    // The status reply is parsed with the LaunchingInfo schema, and only its
                    // status part is kept.
                    resultData = ValueObject.fromJson(response.getJsonString(), LaunchingInfo.class).getStatus();
                } else {
                    Logger.v(TAG, "Request getLaunchingStatus failed (" + response.getJsonString() + ")");
                    // Failures are labelled "getLaunchingStatus" so they can be told apart from
                    // full launching failures.
                    resultError = response.createException("com.pridalio.android.gamebase.launching.LaunchingClient", "getLaunchingStatus");
                }

                if (callback != null) {
                    callback.onCallback(resultData, resultError);
                }
            }
        };

        // make and request data object
        String wrapNo = (config != null) ? config.getWrapNo() : null;
        long timestamp = (config != null) ? config.getTimestamp() : 0L;
        GetLaunchingStatusRequest request = new GetLaunchingStatusRequest(wrapNo, timestamp,
                GamebaseSystemInfo.getInstance().getServerApiVersion(),
                GamebaseSystemInfo.getInstance().getAppId(),
                config.getRequestParameter());

        GamebaseWebSocket.getInstance().request(request, innerCallback);
    }

}
