/*
 * Calls the signed Mission device API through MarketplaceMissionClient against StandIn, with a
 * freshly enrolled device account as trustee of one Mission. The first test reads the inbox and
 * stores its notices locally. The second changes the Mission's state on the server between an
 * inbox read and a notice_read, so the fingerprint the client holds is outdated. It then repeats
 * the read with the fingerprint from the stale reply.
 */
package me.quameren.shotiq.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The signed Mission device API: the inbox and notice reads through MarketplaceMissionClient. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceMissionExchangeTest {
    /**
     * Robolectric application used for enrolment and for every signed call.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * account is the enrolled trustee; mission is the id StandIn returns for the Mission assigned
     * to it.
     */
    private String account, mission;

    /**
     * Each test gets its own client account, named after the trustee, which assigns the Mission.
     */
    @Before
    public void assignedMission() throws Exception {
        account = MarketplaceStandInDevice.enrol(context);
        String client = StandIn.account("client-" + account, "password-123", "client");
        // The window runs from one day ago to seven days ahead at a +09:00 offset, so the Mission
        // is open when the tests run; its capture count is 2.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(9));
        mission = StandIn.mission(client, account, "Harbour at dawn", now.minusDays(1).toString(), now.plusDays(7).toString(), 2);
    }

    @Test
    public void signedInboxListsTheAssignedMissionAndItsNotice() throws Exception {
        JSONObject inbox = MarketplaceMissionClient.call(context, "inbox", new JSONObject());
        // The assigned Mission must be the first entry of the inbox's "assigned" array.
        assertEquals(mission, inbox.getJSONArray("assigned").getJSONObject(0).getString("id"));
        JSONObject notices = inbox.getJSONObject("mission_notices");
        assertEquals(1, notices.getJSONObject("counts").getInt("trustee"));
        // The inbox reply is stored locally, and save must report a positive result before the
        // stored trustee count is read.
        assertTrue(MarketplaceNotices.save(context, inbox) > 0);
        assertEquals(1, MarketplaceMissionNotices.count(context, "trustee"));
    }

    @Test
    public void staleFingerprintIsAnsweredWithTheLatestNotice() throws Exception {
        JSONObject seen = trusteeNotice(MarketplaceMissionClient.call(context, "inbox", new JSONObject()));
        // Changing the state on the server replaces the trustee notice, so the fingerprint read
        // above no longer matches.
        StandIn.call("mission_state", new JSONObject().put("mission_id", mission).put("state", "DELIVERED"));
        JSONObject read = new JSONObject().put("side", "trustee").put("id", mission).put("fingerprint", seen.getString("fingerprint"));
        JSONObject stale = MarketplaceMissionClient.call(context, "notice_read", read);
        // A stale read is refused with ok false and stale true, and the reply carries the current
        // notice.
        assertFalse(stale.getBoolean("ok"));
        assertTrue(stale.getBoolean("stale"));
        JSONObject latest = trusteeNotice(stale);
        assertEquals("DELIVERED", latest.getString("state"));
        // put rewrites the fingerprint inside the same request object, so only the fingerprint
        // changes for the retry.
        JSONObject done = MarketplaceMissionClient.call(context, "notice_read", read.put("fingerprint", latest.getString("fingerprint")));
        assertTrue(done.getBoolean("ok"));
        assertFalse(trusteeNotice(done).getBoolean("unread"));
    }

    /**
     * Takes the only trustee notice of a reply, failing if there is not exactly one.
     */
    private static JSONObject trusteeNotice(JSONObject reply) throws Exception {
        JSONArray trustee = reply.getJSONObject("mission_notices").getJSONArray("trustee");
        assertEquals(1, trustee.length());
        return trustee.getJSONObject(0);
    }
}
