package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The service state the server reports, e.g. code 200 while it runs normally, with a message.
 */
public class LaunchingStatus extends ValueObject {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
