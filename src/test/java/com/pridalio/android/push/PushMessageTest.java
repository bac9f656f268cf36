/*
 * Feeds Firebase data messages into FirebaseMessageReceiver and checks the results: the ToastPush
 * listener hears each message, and a notification is posted whose tap intent carries the message
 * data. No notification is expected while an activity is in the foreground. receive resets the
 * received message, registers AppState and the listener, delivers one message and waits, so a test
 * can chain several messages. Token calls made without initializing ToastPush must answer
 * NOT_INITIALIZED.
 */
package com.pridalio.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyvevia.google.GamebaseActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.pridalio.android.TestSupport;
import com.pridalio.android.gamebase.base.AppState;
import com.pridalio.android.push.fcm.FirebaseMessageReceiver;
import com.pridalio.android.push.message.ToastRemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

/**
 * Push messages reaching the app; this class never initializes ToastPush.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Written by the listener on whichever thread delivers the message and read by the test
     * thread, which is why it is volatile.
     */
    private volatile ToastRemoteMessage received;

    private void receive(Map<String, String> data) {
        // Cleared first so the await below waits for this message and not for one left over from
        // an earlier call.
        received = null;
        AppState.register(app);
        ToastPush.setOnReceiveMessageListener(message -> received = message);
        Robolectric.setupService(FirebaseMessageReceiver.class).onMessageReceived(new RemoteMessage("sender1", data));
        TestSupport.await(() -> received != null);
        assertEquals("sender1", received.getSenderId());
    }

    private void awaitNotification(String title, String text) {
        // Polls the posted notifications for one whose title and text extras both match. The text
        // is a CharSequence, so it is turned into a String before the comparison.
        TestSupport.await(() -> notifications.getAllNotifications().stream().anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))
                && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void dataMessagePostsNotificationAndReachesListener() {
        receive(Map.of("title", "Event", "body", "Gems for you"));
        assertEquals("Gems for you", received.getMessage().getBody());
        awaitNotification("Event", "Gems for you");
        // A tap opens the app with the message's data.
        assertEquals("Gems for you", shadowOf(notifications.getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getStringExtra("body"));

        // The app's label is the default title; the body may come as "content".
        receive(Map.of("content", "Only content"));
        // The check passes only if some notification has the app label as its title and the
        // content value as its text.
        awaitNotification("Cyvevia", "Only content");
    }

    @Test
    public void noNotificationWhileTheAppIsInTheForeground() {
        // Robolectric reports the app's process as foreground; an activity of it is resumed.
        AppState.register(app);
        Robolectric.buildActivity(GamebaseActivity.class).setup();

        receive(Map.of("title", "Event", "body", "Gems for you"));
        // The body log shows the receiver has finished handling the message, so the checks below
        // do not race it.
        TestSupport.await(() -> hasLog("Message Notification Body"));
        // Posting starts with this log line, before the body line awaited above.
        assertFalse(hasLog("Set NotificationManager"));
        assertEquals(0, notifications.size());
    }

    private static boolean hasLog(String prefix) {
        return ShadowLog.getLogsForTag("PushFCMListener").stream().anyMatch(item -> item.msg.startsWith(prefix));
    }

    @Test
    public void callsBeforeInitializeAnswerNotInitialized() {
        // One slot per call, and each callback fills only its own slot.
        PushResult[] results = new PushResult[3];
        ToastPush.registerToken(app, (r, i) -> results[0] = r);
        ToastPush.queryTokenInfo(app, (r, i) -> results[1] = r);
        ToastPush.unregisterToken(app, (r, t) -> results[2] = r);
        // Only the unregister answer is awaited, so the register and query answers are expected to
        // have arrived by then.
        TestSupport.await(() -> results[2] != null);
        for (PushResult result : results) {
            assertEquals(PushResult.NOT_INITIALIZED, result.getCode());
        }
    }
}
