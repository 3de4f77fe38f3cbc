/*
 * Drives the Mission screen, the Mission list, the activity-conditions map picker and My Local
 * Gallery against StandIn for a freshly signed-up trustee. Missions are created directly in
 * StandIn. Photos are sealed as the camera would seal them and held back until the anchor receipt
 * file exists. Screens are read by flattening the visible TextViews and are operated by clicking
 * buttons found by label. Everything that runs asynchronously is polled with await, which also
 * idles the main looper.
 */
package me.quameren.shotiq.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** Job 8 of issue 5: the Mission screen and My Local Gallery, run against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceMissionScreensTest {
    /**
     * One password shared by the trustee, any second account and every client account.
     */
    private static final String PASSWORD = "correct-horse-battery-staple";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Account id returned by connect in signUp.
     */
    private String account;

    /**
     * Each test signs up a new trustee with a random address, so its Missions and gallery start
     * empty.
     */
    @Before public void signUp() throws Exception {
        MarketplaceStandInDevice.start(app);
        // The boot_count setting is written before the account connects.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 3);
        account = new MarketplaceAccountClient().connect(app, "trustee-" + UUID.randomUUID() + "@example.com", PASSWORD, true, false).getString("account");
    }

    @Test public void missionListOpensAMissionWhoseUseTermsChangeIsRequested() throws Exception {
        String mission = mission(2);
        Activity list = Robolectric.buildActivity(MarketplaceMissionActivity.class).setup().get();
        // The list's title and state sit in consecutive text views, so the flattened text shows
        // them on adjacent lines.
        await(() -> text(list).contains("Harbour at dusk\nACCEPTED"));
        click(list, "Harbour at dusk");
        // The list opens the chosen Mission through a started intent that carries its id as
        // notice_mission_id.
        Intent open = nextStarted(list);
        assertEquals(mission, open.getStringExtra("notice_mission_id"));
        Activity screen = missionScreen(open);
        click(screen, "Adjust use terms");
        // The field is picked first, then the dialog's first visible Spinner is set to its first
        // entry before the change is requested.
        click(ShadowDialog.getLatestDialog(), "Purpose");
        ((Spinner) find(root(ShadowDialog.getLatestDialog()), Spinner.class, null)).setSelection(0);
        click(ShadowDialog.getLatestDialog(), "Request this change");
        // The request goes to the server, so the dialog is polled until it shows the pending
        // state.
        await(() -> text(ShadowDialog.getLatestDialog()).contains("Purpose · Awaiting Client reply"));
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Social media\n"));
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Change requested · Purpose"));
    }

    @Test public void missionCapturePreparedOpensTheCameraAndTheSealedPhotoIsSubmitted() throws Exception {
        String mission = mission(2);
        Activity screen = missionScreen(mission);
        // The camera cannot open until the capture is prepared online, so the test waits for the
        // confirmation first.
        click(screen, "Prepare capture online");
        await(() -> text(screen).contains("Mission capture prepared."));
        click(screen, "Open Mission camera");
        Intent camera = nextStarted(screen);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(mission, camera.getStringExtra(CameraActivity.EXTRA_MISSION_ID));
        // The session id that preparation created starts with "mpcap_" and is passed on to seal,
        // so the photo is tied to this capture session.
        assertTrue(camera.getStringExtra(CameraActivity.EXTRA_SESSION_ID).startsWith("mpcap_"));
        assertEquals(account, camera.getStringExtra(CameraActivity.EXTRA_REPORTER_ID));
        String photo = seal(mission, camera.getStringExtra(CameraActivity.EXTRA_SESSION_ID));

        Activity gallery = gallery();
        // A photo sealed for a Mission shows a button reading "Mission" and "Ready" on two lines.
        click(gallery, "Mission\nReady");
        submitWizard();
        await(() -> text(gallery).contains("Submitted · Server verified integrity"));
        // The submitted evidence id must appear in StandIn's submissions records, not only in the
        // gallery's status.
        assertTrue(StandIn.records("submissions").toString().contains(photo));

        click(screen, "Submission status");
        await(() -> text(screen).contains("Client observation: not yet recorded at last refresh"));
    }

    @Test public void activityConditionsPickedOnTheMapSurviveALanguageSwitchAndAreSaved() throws Exception {
        // availability_only opens the Mission screen as the activity-conditions editor, and the
        // controller is kept so the activity can be recreated later.
        ActivityController<MarketplaceMissionActivity> controller = Robolectric.buildActivity(MarketplaceMissionActivity.class, new Intent(app, MarketplaceMissionActivity.class).putExtra("availability_only", true)).setup();
        click(controller.get(), "Choose on map");
        PopupWindow picker = shadowOf(app).getLatestPopupWindow();
        // The picker's WebView is the second child of the popup's content.
        WebView web = (WebView) ((ViewGroup) picker.getContentView()).getChildAt(1);
        // The nonce is read from the picker's loaded URL, and the callback below must echo it.
        String nonce = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("nonce");
        // This stands in for the map page's callback: the same nonce, then latitude, longitude, an
        // address and a radius in metres.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shotiq-location://selected?nonce=" + nonce + "&lat=37.5665&lon=126.978&address=Jung-gu%20Seoul&radius=1500");
        assertFalse(picker.isShowing());
        // Recreating the activity checks that the selection survives a restart of the screen.
        Activity recreated = controller.recreate().get();
        assertTrue(text(recreated).contains("37.5665, 126.978 · 1500 m"));
        click(recreated, "Save");
        await(() -> MarketplaceNotices.snapshot(app).optJSONObject("profile") != null);
        JSONObject profile = MarketplaceNotices.snapshot(app).getJSONObject("profile");
        assertEquals("Jung-gu Seoul", profile.getString("area"));
        assertEquals(1500, profile.getInt("radius_m"));
        // The stored latitude is degrees times 10^7: 37.5665 becomes 375665000.
        assertEquals(375665000L, profile.getJSONObject("position").getLong("lat_e7"));
        // Saving adds exactly one activity entry to the local schedule data.
        assertEquals(1, new MarketplaceScheduleData(app).activity.size());
    }

    @Test public void galleryPhotoIsEligibleSharedWithItsUsageReportAndListed() throws Exception {
        // A photo sealed with no Mission and no session, which the gallery offers as plain
        // "Ready".
        String photo = seal(null, null);
        Activity gallery = gallery();
        click(gallery, "Ready");
        // Item 0 of the action list leads to sharing, which ends in a system chooser wrapping an
        // ACTION_SEND intent.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        submitWizard();
        Intent chooser = nextStarted(gallery);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(copy.getLastPathSegment().startsWith("SHOTIQ_QR_"));
        // The file name starts with the 10-character "SHOTIQ_QR_", so characters 10 to 19 are the
        // 10 characters that follow the prefix; the test uses them as the share id.
        String atid = copy.getLastPathSegment().substring(10, 20);
        assertTrue(text(gallery).contains("https://platform.verify.example/marketplace/verify/share/" + atid));
        // A usage report for that share id reaches StandIn asynchronously, so it is polled.
        await(() -> StandIn.records("usage").toString().contains(atid));

        click(gallery, "Ready");
        // Item 1 lists the photo; the listing appears in StandIn's listings records.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        submitWizard();
        await(() -> text(gallery).contains("· last confirmed status"));
        assertTrue(StandIn.records("listings").toString().contains(photo));
        click(gallery, "Ready");
        // Item 3 opens the listing editor as a web page whose path ends in "listing_" and 64
        // lowercase hex digits.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        Intent editor = nextStarted(gallery);
        assertEquals(MarketplaceWebActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getStringExtra("path").matches("/mps/gallery\\.html\\?listing=listing_[0-9a-f]{64}"));
    }

    @Test public void missionCameraNeedsOnlinePreparationAndStopsAtTheCaptureCount() throws Exception {
        // A capture count of 1 makes the second camera request hit the limit.
        String mission = mission(1);
        Activity screen = missionScreen(mission);
        click(screen, "Open Mission camera");
        await(() -> text(screen).contains("Prepare Mission capture online first."));
        // Without preparation the screen only shows a message and starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        click(screen, "Prepare capture online");
        await(() -> text(screen).contains("Mission capture prepared."));
        click(screen, "Open Mission camera");
        // Sealing one photo for this session uses up the single capture the Mission allows.
        seal(mission, nextStarted(screen).getStringExtra(CameraActivity.EXTRA_SESSION_ID));
        click(screen, "Open Mission camera");
        await(() -> text(screen).contains("Mission capture count reached. Open My Local Gallery."));
        // At the limit the camera is again not started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test public void galleryNamesWhyAPhotoIsNotEligible() throws Exception {
        String photo = seal(null, null);
        // A receipt that fails verification stays; a deleted one would be fetched again by the anchor job still under way.
        Files.write(new File(MobilCamVaultStore.getSealedEvidence(app, photo).evidenceDir, "external_receipt.json").toPath(), "{}".getBytes());
        // A receipt that holds only an empty JSON object is still present but does not pass as
        // verified.
        assertTrue(text(gallery()).contains("External anchor receipt not verified yet."));
        // Connecting a second account makes the photo belong to an account other than the one
        // signed in.
        new MarketplaceAccountClient().connect(app, "other-" + UUID.randomUUID() + "@example.com", PASSWORD, true, true);
        assertTrue(text(gallery()).contains("Sealed under another account."));
        MarketplaceAccountClient.signOut(app);
        assertTrue(text(gallery()).contains("Sign in to use Marketplace actions."));
    }

    // ---- helpers ----

    private String mission(int captures) throws Exception {
        // Each Mission has a new client account with a random address, so Missions never share a
        // client between tests.
        String client = StandIn.account("client-" + UUID.randomUUID() + "@example.com", PASSWORD, "client");
        // The window opens an hour ago and closes a day from now, so capture is allowed at once.
        return StandIn.mission(client, account, "Harbour at dusk", OffsetDateTime.now().minusHours(1).toString(), OffsetDateTime.now().plusDays(1).toString(), captures, "purpose");
    }
    private Activity missionScreen(String mission) throws Exception { return missionScreen(new Intent(app, MarketplaceMissionActivity.class).putExtra("notice_mission_id", mission)); }
    /**
     * Waits until the title is shown and no "Loading…" text remains, so callers see the loaded
     * Mission.
     */
    private Activity missionScreen(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(MarketplaceMissionActivity.class, intent).setup().get();
        await(() -> text(screen).contains("Harbour at dusk") && !text(screen).contains("Loading…"));
        return screen;
    }
    private Activity gallery() throws Exception {
        Activity gallery = Robolectric.buildActivity(MarketplaceLocalGalleryActivity.class).setup().get();
        // The gallery loads asynchronously; it is ready once no "Loading…" text remains.
        await(() -> !text(gallery).contains("Loading…"));
        return gallery;
    }
    /** Seals a JPEG as the camera does, then waits for the anchor gateway's verified receipt. */
    private String seal(String mission, String session) throws Exception {
        File source = new File(app.getCacheDir(), UUID.randomUUID() + ".jpg");
        // A 64-byte file with only the first three and the last two bytes set; all bytes between
        // stay zero.
        byte[] jpeg = new byte[64]; jpeg[0] = (byte) 0xff; jpeg[1] = (byte) 0xd8; jpeg[2] = (byte) 0xff; jpeg[62] = (byte) 0xff; jpeg[63] = (byte) 0xd9;
        Files.write(source.toPath(), jpeg);
        MobilCamSealBuilder.EvidenceMetaInput input = new MobilCamSealBuilder.EvidenceMetaInput();
        input.sourceFile = source; input.originalFileName = "original.jpg"; input.mimeType = "image/jpeg"; input.missionId = mission; input.sessionId = session;
        // A Mission photo takes its capture time from beforeShutter for the session; a plain photo
        // uses the current time.
        input.capturedAt = session == null ? Instant.now().toString() : Instant.ofEpochMilli(MarketplaceMissionCaptureStore.beforeShutter(app, session, mission)).toString();
        MobilCamVaultStore.SealedEvidence sealed = MobilCamVaultStore.sealEvidence(app, input);
        // The receipt file is written later by the anchor job, so callers get the evidence id only
        // once the file exists.
        await(() -> new File(sealed.evidenceDir, "external_receipt.json").isFile());
        return sealed.evidenceId;
    }
    /**
     * A poll condition that may throw, so checks can call APIs that throw checked exceptions.
     */
    interface Check { boolean done() throws Exception; }
    /**
     * Polls check every 20 ms, idling the main looper between tries, and fails with "timed out"
     * once 30 seconds have passed without it holding.
     */
    static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
    /**
     * getNextStartedActivity removes the intent it returns, so the result is captured in a
     * one-element array inside the poll and is not read twice.
     */
    static Intent nextStarted(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
    /** Steps the latest wizard through its two pages, each showing its step title: Next, then its submit button. */
    static void submitWizard() {
        // The wizard's text is checked on each page for "1 / 2 · " and then "2 / 2 · " before its
        // positive button is pressed; the final idle runs what the last press posted.
        AlertDialog wizard = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int page = 0; page < 2; page++) { shadowOf(Looper.getMainLooper()).idle(); assertTrue(text(wizard), text(wizard).contains((page + 1) + " / 2 · ")); wizard.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }
        shadowOf(Looper.getMainLooper()).idle();
    }
    /**
     * Depth-first walk of visible views that adds each TextView's text, buttons included, followed
     * by a newline; that is why expected strings join adjacent labels with "\n".
     */
    static String text(Object screen) { StringBuilder out = new StringBuilder(); collect(root(screen), out); return out.toString(); }
    /**
     * Activities and dialogs are both read from their window's decor view.
     */
    private static View root(Object screen) { return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : ((android.app.Dialog) screen).getWindow().getDecorView(); }
    private static void collect(View view, StringBuilder out) {
        // Any view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
    /** Clicks the visible button whose text contains label. */
    static void click(Object screen, String label) { View button = find(root(screen), Button.class, label); assertNotNull(label, button); button.performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    /** The first visible view of the type, with text containing label when label is given. */
    private static View find(View view, Class<?> type, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // With a label the view is treated as a TextView for the text match; with null the first
        // visible view of the type is returned.
        if (type.isInstance(view) && (label == null || ((TextView) view).getText().toString().contains(label))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), type, label); if (found != null) return found; }
        return null;
    }
}
