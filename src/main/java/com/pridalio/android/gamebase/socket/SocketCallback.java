package com.pridalio.android.gamebase.socket;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.socket.GamebaseSocket;

/**
 * The answer to one request: a response from the server, or an error when none arrived.
 */
public interface SocketCallback {
    void onResponse(@NonNull GamebaseSocket socket, @Nullable SocketResponse response, @Nullable GamebaseException error);
}
