/*
 * Opens the notices page through MarketplaceHubActivity with target "notice" and reads unread
 * Mission notices for an enrolled seller. The trustee test clicks a notice and expects the Mission
 * screen. The order test changes the Mission's state on the server after the page has loaded, so
 * the page's copy is out of date when it is clicked. Both tests then wait for the matching bell
 * count in MarketplaceMissionNotices to fall to zero.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MarketplaceTestSupport.click;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.noticeFor;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.text;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandIn;

/** The notices page the widget bells open: unread order and trustee notices, reading one, and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceNoticesTest {
    /**
     * Application prepared by setUpDevice and then enrolled.
     */
    private Application app;
    /**
     * The enrolled seller's account, for which noticeFor creates Missions.
     */
    private String seller;

    @Before public void setUp() throws Exception {
        app = MarketplaceTestSupport.setUpDevice();
        seller = MarketplaceStandInDevice.enrol(app);
    }

    /** Reading an unread trustee notice marks it read and opens its Mission on the Mission screen. */
    @Test public void trusteeNoticeOpensItsMission() throws Exception {
        // A Mission made with false gives a trustee notice; its id is what the Mission screen must
        // receive.
        String mission = noticeFor(seller, false, "Harbour at dusk");
        Activity page = openNotices();
        // The row is named by its whole text: the unread marker with the title, then the state and
        // the title again on the following lines.
        click(page, "● Harbour at dusk\nACCEPTED\nHarbour at dusk");
        Intent next = nextStarted(page);
        assertEquals(MarketplaceMissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mission, next.getStringExtra("notice_mission_id"));
        // Marking the notice read clears the trustee count asynchronously, so it is polled rather
        // than checked once.
        waitUntil("the cleared trustee bell", () -> MarketplaceMissionNotices.count(app, "trustee") == 0);
    }

    /** An order notice that changed after the page loaded is read again with its new fingerprint, then opens the order page. */
    @Test public void staleOrderNoticeIsReadAgainAndOpensTheOrder() throws Exception {
        String mission = noticeFor(seller, true, "Old town walls");
        Activity page = openNotices();
        // The state changes after the page has loaded, so the fingerprint held by the page is
        // stale when the row is clicked.
        StandIn.call("mission_state", new JSONObject().put("mission_id", mission).put("state", "DELIVERED"));
        click(page, "● Old town walls\nACCEPTED\nOld town walls");
        Intent next = nextStarted(page);
        // An order notice leads to the order web page for its Mission.
        assertEquals("/mps/order.html?mission=" + mission, next.getStringExtra("path"));
        waitUntil("the cleared order bell", () -> MarketplaceMissionNotices.count(app, "order") == 0);
    }

    private Activity openNotices() throws Exception {
        // The "target" extra "notice" makes the hub open on its notices page.
        Activity page = Robolectric.buildActivity(MarketplaceHubActivity.class, new Intent(app, MarketplaceHubActivity.class).putExtra("target", "notice")).setup().get();
        // The page is ready once the unread marker "●" is shown.
        waitUntil("the notices", () -> text(page).contains("●"));
        return page;
    }

    private static Intent nextStarted(Activity page) throws Exception {
        // peekNextStartedActivity leaves the intent in place while polling, and only the final get
        // consumes it.
        waitUntil("the next screen", () -> shadowOf(page).peekNextStartedActivity() != null);
        return shadowOf(page).getNextStartedActivity();
    }
}
