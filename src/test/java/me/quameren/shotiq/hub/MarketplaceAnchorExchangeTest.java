/*
 * Enrols the device, seals a small photo with MobilCamTestSupport.sealPhoto, then polls that
 * evidence's anchor outbox entry until its state leaves PENDING. With the usual receipt key, the
 * entry is ANCHORED and requireSubmissionReady returns a receipt whose seal_hash equals the vault
 * record hash. After rotate_receipt_key, the receipt fails verification, the entry is BLOCKED and
 * no external_receipt.json is written. restore_keys runs after each test so that a rotation does
 * not carry into the next one.
 */
package me.quameren.shotiq.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** A sealed photo's anchor at the stand-in gateway, and the receipt checks MarketplaceAnchorStore makes. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceAnchorExchangeTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void enrol() throws Exception { MarketplaceStandInDevice.enrol(context); }

    @After
    public void restoreKeys() throws Exception { StandIn.call("restore_keys", new JSONObject()); }

    @Test
    public void sealedPhotoGetsAVerifiedReceipt() throws Exception {
        MobilCamVaultStore.SealedEvidence sealed = seal();
        assertEquals("ANCHORED", awaitSettled(sealed.evidenceId).getString("state"));
        JSONObject receipt = MarketplaceAnchorStore.requireSubmissionReady(context, sealed.evidenceId);
        assertEquals(sealed.vaultRecordHash, receipt.getJSONObject("payload").getString("seal_hash"));
    }

    @Test
    public void receiptSignedWithAnotherKeyBlocksTheEntry() throws Exception {
        StandIn.call("rotate_receipt_key", new JSONObject());
        MobilCamVaultStore.SealedEvidence sealed = seal();
        JSONObject entry = awaitSettled(sealed.evidenceId);
        assertEquals("BLOCKED", entry.getString("state"));
        assertEquals("RECEIPT_VERIFICATION_FAILED", entry.getString("last_error"));
        // A receipt that fails verification is not stored beside the evidence.
        assertFalse(new File(sealed.evidenceDir, "external_receipt.json").exists());
    }

    private MobilCamVaultStore.SealedEvidence seal() throws Exception {
        File photo = new File(context.getCacheDir(), "photo.jpg");
        // Writes the same short fixed byte array as photo.jpg in the cache directory, giving the
        // seal a file to work on.
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, (byte) 0xff, (byte) 0xd9});
        return MobilCamTestSupport.sealPhoto(context, photo);
    }

    private JSONObject awaitSettled(String evidenceId) throws Exception {
        // The entry's file name is the SHA-256 hex of the evidence ID plus ".json", inside the
        // anchor root's outbox directory, so the test finds it without listing the directory.
        File entry = new File(new File(MarketplaceAnchorConfig.root(context), "outbox"), HashUtil.sha256HexOfText(evidenceId) + ".json");
        // 600 tries with 100 ms sleeps allow about one minute. A missing file and a PENDING state
        // both count as not yet settled.
        for (int i = 0; i < 600; i++) {
            if (entry.exists()) {
                JSONObject value = MarketplaceAnchorConfig.read(entry);
                if (!"PENDING".equals(value.optString("state"))) return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("anchor attempt did not settle");
    }
}
