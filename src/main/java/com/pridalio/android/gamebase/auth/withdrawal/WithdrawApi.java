package com.pridalio.android.gamebase.auth.withdrawal;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * Permanent account withdrawal, separate from TemporaryWithdrawalApi. AuthWithdraw implements
 * both.
 */
public interface WithdrawApi {
    /**
     * 계정 삭제를 위한 콜백 함수 정의
     */
    interface WithdrawCallback {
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
     * 계정의 회원 탈퇴를 요청한다.
     *
     * @param accessToken AccessToken
     * @param callback 서비스에서 탈퇴 완료 후 알림을 받는 콜백 함수
     */
    void requestWithdraw(@NonNull String userId, @NonNull String accessToken, @NonNull WithdrawCallback callback);
}
