package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import androidx.work.WorkManager;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Background jobs: the Mission push and its inbox work, and the weather worker (the binding and the anchor outbox: the exchange tests). */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceBackgroundTest {
    private Application app;

    @Before public void setUp() throws Exception { app = MarketplaceTestSupport.setUpDevice(); }

    /** A data message as FCM hands it to the service: the inbox check runs as work and posts notification 7101. */
    @Test public void missionPushChecksTheInboxAndNotifies() throws Exception {
        String seller = MarketplaceStandInDevice.enrol(app);
        MarketplaceTestSupport.noticeFor(seller, false, "Harbour at dusk");
        JSONObject me = MarketplaceAnchorConfig.registration(app);
        Robolectric.buildService(MarketplaceMissionMessagingService.class).create().get().handleIntent(push(me));
        assertEquals("INBOX_CHECK_ENQUEUED", MarketplacePush.prefs(app).getString("last_event", ""));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitUntil("notification 7101", () -> shadowOf(notifications).getNotification(MarketplaceNoticeWorker.NOTIFICATION_ID) != null);
        assertEquals(1, MarketplaceMissionNotices.count(app, "trustee"));
    }

    /** Pushes from another sender, with a notification payload, or for another device are refused and enqueue nothing. */
    @Test public void foreignPushesAreRefused() throws Exception {
        MarketplaceStandInDevice.enrol(app);
        JSONObject me = MarketplaceAnchorConfig.registration(app);
        MarketplaceMissionMessagingService service = Robolectric.buildService(MarketplaceMissionMessagingService.class).create().get();
        Intent[] pushes = {
            push(me).putExtra("from", "YOUR_FCM_SENDER_ID"),
            push(me).putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Mission"),
            push(me).putExtra("device_id", "vaultcam_device_other")};
        String[] events = {"MESSAGE_SOURCE_REJECTED", "MESSAGE_KIND_REJECTED", "MESSAGE_RECIPIENT_REJECTED"};
        for (int i = 0; i < pushes.length; i++) {
            service.handleIntent(pushes[i]);
            assertEquals(events[i], MarketplacePush.prefs(app).getString("last_event", ""));
        }
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosForUniqueWork("marketplace_mission_push_inbox_r077").get().size());
    }

    /** The periodic weather work fetches from the KMA stand-in and fills the cache the widget reads. */
    @Test public void weatherWorkerRefreshesTheCache() throws Exception {
        MarketplaceWeatherWorker.schedule(app);
        waitUntil("the weather cache", () -> MarketplaceKmaSource.INSTANCE.current(app).getSourceLabel().startsWith("KMA"));
        assertEquals(3, MarketplaceWeatherContextProvider.current(app).getDailyForecasts().size());
    }

    private static Intent push(JSONObject me) throws Exception {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", MarketplacePush.SENDER).putExtra("kind", "mission_inbox_updated")
            .putExtra("account_id", me.getString("account_id")).putExtra("device_id", me.getString("device_id")).putExtra("key_id", me.getString("key_id"));
    }
}
