package com.pridalio.android.gamebase.base.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import androidx.annotation.NonNull;

import java.util.List;

public final class PushUtil {

    private PushUtil() {
    }

    /**
     * The app's label, the title of a push without one; the package name when the app has no label.
     */
    @NonNull
    public static String getDefaultTitle(@NonNull Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info != null ? info.loadLabel(context.getPackageManager()) : null;
        return label != null && label.length() > 0 ? label.toString() : context.getPackageName();
    }

    /**
     * Whether the app's process runs in the foreground, i.e. the user sees one of its screens.
     */
    public static boolean isForeground(@NonNull Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if ((process.pid == pid || packageName.equals(process.processName))
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
