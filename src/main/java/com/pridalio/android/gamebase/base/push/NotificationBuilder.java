package com.pridalio.android.gamebase.base.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds the notification of a push message. Set the public fields after {@link #initialize()};
 * {@link #build()} may download the icon and picture, so call it off the main thread.
 * <ul>
 * <li>soundName: "default", or the name of a raw resource of the app;</li>
 * <li>titleColor, bodyColor, bgColor: colors as {@link Color#parseColor} reads them;</li>
 * <li>iconUrl: the large icon; bigPictureUrl: a picture shown when expanded;</li>
 * <li>miniIconName: a drawable of the app for the small icon; miniIconLabel: the sub text;</li>
 * <li>priority: MIN, LOW, DEFAULT, HIGH, MAX or a number from -2 to 2.</li>
 * </ul>
 */
public final class NotificationBuilder {
    private static final String CHANNEL_ID = "gamebase_push";
    private static final String CHANNEL_NAME = "Push notifications";
    private static final String DEFAULT_SOUND = "default";
    private static final int TIMEOUT_MILLIS = 5_000;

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
    @Nullable
    private Intent launchIntent;

    private NotificationBuilder(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static NotificationBuilder from(@NonNull Context context) {
        Context app = context.getApplicationContext();
        return new NotificationBuilder(app != null ? app : context);
    }

    /**
     * Resets every field: the app's label as title, an empty body, the default sound.
     */
    public void initialize() {
        title = PushUtil.getDefaultTitle(context);
        body = "";
        soundName = DEFAULT_SOUND;
        titleColor = null;
        bodyColor = null;
        bgColor = null;
        iconUrl = null;
        miniIconLabel = null;
        miniIconName = null;
        bigPictureUrl = null;
        priority = null;
        contentIntent = null;
        launchIntent = null;
    }

    /**
     * A tap starts contentIntent; without one, the launch intent.
     */
    public void setIntents(@Nullable PendingIntent contentIntent, @Nullable Intent launchIntent) {
        this.contentIntent = contentIntent;
        this.launchIntent = launchIntent;
    }

    @NonNull
    @SuppressWarnings("deprecation")
    public Notification build() {
        Uri sound = soundUri();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, ensureChannel(sound));
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(parsePriority(priority));
            if (sound != null) {
                builder.setSound(sound);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }

        CharSequence text = colored(body, bodyColor);
        builder.setSmallIcon(smallIcon())
                .setContentTitle(colored(title, titleColor))
                .setContentText(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        PendingIntent tapIntent = contentIntent;
        if (tapIntent == null && launchIntent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            tapIntent = PendingIntent.getActivity(context, 0, launchIntent, flags);
        }
        if (tapIntent != null) {
            builder.setContentIntent(tapIntent);
        }

        Integer background = parseColor(bgColor);
        if (background != null) {
            builder.setColor(background);
        }
        if (!TextUtils.isEmpty(miniIconLabel)) {
            builder.setSubText(miniIconLabel);
        }
        Bitmap largeIcon = download(iconUrl);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Bitmap picture = download(bigPictureUrl);
        if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(text));
        } else if (!TextUtils.isEmpty(text)) {
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }
        return builder.build();
    }

    /**
     * One channel per sound, since a channel's sound is fixed once it exists.
     */
    private String ensureChannel(@Nullable Uri sound) {
        String channelId = sound == null ? CHANNEL_ID : CHANNEL_ID + "_" + soundName;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }
            manager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * The raw resource named by soundName; null for the default sound or an unknown name.
     */
    @Nullable
    private Uri soundUri() {
        if (TextUtils.isEmpty(soundName) || DEFAULT_SOUND.equals(soundName)) {
            return null;
        }
        int id = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(String.valueOf(id))
                .build();
    }

    private int smallIcon() {
        if (!TextUtils.isEmpty(miniIconName)) {
            int id = context.getResources().getIdentifier(miniIconName, "drawable", context.getPackageName());
            if (id != 0) {
                return id;
            }
        }
        int appIcon = context.getApplicationInfo().icon;
        return appIcon != 0 ? appIcon : android.R.drawable.ic_dialog_info;
    }

    @Nullable
    private static CharSequence colored(@Nullable String text, @Nullable String color) {
        Integer value = parseColor(color);
        if (TextUtils.isEmpty(text) || value == null) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(value), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Nullable
    private static Integer parseColor(@Nullable String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static int parsePriority(@Nullable String priority) {
        if (TextUtils.isEmpty(priority)) {
            return Notification.PRIORITY_DEFAULT;
        }
        switch (priority.trim().toUpperCase(java.util.Locale.US)) {
            case "MIN":
                return Notification.PRIORITY_MIN;
            case "LOW":
                return Notification.PRIORITY_LOW;
            case "HIGH":
                return Notification.PRIORITY_HIGH;
            case "MAX":
                return Notification.PRIORITY_MAX;
            default:
                try {
                    int value = Integer.parseInt(priority.trim());
                    return Math.max(Notification.PRIORITY_MIN, Math.min(Notification.PRIORITY_MAX, value));
                } catch (NumberFormatException e) {
                    return Notification.PRIORITY_DEFAULT;
                }
        }
    }

    /**
     * The image at the URL, or null when there is none or it cannot be fetched.
     */
    @Nullable
    private static Bitmap download(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
