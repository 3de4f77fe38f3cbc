/*
 * Checks the Home screen's live widget preview and the home-screen widget that
 * MarketplaceWidgetProvider builds, all under Robolectric. Each test starts from
 * MarketplaceTestSupport.setUpDevice. Tests that need bells enrol a seller and create Missions
 * with noticeFor. The tap test inflates the widget in ShadowAppWidgetManager and follows each
 * click through MarketplaceHubActivity to whatever the hub does next. The alarm test fires the
 * widget's scheduled alarm and waits for the provider to schedule a new one.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MarketplaceTestSupport.click;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.noticeFor;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.text;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The Home screen with its live widget preview, and the home-screen widget itself. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceHomeWidgetTest {
    /**
     * Application from setUpDevice; it is the context for enrolment, widget creation and the alarm
     * service in every test.
     */
    private Application app;

    @Before public void setUp() throws Exception { app = MarketplaceTestSupport.setUpDevice(); }

    /** Home hosts the widget's own views: the clock synced to the signed time, this month, KMA weather and the trustee bell. */
    @Test public void homeShowsTheLiveWidgetPreview() throws Exception {
        String seller = MarketplaceStandInDevice.enrol(app);
        noticeFor(seller, false, "Harbour at dusk");
        MarketplaceHomeActivity home = Robolectric.buildActivity(MarketplaceHomeActivity.class).setup().get();
        // The preview fills in asynchronously, so the test polls until both the sync label and the
        // KMA weather text are drawn before reading any single view.
        waitUntil("the synced preview", () -> text(home).contains("Trusted Time · Synced") && text(home).contains("KMA"));
        // The expected text is today's month formatted as a three-letter English month and
        // four-digit year, then upper-cased, so the assertion holds in any month the test runs.
        assertEquals(new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(new Date()).toUpperCase(Locale.ENGLISH),
            ((TextView) home.findViewById(R.id.mpw_widgetCalendarMonthText)).getText().toString());
        // Only the shape is checked, two digits each for hours, minutes and seconds, because the
        // shown time keeps moving.
        assertTrue(((TextView) home.findViewById(R.id.mpw_widgetTimeText)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // The bell can appear after the sync label, so it gets its own wait.
        waitUntil("the trustee bell", () -> home.findViewById(R.id.mpw_trustee_bell).getVisibility() == View.VISIBLE);
        // The one notice created with false above is counted on the trustee bell, so the count
        // reads "1".
        assertEquals("1", ((TextView) home.findViewById(R.id.mpw_trustee_bell_count)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.mpw_widgetLogoImage).getVisibility());
    }

    /** Signed out, Home asks to sign in; where the launcher cannot pin, "Add home-screen widget" explains the widget menu. */
    @Test public void homeSignedOutPromptsAndExplainsTheWidgetMenu() throws Exception {
        // No account is enrolled here, so Home starts signed out.
        MarketplaceHomeActivity home = Robolectric.buildActivity(MarketplaceHomeActivity.class).setup().get();
        assertTrue(text(home).contains("Sign in to receive Missions and save your activity area."));
        click(home, "Add home-screen widget");
        // The explanation is shown in a dialog, so its text is read from the latest dialog's decor
        // view rather than from Home.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Add Vault-Cam from your launcher widget menu."));
    }

    /** Each of the widget's 13 tap targets reaches its screen through the hub. */
    @Test public void widgetTapsReachTheirScreens() throws Exception {
        // Two Missions, one made with false and one with true, give both the trustee bell and the
        // order bell a notice.
        String seller = MarketplaceStandInDevice.enrol(app);
        noticeFor(seller, false, "Harbour at dusk");
        noticeFor(seller, true, "Old town walls");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget draws the layout through the provider and returns the id used to fetch the
        // widget's view for every tap below.
        int id = widgets.createWidget(MarketplaceWidgetProvider.class, R.layout.mpw_widget_shotiq_hub);
        // Each row pairs a view id with its expectation: null means the hub itself shows
        // Notifications, a String is the "path" extra of the activity the hub starts, and a Class
        // is that activity's component.
        Object[][] taps = {
            {R.id.mpw_widgetCameraButton, CameraActivity.class}, {R.id.mpw_widgetRecorderButton, MarketplaceRecorderActivity.class},
            {R.id.mpw_widgetScannerButton, MarketplaceAtidScanActivity.class}, {R.id.mpw_widgetGalleryButton, MarketplaceLocalGalleryActivity.class},
            {R.id.mpw_widgetNoticeButton, null}, {R.id.mpw_widgetMapButton, MarketplaceMapHubActivity.class},
            {R.id.mpw_widgetOrderButton, "/mps/mission.html"}, {R.id.mpw_widgetMarketButton, "/mps/market.html"},
            {R.id.mpw_widgetLogoImage, MarketplaceAccountActivity.class}, {R.id.mpw_widgetClockArea, MarketplaceClockActivity.class},
            {R.id.mpw_widgetCalendarArea, MarketplaceCalendarActivity.class}, {R.id.mpw_widgetWeatherArea, MarketplaceWeatherActivity.class},
            {R.id.mpw_order_bell, null}, {R.id.mpw_trustee_bell, null}};
        for (Object[] tap : taps) {
            widgets.getViewFor(id).findViewById((Integer) tap[0]).performClick();
            // Every tap first starts MarketplaceHubActivity; the hub is then built from that exact
            // intent so its own routing decides the final screen.
            Intent toHub = shadowOf(app).getNextStartedActivity();
            assertEquals(MarketplaceHubActivity.class.getName(), toHub.getComponent().getClassName());
            MarketplaceHubActivity hub = Robolectric.buildActivity(MarketplaceHubActivity.class, toHub).setup().get();
            // This consumes the hub's started intent; for null rows it is not read, because the
            // hub stays on its Notifications page.
            Intent next = shadowOf(hub).getNextStartedActivity();
            if (tap[1] == null) assertTrue(text(hub).contains("Notifications"));
            else if (tap[1] instanceof String) assertEquals(tap[1], next.getStringExtra("path"));
            else assertEquals(((Class<?>) tap[1]).getName(), next.getComponent().getClassName());
        }
    }

    /** The widget's minute alarm redraws it and arms the next one. */
    @Test public void clockAlarmReArms() throws Exception {
        // Creating the widget makes the provider schedule its first alarm, which is what
        // peekNextScheduledAlarm then returns.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(MarketplaceWidgetProvider.class, R.layout.mpw_widget_shotiq_hub);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // Firing the alarm delivers its intent to the provider; the redraw and the re-arming
        // happen afterwards, so the next line polls.
        alarms.fireAlarm(first);
        waitUntil("the next alarm", () -> alarms.peekNextScheduledAlarm() != null);
        // The new alarm must not be scheduled earlier than the one just fired.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= first.getTriggerAtMs());
    }
}
