package com.pridalio.android.gamebase.auth.withdrawal;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.base.GamebaseException;

public interface TemporaryWithdrawalApi {
    /**
     * 회원 임시 탈퇴를 위한 콜백 함수 정의
     */
    interface TemporaryCallback {
        /**
         * 성공 시 호출된다.
         */
        void onSuccess(TemporaryWithdrawalInfo temporaryWithdrawalInfo);

        /**
         * 실패 시 호출된다.
         *
         * @param e 에러 정보
         */
        void onError(GamebaseException e);
    }

    /**
     * Asks for a temporary withdrawal of the user. On success the callback gets the
     * TemporaryWithdrawalInfo taken from the server reply.
     */
    void requestTemporaryWithdrawal(@NonNull String userId, @NonNull String accessToken, @NonNull TemporaryCallback callback);

    /**
     * 회원 임시 탈퇴 취소를 위한 콜백 함수 정의
     */
    interface CancelCallback {
        /**
         * 성공 시 호출된다.
         */
        void onSuccess();

        /**
         * 실패 시 호출된다.
         *
         * @param e 에러 정보
         */
        void onError(GamebaseException e);
    }

    /**
     * Cancels a pending temporary withdrawal. Success carries no data; failures come back as a
     * GamebaseException.
     */
    void cancelTemporaryWithdrawal(@NonNull String userId, @NonNull String accessToken, @NonNull CancelCallback callback);
}
