/*
 * Asks the user to install or update a separate store-service app before a purchase.
 * updateOrInstall checks through PackageManager whether the service package is present and picks
 * the update or install text to match. It then shows a dialog that cannot be dismissed without
 * choosing a button. The positive button opens a download page with a VIEW intent, and the
 * negative button reports a user-cancel result. The listener is called only on cancel or when the
 * activity fails to start, so a successful launch reports nothing.
 */
package com.pridalio.android.toastgb.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;

public class ToastGbAppInstaller {
    /**
     * This package is only checked for presence; its version is never examined.
     */
    private static final String ONE_STORE_SERVICE_PACKAGE = "com.skt.skaf.OA00018282";
    private static final String ONE_STORE_DOWNLOAD_URL = "http://m.onestore.co.kr/mobilepoc/etc/downloadGuide.omp";
    private static final String ONE_STORE_DOWNLOAD_ACTION_NAME = "android.intent.action.VIEW";

    private static final String INSTALL_MESSAGE = "원스토어 서비스 설치 후 구매가 가능합니다.\n원스토어 서비스를 설치하시겠습니까?";
    private static final String UPDATE_MESSAGE = "원스토어 서비스 업데이트 후 구매가 가능합니다.\n원스토어 서비스를 업데이트하시겠습니까?";
    private static final String INSTALL_BUTTON_MESSAGE = "설치";
    private static final String UPDATE_BUTTON_MESSAGE = "업데이트";
    private static final String CANCEL_BUTTON_MESSAGE = "취소";

    private static final String TAG = "ToastGbAppInstaller";

    /**
     * Shows a dialog, so it needs a live activity on the UI thread. Any result arrives later
     * through the listener, not as a return value.
     */
    public static void updateOrInstall(@NonNull final Activity activity, @NonNull final ToastGbAppInstallFinishedListener appInstallFinishedListener) {
        if (isServiceInstalled(activity)) {
            showUpdateOrInstallDialog(activity, UPDATE_MESSAGE, UPDATE_BUTTON_MESSAGE, appInstallFinishedListener);
        } else {
            showUpdateOrInstallDialog(activity, INSTALL_MESSAGE, INSTALL_BUTTON_MESSAGE, appInstallFinishedListener);
        }
    }

    private static boolean isServiceInstalled(@NonNull Context context) {
        // Uses the application context's PackageManager, and treats a null manager as "not
        // installed".
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        if (packageManager == null) {
            return false;
        }

        try {
            // getPackageInfo throws NameNotFoundException for an absent package, and that becomes
            // false; flags 0 ask for no extra package data.
            return packageManager.getPackageInfo(ONE_STORE_SERVICE_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void showUpdateOrInstallDialog(@NonNull final Activity activity, @NonNull String withMessage, @NonNull String withPositiveButton, @NonNull final ToastGbAppInstallFinishedListener installFinishedListener) {
        // setCancelable(false) blocks dismissal by back press or an outside touch, so the user has
        // to pick one of the two buttons.
        new AlertDialog.Builder(activity)
                .setMessage(withMessage)
                .setPositiveButton(withPositiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(ONE_STORE_DOWNLOAD_ACTION_NAME);
                            intent.setData(Uri.parse(ONE_STORE_DOWNLOAD_URL));
                            // startActivity throws ActivityNotFoundException when no app handles
                            // the intent; the catch turns it into an ERROR result that carries the
                            // exception.
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            installFinishedListener.onAppInstallFinished(ToastGbAppInstallResult.newError(e));
                        }
                    }
                })
                .setNegativeButton(CANCEL_BUTTON_MESSAGE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installFinishedListener.onAppInstallFinished(ToastGbAppInstallResult.newUserCanceled());
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Callback for the install prompt. It receives either a cancel result or an error result.
     */
    public interface ToastGbAppInstallFinishedListener {
        void onAppInstallFinished(@NonNull ToastGbAppInstallResult result);
    }


}
