/*
 * Opens MarketplaceWebActivity on hub pages for an enrolled seller and drives its WebView client
 * the way tapped links would. It checks cookies, started activities, dialogs and the records
 * StandIn keeps. open() builds the activity, keeps its controller for later lifecycle steps and
 * waits for the exact page URL. navigate() hands the client a main-frame GET request.
 * listingOrder() prepares a sealed, anchored, listed photo and a Client's order for it, and stores
 * the evidence id for the download check.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MarketplaceTestSupport.click;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.text;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.core.content.FileProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import standin.StandIn;

/** The hub's web pages: the device session, the app's action links, a delivery download and the listing sales. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceWebTest {
    private Application app;
    private String seller;

    /**
     * Each test gets a fresh device and a newly enrolled seller; listingOrder uses that seller's
     * account id for the order.
     */
    @Before public void setUp() throws Exception {
        app = MarketplaceTestSupport.setUpDevice();
        seller = MarketplaceStandInDevice.enrol(app);
    }

    /** The device-signed session sets the hub cookie, then the page opens embedded in the app's language, under its return label. */
    @Test public void pageOpensWithTheDeviceSession() throws Exception {
        MarketplaceWebActivity web = open("/mps/account.html", "Account");
        // The hub path must already carry the session cookie, with its name first in the cookie
        // string.
        assertTrue(CookieManager.getInstance().getCookie("https://hub.vendor.example/mps/").startsWith("mp_mps_r036="));
        assertTrue(text(web).contains("‹ Account"));
    }

    /** Coming back to a page after signing out elsewhere blanks it, expires the session cookie and asks to sign in. */
    @Test public void signedOutPageAsksToSignIn() throws Exception {
        MarketplaceWebActivity web = open("/mps/notice.html", "Notifications");
        MarketplaceAccountClient.signOut(app);
        // Pausing and resuming through the kept controller stands for returning to the page after
        // the sign-out.
        controller.pause().resume();
        assertEquals("about:blank", shadowOf(webView(web)).getLastLoadedUrl());
        assertTrue(text(web).contains("Sign in"));
    }

    /** shotiq-action links open the Mission screen or close the page; links from other origins and pages are refused. */
    @Test public void actionLinksOpenTheirScreens() throws Exception {
        MarketplaceWebActivity web = open("/mps/mission.html", "Home");
        String mission = "mission_" + "ab".repeat(32);
        // navigate() returns true when the client handles the URL itself instead of letting the
        // WebView load it. For the foreign origin and the path outside /mps/ below, true therefore
        // means the load was refused, not opened.
        assertTrue(navigate(web, "shotiq-action://mission/" + mission));
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(MarketplaceMissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mission, next.getStringExtra("notice_mission_id"));
        assertTrue(navigate(web, "https://example.com/mps/market.html"));
        assertTrue(navigate(web, "https://hub.vendor.example/other/page.html"));
        assertTrue(navigate(web, "shotiq-action://close"));
        // Closing first asks the page through evaluated JavaScript; answering that callback with
        // "true" lets the activity finish.
        ShadowWebView page = shadowOf(webView(web));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(web.isFinishing());
    }

    /** A delivery link (here the seller's copy of an approved sale) downloads through the hub session, is checked and saved where the save dialog points. */
    @Test public void deliveryDownloadIsSavedThroughTheSaveDialog() throws Exception {
        String order = listingOrder();
        // Approval must quote the proposal hash, so the order status is read first to obtain it.
        JSONObject sale = MarketplaceMissionClient.callAt(app, SALES, "listing_order_status", new JSONObject().put("order_id", order));
        MarketplaceMissionClient.callAt(app, SALES, "listing_license_approve", new JSONObject().put("order_id", order)
            .put("proposal_hash", sale.getJSONObject("proposal").getString("hash")).put("permission_basis", "I took this photo myself.").put("agreed", true));
        MarketplaceWebActivity web = open("/mps/market.html", "Home");
        // The app handles the delivery link itself and then asks where to save with a
        // create-document request.
        assertTrue(navigate(web, "https://downloads.example/api/listing-orders/" + order + "/delivery/file"));
        waitUntil("the save dialog", () -> shadowOf(web).peekNextStartedActivityForResult() != null);
        Intent save = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File chosen = new File(app.getCacheDir(), "saved.jpg");
        // Creates the FileProvider from its manifest entry with meta-data, so getUriForFile can
        // map the cache file. Its static path cache was already cleared when the device started.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().getProviderInfo(new ComponentName(app, FileProvider.class), PackageManager.GET_META_DATA));
        // Returns the chosen file's content URI as the result of the save dialog.
        shadowOf(web).receiveResult(save, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", chosen)));
        String[] shown = {""};
        // The one-element array carries the last text seen out of the lambda so the assertion can
        // show it. Polling stops on any message starting with "Save", and the exact success text
        // is checked next.
        waitUntil("the save message", () -> (shown[0] = shadowOf(app).getLatestPopupWindow() == null ? "" : text(shadowOf(app).getLatestPopupWindow().getContentView())).startsWith("Save"));
        assertTrue(shown[0], shown[0].startsWith("Saved to the selected location."));
        // The saved bytes must equal the sealed original's file bytes.
        assertArrayEquals(Files.readAllBytes(MobilCamVaultStore.getSealedEvidence(app, originalId).originalFile.toPath()), Files.readAllBytes(chosen.toPath()));
    }

    /** The sales link lists the seller's sale; the seller signs the licence with a permission basis and the sale awaits the Client. */
    @Test public void listingSaleIsApproved() throws Exception {
        String order = listingOrder();
        MarketplaceWebActivity web = open("/mps/market.html", "Home");
        // The sales link opens a dialog in this activity; its decor view is searched for the rest
        // of the flow.
        assertTrue(navigate(web, "shotiq-action://sales"));
        View sales = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitUntil("the sale", () -> text(sales).contains("Photo license request\nAWAITING_SELLER"));
        click(sales, "Open sale");
        waitUntil("the order", () -> text(sales).contains("Sign & approve this License"));
        click(sales, "Sign & approve this License");
        // The first click with an empty basis and an unchecked box only shows the validation
        // message.
        assertTrue(text(sales).contains("Enter permission basis and check the approval box."));
        MarketplaceTestSupport.withHint(sales, "Explain your permission to license this photo").setText("I took this photo myself.");
        ((CheckBox) MarketplaceTestSupport.withText(sales, "I may grant these exact conditions. I checked necessary permissions and conflicting licenses, including outside Platform.")).setChecked(true);
        click(sales, "Sign & approve this License");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation's click result run on the main looper before polling for
        // the saved message.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the signed approval", () -> text(sales).contains("Signed approval saved. Next: Client confirms purchase."));
        // The newest order is the last record StandIn returns; its state shows the sale now awaits
        // the Client.
        assertEquals("AWAITING_CLIENT_PURCHASE", StandIn.records("orders").getJSONObject(StandIn.records("orders").length() - 1).getString("state"));
    }

    private static final String SALES = "/api/device/listing-transactions";
    /**
     * Set by listingOrder and read by the download test to compare file bytes.
     */
    private String originalId;
    /**
     * Kept from open() so a test can drive the activity's lifecycle afterwards.
     */
    private ActivityController<MarketplaceWebActivity> controller;

    /** A sealed photo of the seller, listed privately, for which a Client asks a licence (the order awaits the seller). */
    private String listingOrder() throws Exception {
        originalId = MobilCamTestSupport.sealPhoto(app, CameraActivityTest.jpeg(new File(app.getCacheDir(), "photo.jpg"), 64, 48)).evidenceId;
        // The photo is submitted for listing only after the anchor store reports it as externally
        // anchored.
        waitUntil("the anchor receipt", () -> MarketplaceAnchorStore.describe(app, originalId).startsWith("Externally anchored"));
        MarketplaceListingClient.submit(app, originalId);
        String client = StandIn.account("client-" + UUID.randomUUID().toString().substring(0, 8), "client-password", "client");
        // The order is created directly at StandIn for a new Client account, so it starts out
        // awaiting the seller.
        return StandIn.call("listing_order", new JSONObject().put("seller", seller).put("client", client).put("original_id", originalId)).getString("order_id");
    }

    private MarketplaceWebActivity open(String path, String back) throws Exception {
        Intent intent = new Intent(app, MarketplaceWebActivity.class).putExtra("path", path).putExtra("return", back);
        controller = Robolectric.buildActivity(MarketplaceWebActivity.class, intent).setup();
        MarketplaceWebActivity web = controller.get();
        // The activity appends app=1 and the language to the path, so only that full URL counts as
        // the page having loaded.
        String page = "https://hub.vendor.example" + path + "?app=1&lang=en";
        waitUntil("the page", () -> page.equals(shadowOf(webView(web)).getLastLoadedUrl()));
        return web;
    }

    /**
     * Searches every view, visible or not, and casts the first WebView found.
     */
    private static WebView webView(Activity activity) { return (WebView) MarketplaceTestSupport.find(activity.getWindow().getDecorView(), false, view -> view instanceof WebView); }

    /** A tap on a link in the page: the WebView asks the app whether to handle the main-frame GET itself. */
    private static boolean navigate(Activity activity, String url) {
        WebView view = webView(activity);
        // The request reports a main-frame GET with a user gesture, no headers and no redirect, as
        // a tapped link would.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
