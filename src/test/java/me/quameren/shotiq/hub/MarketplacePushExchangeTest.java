/*
 * Drives the messaging service's new-token callback twice and polls the push-binding preferences
 * until each token shows as bound. It then checks that the refresh was stored as server version 2.
 * The @Before step enrols a device account first, so every test starts with one. awaitBound pumps
 * the main looper between 100 ms sleeps so that work posted back to the main thread can finish.
 */
package me.quameren.shotiq.hub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push binding at the stand-in: a new FCM token is bound, replacing the token the stand-in held. */
@RunWith(RobolectricTestRunner.class)
public class MarketplacePushExchangeTest {
    private static final String FIRST = "fcm-token:first-install-0001", SECOND = "fcm-token:refreshed-0002";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void enrol() throws Exception { MarketplaceStandInDevice.enrol(app); }

    @Test
    public void refreshedTokenReplacesTheOneTheStandInHolds() throws Exception {
        MarketplaceMissionMessagingService service = Robolectric.setupService(MarketplaceMissionMessagingService.class);
        service.onNewToken(FIRST);
        // The first binding must be confirmed before the second token arrives, so the version
        // checked below comes from two completed bindings.
        awaitBound(FIRST);
        service.onNewToken(SECOND);
        SharedPreferences binding = awaitBound(SECOND);
        // The stand-in still held the first token, so the device bound the second one as version 2.
        assertEquals(2, binding.getLong("server_version", 0));
    }

    private SharedPreferences awaitBound(String token) throws Exception {
        SharedPreferences binding = MarketplacePushBind.prefs(app);
        // Up to 600 rounds of 100 ms, about one minute, before the assertion error.
        for (int i = 0; i < 600; i++) {
            // Both checks are needed, because the status alone would still match the first
            // binding. The preferences keep a SHA-256 hex of the token, not the token, so the
            // expected token is hashed here to compare.
            if ("BOUND".equals(binding.getString("status", "")) && HashUtil.sha256HexOfText(token).equals(binding.getString("token_sha256", ""))) return binding;
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("push binding not confirmed: " + binding.getString("status", ""));
    }
}
