/*
 * Sends three account requests to the server over the GamebaseWebSocket: permanent withdrawal,
 * temporary withdrawal, and cancellation of a temporary withdrawal. Each request is stamped with
 * the appId and appKey fixed at construction. Each handler answers its callback once: first with
 * any transport error, then with the server result, either turned into an error by
 * AuthErrorFactory or reported as success. Permanent withdrawal treats one extra result code as
 * success, and temporary withdrawal succeeds only when the response body yields
 * TemporaryWithdrawalInfo.
 */
package com.pridalio.android.gamebase.auth.withdrawal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseWebSocket;
import com.pridalio.android.gamebase.auth.AuthErrorFactory;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.request.CancelTemporaryWithdrawalRequest;
import com.pridalio.android.gamebase.auth.request.TemporaryWithdrawalRequest;
import com.pridalio.android.gamebase.auth.request.WithdrawRequest;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.Preconditions;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.socket.GamebaseSocket;
import com.pridalio.android.gamebase.socket.SocketCallback;
import com.pridalio.android.gamebase.socket.SocketResponse;

public class AuthWithdraw implements TemporaryWithdrawalApi, WithdrawApi {
    /** log tag */
    public static final String TAG = "AuthWithdraw";
    /** class full name */
    public static final String CLASS_NAME = "com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw";

    private final GamebaseWebSocket requester;
    private final String appId;
    private final String appKey;

    public AuthWithdraw(GamebaseWebSocket requester, String appId, String appKey) {
        this.requester = requester;
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * 계정의 회원 탈퇴를 요청한다.
     *
     * @param accessToken AccessToken
     * @param callback 서비스에서 탈퇴 완료 후 알림을 받는 콜백 함수
     */
    @Override
    public void requestWithdraw(@NonNull String userId, @NonNull String accessToken, @NonNull final WithdrawCallback callback) {
        Logger.d(TAG, "requestWithdraw()");

        // Only userId is checked here; accessToken goes into WithdrawRequest without a
        // precondition check.
        Preconditions.checkNotNull(userId, "userId");

        WithdrawRequest request = new WithdrawRequest(userId, accessToken, appId, appKey);

        requester.request(request, new SocketCallback() {
            @Override
            public void onResponse(@NonNull GamebaseSocket socket, @Nullable SocketResponse response, @Nullable GamebaseException error) {
                if (error != null) {
                    callback.onError(error);
                    return;
                }

                // A null response past the error check fails this precondition instead of reaching
                // onError.
                Preconditions.checkNotNull(response, "response");

                // 결과 코드 -4100401 은 실패로 처리하지 않는다.
                if (!response.isSuccess() && response.getResultCode() != -4100401) {
                    Logger.v(TAG, "Request withdraw failed (" + response.getJsonString() + ")");
                    GamebaseException e = AuthErrorFactory.create(CLASS_NAME, "withdraw", response);
                    callback.onError(e);
                    return;
                }

                // Reached both on a success result and on a failure that carries result code
                // -4100401, so the caller sees the same onSuccess for both.
                Logger.d(TAG, "Request withdraw successful");
                callback.onSuccess();
            }
        });
    }

    /**
     * Requests temporary withdrawal and, on success, hands the caller the TemporaryWithdrawalInfo
     * parsed from the returned token. userId and accessToken are not checked for null here.
     */
    @Override
    public void requestTemporaryWithdrawal(@NonNull String userId, @NonNull String accessToken, @NonNull final TemporaryCallback callback) {
        Logger.d(TAG, "requestTemporaryWithdrawal()");

        TemporaryWithdrawalRequest request = new TemporaryWithdrawalRequest(userId, accessToken, appId, appKey);

        requester.request(request, new SocketCallback() {
            @Override
            public void onResponse(@NonNull GamebaseSocket socket, @Nullable SocketResponse response, @Nullable GamebaseException error) {
                // Unlike requestWithdraw, the error is judged by Gamebase.isSuccess rather than by
                // a null check, and any error it rejects is forwarded unchanged.
                if (!Gamebase.isSuccess(error)) {
                    callback.onError(error);
                    return;
                }

                // A missing response is turned into AUTH_UNKNOWN_ERROR so that the callback is
                // still answered.
                if (response == null) {
                    callback.onError(GamebaseError.newErrorWithAppendMessage(CLASS_NAME, GamebaseError.AUTH_UNKNOWN_ERROR, "'response' is null!"));
                    return;
                }

                // A success result still needs a token that parses and holds
                // TemporaryWithdrawalInfo. Otherwise it is reported as AUTH_UNKNOWN_ERROR with the
                // whole response text.
                if (response.isSuccess()) {
                    AuthToken authToken = null;
                    try {
                        // A parse failure is only logged. The null authToken then falls into the
                        // AUTH_UNKNOWN_ERROR branch below.
                        authToken = ValueObject.fromJson(response.getJsonString(), AuthToken.class);
                    } catch (Exception e) {
                        Logger.v(TAG, e.getMessage());
                    }

                    if (authToken != null && authToken.getTemporaryWithdrawalInfo() != null) {
                        Logger.d(TAG, "Request temporary withdrawal successful");
                        callback.onSuccess(authToken.getTemporaryWithdrawalInfo());
                    } else {
                        callback.onError(GamebaseError.newErrorWithAppendMessage(CLASS_NAME, GamebaseError.AUTH_UNKNOWN_ERROR, "Failed to get TemporaryWithdrawalInfo from response : " + response.toString()));
                    }
                } else {
                    // The server failure is logged at warning level, and its error is built under
                    // the same "withdraw" API name that requestWithdraw uses.
                    Logger.w(TAG, "Request temporary withdrawal failed (" + response.getJsonString() + ")");
                    GamebaseException e = AuthErrorFactory.create(CLASS_NAME, "withdraw", response);
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Runs the same error and null-response checks as requestTemporaryWithdrawal, but needs
     * nothing from the response beyond its success flag.
     */
    @Override
    public void cancelTemporaryWithdrawal(@NonNull String userId, @NonNull String accessToken, @NonNull final CancelCallback callback) {
        Logger.d(TAG, "cancelTemporaryWithdrawal()");

        CancelTemporaryWithdrawalRequest request = new CancelTemporaryWithdrawalRequest(userId, accessToken, appId, appKey);

        requester.request(request, new SocketCallback() {
            @Override
            public void onResponse(@NonNull GamebaseSocket socket, @Nullable SocketResponse response, @Nullable GamebaseException error) {
                if (!Gamebase.isSuccess(error)) {
                    callback.onError(error);
                    return;
                }

                if (response == null) {
                    callback.onError(GamebaseError.newErrorWithAppendMessage(CLASS_NAME, GamebaseError.AUTH_UNKNOWN_ERROR, "'response' is null!"));
                    return;
                }

                if (response.isSuccess()) {
                    Logger.d(TAG, "Cancel temporary withdrawal successful");
                    callback.onSuccess();
                } else {
                    Logger.w(TAG, "Cancel temporary withdrawal failed (" + response.getJsonString() + ")");
                    // The error for a failed cancellation is also built under the "withdraw" API
                    // name.
                    GamebaseException e = AuthErrorFactory.create(CLASS_NAME, "withdraw", response);
                    callback.onError(e);
                }
            }
        });
    }
}
