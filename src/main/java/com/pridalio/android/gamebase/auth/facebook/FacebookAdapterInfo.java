package com.pridalio.android.gamebase.auth.facebook;

/**
 * 어댑터의 버전 정보를 갖고 있는 클래스
 */

public class FacebookAdapterInfo {
    /**
     * FacebookAdapter version
     */
    public static final String version = "2.10.0";
}
