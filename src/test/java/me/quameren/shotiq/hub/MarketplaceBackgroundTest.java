package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MarketplaceTestSupport.signIn;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import java.time.OffsetDateTime;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandIn;

/** Background jobs: the Mission push, the push binding, the anchor outbox and the weather worker. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceBackgroundTest {
    private Application app;

    @Before public void setUp() throws Exception { app = MarketplaceTestSupport.setUpDevice(); }

    /** A data message as FCM hands it to the service: the inbox check runs as work and posts notification 7101. */
    @Test public void missionPushChecksTheInboxAndNotifies() throws Exception {
        String seller = signIn(app);
        String client = StandIn.account("client-" + UUID.randomUUID().toString().substring(0, 8), "client-password", "client");
        StandIn.mission(client, seller, "Harbour at dusk", OffsetDateTime.now().plusDays(1).toString(), OffsetDateTime.now().plusDays(3).toString(), 1);
        JSONObject me = MarketplaceAnchorConfig.registration(app);
        Robolectric.buildService(MarketplaceMissionMessagingServiceR077.class).create().get().handleIntent(push(me));
        assertEquals("INBOX_CHECK_ENQUEUED", MarketplacePushR077.prefs(app).getString("last_event", ""));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 20; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(200); }
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        waitUntil("notification 7101", () -> shadowOf(notifications).getNotification(MarketplaceNoticeWorker.NOTIFICATION_ID) != null);
        assertEquals(1, MarketplaceMissionNoticesR093.count(app, "trustee"));
    }

    /** A new token is bound to this device's registration on the Mission server. */
    @Test public void newTokenIsBound() throws Exception {
        signIn(app);
        String token = "stand-in-fcm-token-" + UUID.randomUUID();
        Robolectric.buildService(MarketplaceMissionMessagingServiceR077.class).create().get().onNewToken(token);
        SharedPreferences binding = app.getSharedPreferences("marketplace_mission_push_binding_r081", 0);
        waitUntil("the binding", () -> "BOUND".equals(binding.getString("status", "")));
        assertEquals(HashUtil.sha256HexOfText(token), binding.getString("token_sha256", ""));
    }

    /** Pushes from another sender, with a notification payload, or for another device are refused and enqueue nothing. */
    @Test public void foreignPushesAreRefused() throws Exception {
        signIn(app);
        JSONObject me = MarketplaceAnchorConfig.registration(app);
        MarketplaceMissionMessagingServiceR077 service = Robolectric.buildService(MarketplaceMissionMessagingServiceR077.class).create().get();
        Intent[] pushes = {
            push(me).putExtra("from", "YOUR_FCM_SENDER_ID"),
            push(me).putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Mission"),
            push(me).putExtra("device_id", "vaultcam_device_other")};
        String[] events = {"MESSAGE_SOURCE_REJECTED", "MESSAGE_KIND_REJECTED", "MESSAGE_RECIPIENT_REJECTED"};
        for (int i = 0; i < pushes.length; i++) {
            service.handleIntent(pushes[i]);
            assertEquals(events[i], MarketplacePushR077.prefs(app).getString("last_event", ""));
        }
        assertEquals(0, androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("marketplace_mission_push_inbox_r077").get().size());
    }

    /** A record sealed while signed in is sent to the gateway, and the gateway's Ed25519 receipt is stored and verifies. */
    @Test public void anchorOutboxStoresAVerifiedReceipt() throws Exception {
        signIn(app);
        MobilCamVaultStore.SealedEvidence sealed = MobilCamTestSupport.sealSegment(app, "session-anchor", 1, java.time.Instant.now(), 37.5665, 126.978);
        waitUntil("the receipt", () -> MarketplaceAnchorStore.describe(app, sealed.evidenceId).startsWith("Externally anchored (verified Receipt)"));
        JSONObject receipt = MarketplaceAnchorStore.requireSubmissionReady(app, sealed.evidenceId);
        assertEquals("ANCHORED", receipt.getJSONObject("payload").getString("status"));
    }

    /** The periodic weather work fetches from the KMA stand-in and fills the cache the widget reads. */
    @Test public void weatherWorkerRefreshesTheCache() throws Exception {
        MarketplaceWeatherWorker.schedule(app);
        waitUntil("the weather cache", () -> MarketplaceKmaSource.INSTANCE.current(app).getSourceLabel().startsWith("KMA"));
        assertEquals(3, MarketplaceWeatherContextProvider.current(app).getDailyForecasts().size());
    }

    private static Intent push(JSONObject me) throws Exception {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", MarketplacePushR077.SENDER).putExtra("kind", "mission_inbox_updated")
            .putExtra("account_id", me.getString("account_id")).putExtra("device_id", me.getString("device_id")).putExtra("key_id", me.getString("key_id"));
    }
}
