package com.pridalio.android.gamebase.internal;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

/**
 * A part of the SDK that GamebaseCore creates at initialize and tells of each launching info.
 */
public abstract class InternalComponent {
    public abstract void onLaunchingInfoUpdate(@NonNull LaunchingInfo launchingInfo);
}
