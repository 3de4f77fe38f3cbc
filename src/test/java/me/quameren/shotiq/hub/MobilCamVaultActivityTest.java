package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.dialogText;
import static me.quameren.shotiq.hub.MobilCamTestSupport.editTexts;
import static me.quameren.shotiq.hub.MobilCamTestSupport.latestDialog;
import static me.quameren.shotiq.hub.MobilCamTestSupport.loginOperator;
import static me.quameren.shotiq.hub.MobilCamTestSupport.sealPhoto;
import static me.quameren.shotiq.hub.MobilCamTestSupport.sealSegment;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MobilCamVaultActivityTest {
    private static final Instant START = Instant.parse("2026-05-03T09:00:00Z");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ids in sealing order, including any photo sealed before sealAndOpen. The list shows them in
     * a different order, so cards are not indexed by this list.
     */
    private final List<String> ids = new ArrayList<>();
    private ActivityController<MobilCamVaultActivity> controller;
    private MobilCamVaultActivity activity;

    @Before public void keystore() throws Exception { standin.FakeAndroidKeyStore.install(); }

    /**
     * A random session id keeps one test's segments apart from any other test's. Segments start 10
     * s apart at one location.
     */
    private void sealAndOpen(int segments) throws Exception {
        String session = "mobilcam-segment-" + UUID.randomUUID();
        for (int i = 0; i < segments; i++) ids.add(sealSegment(app, session, i + 1, START.plusSeconds(10L * i), 35.6, 139.7).evidenceId);
        controller = Robolectric.buildActivity(MobilCamVaultActivity.class).setup();
        activity = controller.get();
        // Compares against ids.size(), so evidence sealed before this call must also be on screen
        // before the wait ends.
        waitUntil("vault list", () -> list().getChildCount() == ids.size() && activity.findViewById(R.id.vaultLoadingOverlay).getVisibility() == View.GONE);
    }

    private LinearLayout list() { return activity.findViewById(R.id.vaultListContainer); }
    private View card(int index) { return list().getChildAt(index); }
    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /** Native graphics, as on a device: the photo card decodes the sealed original for its thumbnail. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void listShowsTheSealedRecordsAndTheLedgerRecordsTheView() throws Exception {
        // Sealed first, so ids holds the photo and then two segments. The assertions expect
        // segment 2 as the first card and the photo as the third.
        ids.add(sealPhoto(app, CameraActivityTest.jpeg(new java.io.File(app.getCacheDir(), "photo.jpg"), 64, 48)).evidenceId);
        sealAndOpen(2);
        assertEquals("VIDEO · Segment #2", ((TextView) card(0).findViewById(R.id.vaultItemTitle)).getText().toString());
        assertTrue(((android.widget.ImageView) card(0).findViewById(R.id.vaultItemThumbnail)).getDrawable() != null);
        // The photo's own 64 x 48 thumbnail, not the square placeholder.
        assertEquals(48, ((android.widget.ImageView) card(2).findViewById(R.id.vaultItemThumbnail)).getDrawable().getIntrinsicHeight());
        // Three records have thumbnails, and opening the list logged one access entry.
        assertTrue(text(R.id.vaultSummaryText), text(R.id.vaultSummaryText).contains("Thumbnail records : 3\nAccess history    : 1"));

        activity.findViewById(R.id.btnVaultAccessLedger).performClick();
        String ledger = dialogText(latestDialog());
        // The ledger dialog lists that entry as a VIEW event with a record count of 3.
        assertTrue(ledger, ledger.contains("VIEW\n") && ledger.contains("Records: 3"));
    }

    @Test public void deleteSelectedLeavesATombstoneAndStopsTheRecordsAnchor() throws Exception {
        MarketplaceStandInDevice.enrol(app);
        sealAndOpen(2);
        // Card 0 shows segment 2, which is ids.get(1), so this is the record checked below.
        String deleted = ids.get(1);
        ((CheckBox) card(0).findViewById(R.id.checkVaultDeleteEvidence)).setChecked(true);
        activity.findViewById(R.id.btnVaultDeleteSelected).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Reloading is asynchronous. The delete button turning disabled shows the selection was
        // cleared.
        waitUntil("reload after delete", () -> list().getChildCount() == 1 && !activity.findViewById(R.id.btnVaultDeleteSelected).isEnabled());
        assertEquals(1, MobilCamVaultStore.count(app));
        assertEquals(1, MobilCamVaultDeletionLedger.count(app));
        assertTrue(text(R.id.vaultSummaryText).endsWith("Deletion Tombstones: 1"));
        // The anchor description is also the failure message.
        assertTrue(MarketplaceAnchorStore.describe(app, deleted), MarketplaceAnchorStore.describe(app, deleted).contains("Last issue: LOCAL_DELETED_BY_USER"));
    }

    @Test public void selfRequestShowsTheVerifyUrlFromTheCenter() throws Exception {
        // Self requests go to the Center, so an operator is logged in first.
        loginOperator(app);
        sealAndOpen(1);
        card(0).findViewById(R.id.btnVaultSelfRequest).performClick();
        // The first dialog asks for a reason, and its positive button sends the request.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("Verify URL dialog", () -> dialogText(latestDialog()).contains("Verify URL Ready"));
        String shown = dialogText(latestDialog());
        assertTrue(shown, shown.contains("https://center.verify.example/self-requests/sr_") && shown.contains("format=html"));
        // The positive button on the Verify URL dialog opens the link in an ACTION_VIEW intent.
        // The idle() lets that start land before it is read.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().contains("format=html"));
        List<JSONObject> ledger = MobilCamVaultAccessLedger.readAll(app);
        // Issuing the URL is also written to the access ledger as the latest event.
        assertEquals("verify_url_issued", ledger.get(ledger.size() - 1).getString("event_type"));
    }

    @Test public void aVerifyUrlArrivingAfterTheScreenClosedIsRecordedWithoutADialog() throws Exception {
        loginOperator(app);
        sealAndOpen(1);
        card(0).findViewById(R.id.btnVaultSelfRequest).performClick();
        androidx.appcompat.app.AlertDialog reason = latestDialog();
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is destroyed while the self request is still running.
        controller.pause().stop().destroy();

        // Reads the ledger fresh on each poll, until the newest event is the issued Verify URL.
        waitUntil("Verify URL recorded", () -> "verify_url_issued".equals(MobilCamVaultAccessLedger.readAll(app).get(MobilCamVaultAccessLedger.readAll(app).size() - 1).optString("event_type")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The newest dialog is still the reason dialog, so a URL that arrives after the screen has
        // closed opens no dialog.
        assertTrue(latestDialog() == reason);
    }

    @Test public void sixSegmentsBecomeATargetRealityUploadedToTheArlTestCenter() throws Exception {
        sealAndOpen(6);
        // Ticking all six segments is what enables the create button. The selection text is the
        // failure message.
        for (int i = 0; i < 6; i++) ((CheckBox) card(i).findViewById(R.id.checkTargetRealitySegment)).setChecked(true);
        assertTrue(text(R.id.targetRealitySelectionText), activity.findViewById(R.id.btnCreateTargetReality).isEnabled());
        activity.findViewById(R.id.btnCreateTargetReality).performClick();
        String created = dialogText(latestDialog());
        assertTrue(created, created.contains("Segments: #1–#6"));
        // The id is the line right after the "Target Reality ID:" label in the dialog text.
        String realityId = created.split("Target Reality ID:\n")[1].split("\n")[0];
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The next dialog's first field takes the center's base URL, and the test points it at the
        // loopback address.
        editTexts(latestDialog()).get(0).setText("https://127.0.0.1");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("upload finished", () -> dialogText(latestDialog()).contains("Upload Complete"));
        assertTrue(dialogText(latestDialog()).contains("Detail URL:\nhttps://127.0.0.1/target-realities/"));

        JSONArray realities = standin.StandIn.records("target_realities");
        JSONObject reality = null;
        for (int i = 0; i < realities.length(); i++) if (realities.getJSONObject(i).getString("target_reality_id").equals(realityId)) reality = realities.getJSONObject(i);
        assertEquals("FINALIZED", reality.getString("state"));
        // FINALIZED with six received entries, one for each selected segment.
        assertEquals(6, reality.getJSONObject("received").length());
    }
}
