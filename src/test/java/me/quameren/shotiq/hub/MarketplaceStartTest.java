package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Process start: the push start and the foreground inbox poll. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceStartTest {
    private Application app;

    @Before public void setUp() throws Exception { app = MarketplaceTestSupport.setUpDevice(); }

    /** Firebase starts with the configured options; no FCM token can be had here, and the failed request is what gets recorded. */
    @Test public void processStartRecordsTheTokenStatus() throws Exception {
        SharedPreferences push = MarketplacePush.prefs(app);
        waitUntil("the token request to end", () -> !"REQUESTING".equals(push.getString("token_status", "")));
        assertEquals("FAILED", push.getString("token_status", ""));
        assertEquals("TOKEN_REQUEST_FAILED", push.getString("last_event", ""));
    }

    /** While a screen is resumed the inbox is fetched at once and again every 15 s, saved, and a change posts notification 7101. */
    @Test public void foregroundPollSavesTheInboxAndNotifies() throws Exception {
        String seller = MarketplaceStandInDevice.enrol(app);
        MarketplaceTestSupport.noticeFor(seller, false, "Harbour at dusk");
        SharedPreferences diagnostics = app.getSharedPreferences("marketplace_notice_diagnostics_r072", 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Robolectric.buildActivity(MarketplaceMapHubActivity.class).setup();
        waitUntil("the first poll", () -> diagnostics.getLong("successes", 0) == 1);
        assertEquals(1, MarketplaceMissionNotices.count(app, "trustee"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        MarketplaceTestSupport.noticeFor(seller, false, "Market street");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitUntil("the second poll", () -> diagnostics.getLong("successes", 0) == 2);
        assertEquals(2, MarketplaceMissionNotices.count(app, "trustee"));
    }
}
