/*
 * Robolectric tests of MobilCamRequestMatchActivity, which matches the vault's sealed segments
 * locally against a time window, a centre point and a radius typed into its form. Setup seals four
 * consecutive segments whose latitude creeps north, then opens the screen. One test types criteria
 * and checks the summary, the ordered list of match rows and the detail screen that a row opens.
 * The other fills the form from the latest segment, then checks an empty result and a non-numeric
 * field.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.sealSegment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobilCamRequestMatchActivityTest {
    /**
     * Segment n starts 10·(n−1) s after START and lasts 10 s.
     */
    private static final Instant START = Instant.parse("2026-03-01T10:00:00Z");
    private final List<String> segmentIds = new ArrayList<>();
    private MobilCamRequestMatchActivity activity;

    @Before public void sealFourSegmentsAndOpen() throws Exception {
        standin.FakeAndroidKeyStore.install();
        for (int i = 0; i < 4; i++) {
            // Latitude rises by 0.0001 per segment and longitude stays fixed, so each segment has
            // its own point.
            segmentIds.add(sealSegment(RuntimeEnvironment.getApplication(), "mobilcam-segment-a", i + 1, START.plusSeconds(10L * i), 35.0 + i * 0.0001, 139.0).evidenceId);
        }
        activity = Robolectric.buildActivity(MobilCamRequestMatchActivity.class).setup().get();
    }

    private void type(int id, String value) { ((EditText) activity.findViewById(id)).setText(value); }
    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    @Test public void formCriteriaPickPreviousCoreNextAndAMatchOpensItsDetail() throws Exception {
        // The window runs 12–15 s, inside segment 2, and the centre is segment 2's point. Segment
        // 2 is the core match, segments 1 and 3 are the margins, and segment 4 (30–40 s) is left
        // out.
        type(R.id.editTimeFrom, "2026-03-01T10:00:12Z");
        type(R.id.editTimeTo, "2026-03-01T10:00:15Z");
        type(R.id.editCenterLat, "35.0001");
        type(R.id.editCenterLng, "139.0");
        type(R.id.editRadiusM, "50");
        activity.findViewById(R.id.btnRunLocalMatch).performClick();

        assertTrue(text(R.id.requestMatchSummaryText), text(R.id.requestMatchSummaryText).contains("Core match  : 1"));
        LinearLayout list = activity.findViewById(R.id.requestMatchListContainer);
        assertEquals(3, list.getChildCount());
        // Rows come in time order, previous margin then core then next margin, and each title
        // carries its role, asset type and segment number.
        String[] titles = {"PREVIOUS_MARGIN · VIDEO · Segment #1", "CORE_MATCH · VIDEO · Segment #2", "NEXT_MARGIN · VIDEO · Segment #3"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.requestMatchItemTitle)).getText().toString());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.requestMatchEmptyText).getVisibility());

        list.getChildAt(1).performClick();
        // Tapping the core row starts the vault detail screen, and the extra names that row's
        // evidence id.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobilCamVaultDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(segmentIds.get(1), started.getStringExtra(MobilCamVaultDetailActivity.EXTRA_EVIDENCE_ID));
    }

    @Test public void latestButtonsFillTheFormAFarWindowFindsNothingAndABadNumberIsNamed() throws Exception {
        // The two buttons copy the latest segment into the form: segment 4's window (30–40 s after
        // START) and its latitude 35.0003, with the radius set to 100.
        activity.findViewById(R.id.btnFillLatestWindow).performClick();
        activity.findViewById(R.id.btnUseLatestLocation).performClick();
        assertEquals("2026-03-01T10:00:30Z", text(R.id.editTimeFrom));
        assertEquals("2026-03-01T10:00:40Z", text(R.id.editTimeTo));
        // Compared as a number with a tolerance, since the field's decimal formatting is not
        // fixed.
        assertEquals(35.0003, Double.parseDouble(text(R.id.editCenterLat)), 1e-9);
        assertEquals("100", text(R.id.editRadiusM));

        // A window years before any segment matches nothing, so the list is empty and the
        // empty-state text shows.
        type(R.id.editTimeFrom, "2001-01-01T00:00:00Z");
        type(R.id.editTimeTo, "2001-01-01T00:10:00Z");
        activity.findViewById(R.id.btnRunLocalMatch).performClick();
        assertTrue(text(R.id.requestMatchSummaryText), text(R.id.requestMatchSummaryText).startsWith("Local match : no_match"));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.requestMatchListContainer)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.requestMatchEmptyText).getVisibility());

        // Only the latitude changes. The summary then names the field and the rejected text, in
        // place of a match result.
        type(R.id.editCenterLat, "north");
        activity.findViewById(R.id.btnRunLocalMatch).performClick();
        assertEquals("Center lat is not a number: north", text(R.id.requestMatchSummaryText));
    }
}
