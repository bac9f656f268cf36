/*
 * Handles incoming push messages. Any message carrying data extras is turned into a notification
 * that opens the app, but only when the app is not active in the foreground. Title, body, colors,
 * icons, big picture, priority and sound come from extras keys, with missing ones filled with
 * defaults in the same map. The non-empty extras are then copied into a Bundle on the launch
 * intent, so the opened app can read them. The notification is built and posted on a background
 * thread under one fixed id, so each new one replaces the last.
 */
package com.pridalio.android.gamebase.push.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.AppState;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.push.NotificationBuilder;
import com.pridalio.android.gamebase.base.push.PushUtil;
import com.pridalio.android.push.ToastPushMessageReceiver;
import com.pridalio.android.push.message.ToastPushMessage;
import com.pridalio.android.push.message.ToastRemoteMessage;

import java.util.Map;

/**
 * Toast/Google FCM receiver
 */
@Keep
public class PushFCMListener extends ToastPushMessageReceiver {
	private static final String TAG = "PushFCMListener";
	/**
	 * Optional extras keys that customize the notification's look. Each is read with a null
	 * default and applied to the builder only when non-empty.
	 */
	private static final String KEY_TITLE_COLOR = "gamebase_push_title_color";
	private static final String KEY_BODY_COLOR = "gamebase_push_body_color";
	private static final String KEY_BG_COLOR = "gamebase_push_bg_color";
	private static final String KEY_ICON_URL = "gamebase_push_icon_url";
	private static final String KEY_MINI_ICON_LABEL = "gamebase_push_mini_icon_label";
	private static final String KEY_MINI_ICON_NAME = "gamebase_push_mini_icon_name";
	private static final String KEY_BIG_PICTURE_URL = "gamebase_push_big_picture_url";
	private static final String KEY_NOTIFICATION_PRIORITY = "gamebase_push_notification_priority";
	/**
	 * A single fixed id means a newly posted notification always replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * A missing key has its default written back into the map before the default is returned. A
	 * key that is present but empty returns the default without changing the map. Example: with no
	 * "title" key, the default title is stored and returned; with title "", the default is
	 * returned and "" stays in the map.
	 */
	private static String getString(String key, String def, Map<String, String> dataMap) {
		String value = dataMap.get(key);
		if (value != null) {
			return !TextUtils.isEmpty(value) ? value : def;
		} else {
			dataMap.put(key, def);
			return def;
		}
	}

	@Override
	public void onMessageReceived(@NonNull Context context, @NonNull ToastRemoteMessage remoteMessage) {
		Logger.d(TAG, "onMessageReceived()" + remoteMessage.toString());
		// Check if message contains a data payload.
		ToastPushMessage pushMessage = remoteMessage.getMessage();

		// Only messages with data extras produce a notification; a message carrying just a
		// notification body is only logged.
		if (pushMessage.getExtras().size() > 0) {
			Logger.d(TAG, "Message data payload: " + pushMessage.getExtras());
			onNotification(context, remoteMessage);
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getMessage().getBody() != null) {
			Logger.d(TAG, "Message Notification Body: " + remoteMessage.getMessage().getBody());
		}
	}

	protected void onNotification(@NonNull Context context, @NonNull ToastRemoteMessage remoteMessage) {
		Map<String, String> dataMap = remoteMessage.getMessage().getExtras();
		Logger.d(TAG, "onNotification : data : " + dataMap);
		Logger.i(TAG, "FCM_TYPE");
		String body = getString("body", "", dataMap);
		String title = getString("title", PushUtil.getDefaultTitle(context), dataMap);
		// An empty or missing "body" falls back to the "content" key. Because "body" was absent,
		// getString has already stored "" for it.
		if (TextUtils.isEmpty(body)) {
			body = getString("content", "", dataMap);
		}
		String titleColor = getString(KEY_TITLE_COLOR, null, dataMap);
		String bodyColor = getString(KEY_BODY_COLOR, null, dataMap);
		String bgColor = getString(KEY_BG_COLOR, null, dataMap);
		String iconUrl = getString(KEY_ICON_URL, null, dataMap);
		String miniIconLabel = getString(KEY_MINI_ICON_LABEL, null, dataMap);
		String miniIconName = getString(KEY_MINI_ICON_NAME, null, dataMap);
		String bigPictureURL = getString(KEY_BIG_PICTURE_URL, null, dataMap);
		String notificationPriority = getString(KEY_NOTIFICATION_PRIORITY, null, dataMap);

		String soundFileName = null;

		// Compose Sound File Name
		try {
			// A missing "sound" is stored as "". The finally block then replaces any empty or
			// unread name with "default" and writes it back, so the launch extras always carry a
			// sound entry.
			soundFileName = getString("sound", "", dataMap);
		} catch (Exception e) {
			// fall back to the default sound below
		} finally {
			if (TextUtils.isEmpty(soundFileName)) {
				soundFileName = "default";
				dataMap.put("sound", soundFileName);
			}
			Logger.i(TAG, "sound File name : " + soundFileName);
		}

		Bundle bundleExtra = new Bundle();
		try {
			// Only pairs with a non-empty key and value are copied, so the null defaults stored by
			// getString never reach the Bundle.
			for (String k : dataMap.keySet()) {
				String v = dataMap.get(k);
				if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
					bundleExtra.putString(k, v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w(TAG, "Unexpected exception : " + e.getMessage());
		}

		Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The app's own launch intent is copied, so the extras are set on the copy rather than on
		// the one the package manager returned.
		Intent launchIntent = new Intent(resultIntent);
		launchIntent.putExtras(bundleExtra);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a later message update the extras of the
		// same PendingIntent instead of creating a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent resultPendingIntent = getNotificationServiceIntent(context, remoteMessage, pendingIntent);

		// If the app is active and in the foreground, nothing is shown and the message is dropped
		// here.
		if (!AppState.isActive() || !PushUtil.isForeground(context)) {
			Logger.d(TAG, "Set NotificationManager.");
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			final NotificationBuilder notificationBuilder = NotificationBuilder.from(context);
			notificationBuilder.initialize();
			notificationBuilder.setIntents(resultPendingIntent, launchIntent);
			notificationBuilder.title = title;
			notificationBuilder.body = body;
			try {
				// Strip the file extension; a name without one is kept as is.
				int idx = soundFileName.indexOf(".");
				soundFileName = soundFileName.substring(0, idx);
			} catch (Exception e) {
				// no extension
			}
			notificationBuilder.soundName = soundFileName;
			if (!TextUtils.isEmpty(titleColor)) {
				notificationBuilder.titleColor = titleColor;
			}
			if (!TextUtils.isEmpty(bodyColor)) {
				notificationBuilder.bodyColor = bodyColor;
			}
			if (!TextUtils.isEmpty(bgColor)) {
				notificationBuilder.bgColor = bgColor;
			}

			if (!TextUtils.isEmpty(iconUrl)) {
				notificationBuilder.iconUrl = iconUrl;
			}

			if (!TextUtils.isEmpty(miniIconLabel)) {
				notificationBuilder.miniIconLabel = miniIconLabel;
			}

			if (!TextUtils.isEmpty(miniIconName)) {
				notificationBuilder.miniIconName = miniIconName;
			}

			if (!TextUtils.isEmpty(bigPictureURL)) {
				notificationBuilder.bigPictureUrl = bigPictureURL;
			}

			if (!TextUtils.isEmpty(notificationPriority)) {
				notificationBuilder.priority = notificationPriority;
			}

			// Building happens off the calling thread. The previous notification is cancelled
			// before the new one is posted under the same id.
			new Thread(new Runnable() {
				@Override
				public void run() {
					notificationManager.cancel(NOTIFICATION_ID);
					Logger.d(TAG, "start Notification");
					Notification notification = notificationBuilder.build();
					Logger.d(TAG, "end  Notification");
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}).start();
		}
	}
}
