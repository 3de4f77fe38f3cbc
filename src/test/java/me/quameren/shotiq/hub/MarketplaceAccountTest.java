/*
 * Drives MarketplaceAccountActivity by visible text, using MarketplaceTestSupport's click, type
 * and text helpers after setUpDevice prepares the application for each test. Sign-up and server
 * sign-in finish after the click returns, so their results are awaited with waitUntil on the
 * screen text or on the next started activity. The private menu helper opens "Account actions" and
 * fires a popup item by its title. The private reply helper answers a started-for-result request
 * with a document URI, acting as the system file picker. The operator test chains two screens by
 * building the settings activity from the intent that the Account screen started.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MarketplaceTestSupport.click;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.text;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.type;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupMenu;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

/** The Account screen: sign-up, sign-in, a refused password, sign-out, another account, and the operator settings. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceAccountTest {
    /**
     * One password serves both for accounts seeded through StandIn and for what the tests type, so
     * the seeded account accepts the typed password.
     */
    private static final String PASSWORD = "a-password-of-16+";
    private Application app;

    @Before public void setUp() throws Exception { app = MarketplaceTestSupport.setUpDevice(); }

    /** "Use another account" asks for an own account ID; creating it enrols the device and restarts at Home. */
    @Test public void signUpWithAnotherAccountEnrolsAndRestartsAtHome() throws Exception {
        Activity account = Robolectric.buildActivity(MarketplaceAccountActivity.class).setup().get();
        click(account, "Use another account");
        assertTrue(text(account).contains("Choose your own account ID. Existing photos stay with their original account."));
        // The random suffix gives each run a new email, so "Create account and start" does not hit
        // an account that already exists.
        String email = "seller-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        type(account, "Email address", email);
        type(account, "Password", PASSWORD);
        type(account, "Repeat password", PASSWORD);
        click(account, "Create account and start");
        // peekNextStartedActivity polls without consuming the intent, so getNextStartedActivity
        // can still take it on the next line.
        waitUntil("the restart at Home", () -> shadowOf(account).peekNextStartedActivity() != null);
        Intent home = shadowOf(account).getNextStartedActivity();
        assertEquals(MarketplaceHomeActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so Home replaces the task instead of being stacked
        // on top of the Account screen.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The email typed into the form must end up as account_email in the saved config.
        assertEquals(email, MarketplaceAnchorConfig.load(app).getString("account_email"));
    }

    /** A short password is refused on the device, a wrong one by the server; the right one signs in. */
    @Test public void wrongPasswordShowsItsMessage() throws Exception {
        String email = "seller-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        StandIn.account(email, PASSWORD, "candidate");
        Activity account = Robolectric.buildActivity(MarketplaceAccountActivity.class).setup().get();
        type(account, "Email address", email);
        click(account, "Sign in and start");
        // With no password typed, the check message is asserted right after the click with no
        // waiting, so this refusal comes from the device.
        assertTrue(text(account).contains("Check your account ID and password."));
        type(account, "Password", "not-the-password");
        click(account, "Sign in and start");
        // A wrong password needs the server's answer, so the refusal text is awaited.
        waitUntil("the refusal", () -> text(account).contains("Account ID or password is incorrect."));
        type(account, "Password", PASSWORD);
        click(account, "Sign in and start");
        waitUntil("the signed-in screen", () -> text(account).contains("Membership and activity details"));
        // The signed-in screen must show the account in lower case.
        assertTrue(text(account).contains(email.toLowerCase()));
    }

    /** Sign out cancels the inbox work and notification 7101 and brings back the sign-in form. */
    @Test public void signOutCancelsInboxWorkAndNotification() throws Exception {
        // The device is enrolled, the inbox work scheduled and the notification posted first, so
        // that sign-out has work and a notification to cancel.
        MarketplaceStandInDevice.enrol(app);
        MarketplaceNoticeWorker.schedule(app);
        MarketplaceNoticeWorker.notifyInbox(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Activity account = Robolectric.buildActivity(MarketplaceAccountActivity.class).setup().get();
        menu(account, "Sign out");
        assertFalse(MarketplaceAnchorConfig.ready(app));
        assertNull(shadowOf(notifications).getNotification(MarketplaceNoticeWorker.NOTIFICATION_ID));
        // The first info of the unique work name must read CANCELLED, which shows that sign-out
        // cancelled the scheduled inbox work.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork(MarketplaceNoticeWorker.WORK_NAME).get().get(0).getState());
        assertTrue(text(account).contains("Sign in and start"));
    }

    /** Operator settings import the operator's device configuration and export this device's public registration. */
    @Test public void operatorSettingsImportAndExport() throws Exception {
        MarketplaceStandInDevice.enrol(app);
        File operatorConfig = new File(app.getCacheDir(), "operator-config.json");
        // Copies the enrolled config aside before signOut, so there is an operator configuration
        // to import once the device reads "Configuration not loaded."
        Files.copy(MarketplaceAnchorConfig.configFile(app).toPath(), operatorConfig.toPath());
        MarketplaceAccountClient.signOut(app);
        Activity account = Robolectric.buildActivity(MarketplaceAccountActivity.class).setup().get();
        menu(account, "Operator settings");
        // The settings activity is built from the intent the menu action started, so it receives
        // whatever that intent carries.
        Activity settings = Robolectric.buildActivity(MarketplaceAnchorSettingsActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        assertTrue(text(settings).contains("Configuration not loaded."));
        click(settings, "Export Device Registration JSON");
        // Exporting before any import is refused with this toast.
        assertEquals("Import configuration first", ShadowToast.getTextOfLatestToast());
        click(settings, "Import Trusted Configuration");
        // Answers the import request with the config file copied aside earlier.
        reply(settings, Uri.fromFile(operatorConfig));
        assertEquals("Configuration imported. Export and register this device before capture.", ShadowToast.getTextOfLatestToast());
        click(settings, "Export Device Registration JSON");
        File exported = new File(app.getCacheDir(), "registration.json");
        // For the export, the reply names a cache file that the screen then writes the
        // registration into.
        reply(settings, Uri.fromFile(exported));
        assertEquals("Public device registration exported.", ShadowToast.getTextOfLatestToast());
        JSONObject registration = new JSONObject(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        // The exported file must carry the device's own key_id and a public key.
        assertEquals(MarketplaceAnchorConfig.registration(app).getString("key_id"), registration.getString("key_id"));
        assertTrue(registration.has("public_key_spki_b64url"));
    }

    /**
     * Fires the first item whose title matches; contentEquals compares the String with the
     * CharSequence title. If no title matches, it throws, so a renamed item fails the test instead
     * of passing silently.
     */
    private static void menu(Activity activity, String item) {
        click(activity, "Account actions");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (item.contentEquals(menu.getMenu().getItem(i).getTitle())) { menu.getMenu().performIdentifierAction(menu.getMenu().getItem(i).getItemId(), 0); return; }
        throw new AssertionError("no menu item " + item);
    }

    /** The system picker answering the screen's last request with the chosen document. */
    private static void reply(Activity activity, Uri document) {
        // Takes a started-for-result request and feeds RESULT_OK with the document URI back
        // through receiveResult. The screen's result handler then runs as though a document had
        // been picked.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
    }
}
