/*
 * Drives ToastPush token registration, query and unregistration against the local push server, and
 * checks both the registration the server stores and the data passed to the callbacks. register
 * and unregister clear the shared result, start the call and wait for its callback, so each helper
 * returns after the answer has arrived. The second test adds a tenant, a user id change and a
 * Firebase token rotation, and checks which registrations the server keeps after each step.
 */
package com.pridalio.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pridalio.android.TestSupport;
import com.pridalio.android.ToastSdk;
import com.pridalio.android.push.fcm.FirebaseMessageReceiver;
import com.pridalio.android.push.internal.PushPreferences;
import com.pridalio.standin.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;

/**
 * ToastPush's token jobs against the push server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private static final String KEY = "PushAppKey0001";
    private final Context app = RuntimeEnvironment.getApplication();
    private final PushServer server = TestSupport.servers().getPushServer();
    /**
     * Set from callback threads and read by the test thread, so both this field and info are
     * volatile.
     */
    private volatile PushResult result;
    private volatile TokenInfo info;

    private void initialize() {
        ToastPush.initialize("FCM", new ToastPushConfiguration.Builder(app, KEY).setCountry("KR").setLanguage("ko").build());
    }

    private void register(ToastPushAgreement agreement) {
        result = null;
        // info is assigned before result, so once the await sees result set, info already holds
        // this call's data.
        ToastPush.registerToken(app, agreement, (r, i) -> { info = i; result = r; });
        TestSupport.await(() -> result != null);
        assertTrue(result.toString(), result.isSuccess());
    }

    private String unregister() {
        result = null;
        String[] token = new String[1];
        // The token is stored before result for the same reason: the await's read of result makes
        // it visible.
        ToastPush.unregisterToken(app, (r, t) -> { token[0] = t; result = r; });
        TestSupport.await(() -> result != null);
        assertTrue(result.isSuccess());
        return token[0];
    }

    @Test
    public void registerQueryAndUnregister() {
        initialize();
        // Advertisements are allowed and night advertisements are left unset; the check below
        // expects the latter to come back false.
        register(ToastPushAgreement.newBuilder(true).setAllowAdvertisements(true).build());
        String token = info.getToken();
        PushServer.Registration stored = server.getRegistration(KEY, "FCM", token);
        assertEquals(stored.uid, info.getUserId());
        assertTrue(info.getAgreement().isAllowAdvertisements() && !info.getAgreement().isAllowNightAdvertisements());

        result = null;
        info = null;
        ToastPush.queryTokenInfo(app, (r, i) -> { info = i; result = r; });
        TestSupport.await(() -> result != null);
        assertEquals(token, info.getToken());
        // The server stores the activation time as a string, and parsing it to an Instant compares
        // the same moment regardless of the Date's time zone.
        assertEquals(Instant.parse(stored.activatedDateTime), info.getActivatedDateTime().toInstant());

        // Without an agreement the one the server keeps stays.
        register(null);
        // Registering with a null agreement leaves advertisement consent as the first registration
        // set it.
        assertTrue(info.getAgreement().isAllowAdvertisements());

        assertEquals(token, unregister());
        assertNull(server.getRegistration(KEY, "FCM", token));
        assertNull(PushPreferences.getPreferences(app).getToken(app, "FCM"));
        // A second unregister has no token left, so it returns null with a message saying the
        // token was already unregistered.
        assertNull(unregister());
        assertEquals("Already a token has been unregistered.", result.getMessage());
    }

    @Test
    public void tenantUserIdChangeAndNewToken() {
        ToastSdk.initialize(app);
        initialize();
        // With a tenant set, the server stores the registration under the token plus "#tenant=t1"
        // with the tenant's user id, and stores none under the plain token.
        ToastPush.setTenant(new ToastPushTenant("t1", "tenantUser"));
        register(null);
        String token = info.getToken();
        PushServer.Registration stored = server.getRegistration(KEY, "FCM", token + "#tenant=t1");
        assertEquals("t1", stored.tenantId);
        assertEquals(token, stored.token);
        assertEquals("tenantUser", info.getUserId());
        assertNull(server.getRegistration(KEY, "FCM", token));

        // The new user id is registered for the token without the tenant.
        ToastSdk.setUserId("newUser");
        // Changing the SDK user id leads, in the background, to a registration of the plain token
        // with the new uid, while the tenant registration keeps tenantUser.
        TestSupport.await(() -> server.getRegistration(KEY, "FCM", token) != null);
        assertEquals("newUser", server.getRegistration(KEY, "FCM", token).uid);
        assertEquals("tenantUser", server.getRegistration(KEY, "FCM", token + "#tenant=t1").uid);

        // A new token replaces the old one, from the stored settings alone.
        FirebaseMessaging.getInstance(app).deleteToken();
        String[] next = new String[1];
        // deleteToken followed by getToken must yield a different token. onNewToken then hands it
        // to the receiver, which registers it with the new user id, and the old plain-token
        // registration goes away.
        FirebaseMessaging.getInstance(app).getToken((t, e) -> next[0] = t);
        TestSupport.await(() -> next[0] != null);
        assertFalse(token.equals(next[0]));
        Robolectric.setupService(FirebaseMessageReceiver.class).onNewToken(next[0]);
        TestSupport.await(() -> server.getRegistration(KEY, "FCM", next[0]) != null);
        assertEquals("newUser", server.getRegistration(KEY, "FCM", next[0]).uid);
        assertNull(server.getRegistration(KEY, "FCM", token));
    }
}
