/*
 * Opens each tool activity on a fresh device from MarketplaceTestSupport and drives it through
 * clicks and dialogs. Asynchronous results are awaited by polling the rendered text. Several tests
 * create accounts and Missions through StandIn first. The clock test rotates StandIn's time key,
 * so the @After step restores the keys before the next test.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MarketplaceTestSupport.click;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.description;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.text;
import static me.quameren.shotiq.hub.MobilCamTestSupport.dialogText;
import static me.quameren.shotiq.hub.MobilCamTestSupport.editTexts;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.StandIn;

/** The widget's tool screens: calendar, trusted clock, weather, map and recorder. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceToolsTest {
    private Application app;

    @Before public void setUp() throws Exception { app = MarketplaceTestSupport.setUpDevice(); }

    @After public void restoreKeys() throws Exception { StandIn.call("restore_keys", new JSONObject()); }

    /** The calendar marks accepted Mission days and shows the chosen region's holidays, fetched for the year shown. */
    @Test public void calendarShowsMissionDaysAndRegionHolidays() throws Exception {
        String seller = MarketplaceStandInDevice.enrol(app);
        String client = StandIn.account("client-" + UUID.randomUUID().toString().substring(0, 8), "client-password", "client");
        // The Mission runs from yesterday to tomorrow, so the current date falls inside it even
        // after it is taken in another time zone below.
        StandIn.mission(client, seller, "Harbour at dusk", OffsetDateTime.now().minusDays(1).toString(), OffsetDateTime.now().plusDays(1).toString(), 1);
        Activity calendar = Robolectric.buildActivity(MarketplaceCalendarActivity.class).setup().get();
        waitUntil("the schedule", () -> text(calendar).contains("Schedule updated."));
        click(calendar, "Calendar region");
        AlertDialog region = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first text field of the region dialog takes the region code.
        editTexts(region).get(0).setText("jp");
        region.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the fetched holidays", () -> text(calendar).contains("Japan · Asia/Tokyo\nSelected region · Public holidays · Nager.Date"));
        // The calendar now shows the region on Asia/Tokyo, so today is taken in that zone. A day
        // cell's content description begins with its ISO date.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
        assertTrue(description(calendar.getWindow().getDecorView(), today.toString()).endsWith("Accepted Mission period"));
        // Clicks forward once for each month from the current one through 12. From October that is
        // 3 clicks (to November, December, then January), which lands on next year and makes the
        // screen fetch that year's holidays.
        for (int month = today.getMonthValue(); month <= 12; month++) click(calendar, "›");
        waitUntil("next year's holidays", () -> description(calendar.getWindow().getDecorView(), (today.getYear() + 1) + "-01-01").equals((today.getYear() + 1) + "-01-01 · 元日"));
    }

    /** "Sync now" verifies the signed platform time and shows it with its source; a time the pin does not verify is reported. */
    @Test public void clockSyncVerifiesTheSignedTime() throws Exception {
        Activity clock = Robolectric.buildActivity(MarketplaceClockActivity.class).setup().get();
        click(clock, "Sync now");
        // The "Sync now" label must be present again, because click() throws when no visible view
        // shows that exact text.
        waitUntil("the synced clock", () -> text(clock).contains("Trusted Time · Synced\nSource: SHOTIQ Platform UTC") && text(clock).contains("Sync now"));
        // After the rotation the signed time no longer verifies against the pin, so the next sync
        // must end in the failure dialog.
        StandIn.call("rotate_time_key", new JSONObject());
        click(clock, "Sync now");
        waitUntil("the failure", () -> ShadowDialog.getLatestDialog() != null && dialogText(ShadowDialog.getLatestDialog()).contains("Time sync failed. Check connection and retry."));
    }

    /** The weather screen fills its cards from the KMA stand-in, also when it opens while another fetch runs, and on "Refresh weather". */
    @Test public void weatherRefreshFillsTheCards() throws Exception {
        // Starts a fetch before the activity exists, so the screen opens while that fetch runs;
        // the callback's result is ignored.
        MarketplaceWeatherContextProvider.fetchLatestAsync(app, true, ok -> { });
        Activity weather = Robolectric.buildActivity(MarketplaceWeatherActivity.class).setup().get();
        waitUntil("the cards", () -> text(weather).contains("· KMA\n\nToday"));
        click(weather, "Refresh weather");
        // The refresh counts as done once the view tagged shotiq-action-r053 is enabled again and
        // the Tomorrow card is shown.
        waitUntil("the refresh", () -> weather.findViewById(android.R.id.content).findViewWithTag("shotiq-action-r053").isEnabled() && text(weather).contains("Tomorrow"));
        assertFalse(text(weather).contains("Weather refresh failed."));
    }

    /** The map lists capture and Mission locations that open in Google Maps; a tab without coordinates says so. */
    @Test public void mapListsLocationsAndSaysWhenThereAreNone() throws Exception {
        String seller = MarketplaceStandInDevice.enrol(app);
        MarketplaceTestSupport.noticeFor(seller, false, "Harbour at dusk");
        // Seals a capture segment with coordinates so that the capture tab has a location to list.
        MobilCamTestSupport.sealSegment(app, "session-map", 1, Instant.now(), 35.6812, 139.7671);
        Activity map = Robolectric.buildActivity(MarketplaceMapHubActivity.class).setup().get();
        assertTrue(text(map).contains("Open Google Maps"));
        click(map, "Mission locations");
        waitUntil("the Mission location", () -> text(map).contains("Harbour at dusk · 500 m\nOpen Google Maps"));
        click(map, "Harbour at dusk · 500 m\nOpen Google Maps");
        // The maps search link carries the Mission's latitude and longitude, with the separating
        // comma URL-encoded as %2C.
        assertEquals("https://www.google.com/maps/search/?api=1&query=37.5665%2C126.978", shadowOf(map).getNextStartedActivity().getDataString());
        click(map, "Activity area");
        waitUntil("the empty tab", () -> text(map).contains("No saved coordinates."));
        assertTrue(text(map).contains("Set activity conditions"));
    }

    /** The recorder records from the microphone until stopped; Robolectric's recorder writes no audio, so nothing is kept. */
    @Test public void recorderStartsAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity recorder = Robolectric.buildActivity(MarketplaceRecorderActivity.class).setup().get();
        click(recorder, "Start recording");
        assertTrue(text(recorder).contains("Recording…\nStop and save"));
        click(recorder, "Stop and save");
        // Robolectric's recorder writes no audio, so stopping reports the error and the button
        // returns to its start label.
        assertTrue(text(recorder).contains("Unable to record audio.\nStart recording"));
        // The audio directory must exist for list() to return an array; it is expected to be
        // empty.
        assertEquals(0, new File(app.getFilesDir(), "marketplace_audio").list().length);
    }
}
