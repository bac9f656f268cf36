/*
 * Tracks which of the application's activities are resumed, using lifecycle callbacks, and reports
 * the app as active while any are. The resume, pause and destroy callbacks add to and remove from
 * a static set, and isActive checks whether the set is empty. Every access to the set holds the
 * AppState class monitor, the same lock the static synchronized methods take. register must run
 * before isActive means anything; until then it returns false.
 */
package com.pridalio.android.gamebase.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Whether the app is active: one of its activities is resumed. {@link #register(Application)}
 * starts the tracking; an activity already resumed at that moment counts from its next resume.
 */
public final class AppState {
    /**
     * Weak keys let a collected activity drop out of the set even if its pause was never seen.
     */
    private static final Set<Activity> sResumed = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    @Nullable
    private static Application sApplication;

    private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Locks the same monitor as the static synchronized methods, so updates and isActive
            // never overlap.
            synchronized (AppState.class) {
                sResumed.add(activity);
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            synchronized (AppState.class) {
                // Switching from activity A to B pauses A before B resumes, so isActive is briefly
                // false in between.
                sResumed.remove(activity);
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            synchronized (AppState.class) {
                // Covers an activity destroyed without a pause being seen, so it does not keep the
                // app counted as active.
                sResumed.remove(activity);
            }
        }
    };

    private AppState() {
    }

    /**
     * Tracks the application's activities; calling it again for the same application does nothing.
     */
    public static synchronized void register(@NonNull Application application) {
        if (sApplication == application) {
            return;
        }
        if (sApplication != null) {
            // The old application's callbacks are removed so its activities no longer change the
            // set.
            sApplication.unregisterActivityLifecycleCallbacks(CALLBACKS);
        }
        // Cleared because the entries belong to the previous application; this is also why an
        // activity already resumed now counts only from its next resume.
        sResumed.clear();
        sApplication = application;
        application.registerActivityLifecycleCallbacks(CALLBACKS);
    }

    public static synchronized boolean isActive() {
        return !sResumed.isEmpty();
    }
}
