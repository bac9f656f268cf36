package com.pridalio.android.push.listener;

/**
 * The common type of the app's push listeners; {@link Type} names the slot each one fills in
 * {@link PushListenerManager}.
 */
public interface PushListener {

    enum Type {
        RECEIVE_MESSAGE
    }
}
