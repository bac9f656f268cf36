package com.pridalio.android.gamebase.base.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Builds a plain notification of a push message: title, body, sound and priority. Set the public
 * fields after {@link #initialize()}. The colour, icon and picture fields are taken but not shown.
 * <ul>
 * <li>soundName: "default", or the name of a raw resource of the app;</li>
 * <li>priority: MIN, LOW, DEFAULT, HIGH or MAX.</li>
 * </ul>
 */
public final class NotificationBuilder {
    private static final String CHANNEL_ID = "gamebase_push";
    private static final String DEFAULT_SOUND = "default";

    public String title;
    public String body;
    public String soundName;
    public String titleColor;
    public String bodyColor;
    public String bgColor;
    public String iconUrl;
    public String miniIconLabel;
    public String miniIconName;
    public String bigPictureUrl;
    public String priority;

    @NonNull
    private final Context context;
    @Nullable
    private PendingIntent contentIntent;

    private NotificationBuilder(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static NotificationBuilder from(@NonNull Context context) {
        return new NotificationBuilder(context.getApplicationContext());
    }

    /**
     * Resets the message: the app's label as title, an empty body, the default sound.
     */
    public void initialize() {
        title = PushUtil.getDefaultTitle(context);
        body = "";
        soundName = DEFAULT_SOUND;
        priority = null;
        contentIntent = null;
    }

    /**
     * A tap starts contentIntent; launchIntent is not used.
     */
    public void setIntents(@Nullable PendingIntent contentIntent, @Nullable Intent launchIntent) {
        this.contentIntent = contentIntent;
    }

    @NonNull
    @SuppressWarnings("deprecation")
    public Notification build() {
        Uri sound = soundUri();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = sound == null ? CHANNEL_ID : CHANNEL_ID + "_" + soundName;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(channelId) == null) {
                // A channel's sound is fixed once it exists, so there is one channel per sound.
                NotificationChannel channel = new NotificationChannel(channelId, "Push notifications",
                        NotificationManager.IMPORTANCE_DEFAULT);
                if (sound != null) {
                    channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context).setPriority(priority());
            if (sound != null) {
                builder.setSound(sound);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }

        int icon = context.getApplicationInfo().icon;
        return builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * The raw resource named by soundName; null for the default sound or an unknown name.
     */
    @Nullable
    private Uri soundUri() {
        int id = TextUtils.isEmpty(soundName) || DEFAULT_SOUND.equals(soundName) ? 0
                : context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        return id == 0 ? null : Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
    }

    @SuppressWarnings("deprecation")
    private int priority() {
        switch (priority == null ? "" : priority.toUpperCase(Locale.US)) {
            case "MIN":
                return Notification.PRIORITY_MIN;
            case "LOW":
                return Notification.PRIORITY_LOW;
            case "HIGH":
                return Notification.PRIORITY_HIGH;
            case "MAX":
                return Notification.PRIORITY_MAX;
            default:
                return Notification.PRIORITY_DEFAULT;
        }
    }
}
