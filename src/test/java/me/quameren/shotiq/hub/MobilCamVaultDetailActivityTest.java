/*
 * Drives the vault detail screen for one sealed segment. It seals a segment through the shared
 * test helpers and opens the screen by its evidence id. It then checks the metadata, verification
 * and seal panels against the sealed values. It retries the external anchor until the summary
 * shows a verified receipt, then appends a byte to the original and checks that a local recheck
 * reports failure.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.sealSegment;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobilCamVaultDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MobilCamVaultDetailActivity activity;

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /**
     * Searches only the direct children of the layout that holds the summary view and matches the
     * exact label text. A missing or renamed button throws an AssertionError that names the label,
     * instead of a null pointer later in the test.
     */
    private Button button(String label) {
        LinearLayout content = (LinearLayout) activity.findViewById(R.id.vaultDetailSummary).getParent();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button && ((Button) content.getChildAt(i)).getText().toString().equals(label)) return (Button) content.getChildAt(i);
        }
        throw new AssertionError("no button " + label);
    }

    @Test public void detailShowsTheSealAndItsAnchorAndARecheckFindsATamperedOriginal() throws Exception {
        MarketplaceStandInDevice.enrol(app);
        MobilCamVaultStore.SealedEvidence sealed = sealSegment(app, "mobilcam-segment-detail", 1, Instant.parse("2026-06-01T07:00:00Z"), 34.7, 135.5);
        activity = Robolectric.buildActivity(MobilCamVaultDetailActivity.class,
            new Intent(app, MobilCamVaultDetailActivity.class).putExtra(MobilCamVaultDetailActivity.EXTRA_EVIDENCE_ID, sealed.evidenceId)).setup().get();

        assertTrue(text(R.id.vaultDetailMeta).contains("evidence_id: " + sealed.evidenceId));
        assertTrue(text(R.id.vaultDetailMeta).contains("video.mode: continuous_10sec_segment"));
        assertTrue(text(R.id.vaultDetailVerify).contains("meta_hash: " + sealed.metaHash));
        assertTrue(text(R.id.vaultDetailVerify).contains("signature.alg: ES256"));
        assertTrue(text(R.id.vaultDetailSeal).contains("vault_record_hash: " + sealed.vaultRecordHash));

        button("Retry External Anchor").performClick();
        // Each poll clicks Refresh Anchor Status before reading the summary, so the condition
        // always sees the status as of the latest refresh.
        waitUntil("anchored", () -> {
            button("Refresh Anchor Status").performClick();
            return text(R.id.vaultDetailSummary).contains("Externally anchored (verified Receipt)");
        });

        // Opening in append mode and writing one byte keeps the path but changes the contents, so
        // the original's hash no longer matches the sealed one.
        try (FileOutputStream out = new FileOutputStream(sealed.originalFile, true)) { out.write(1); }
        Button recheck = button("Recheck Local Integrity");
        recheck.performClick();
        // The recheck is treated as finished once its button is enabled again, so the summary is
        // read only after that.
        waitUntil("recheck", recheck::isEnabled);
        // The summary text is passed as the assertion message, so a failure shows what the screen
        // actually said.
        assertTrue(text(R.id.vaultDetailSummary), text(R.id.vaultDetailSummary).contains("Integrity at last check: FAILED"));
    }
}
