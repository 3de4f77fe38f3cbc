package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MarketplaceTestSupport.click;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.text;
import static me.quameren.shotiq.hub.MobilCamTestSupport.dialogText;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The QR scanner: it opens on the back camera, asks before opening an official verification page, and opens no other code. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceScanTest {
    private static final String MISSION_ID = "MABCDEFGHJKLMNPQR";
    private Application app;

    /** Camera granted and present; ML Kit started as its start-up provider does at process start (Robolectric runs no provider; ML Kit keeps one per sandbox). */
    @Before public void setUp() throws Exception {
        app = MarketplaceTestSupport.setUpDevice();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraActivityTest.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 4.2f);
        try { MlKitContext.getInstance(); } catch (IllegalStateException notStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, app.getPackageName() + ".mlkitinitprovider");
        }
    }

    @After public void tearDown() throws Exception {
        ProcessCameraProvider.getInstance(app).get(10, TimeUnit.SECONDS).shutdownAsync().get(10, TimeUnit.SECONDS);
    }

    /**
     * A scanned Mission id is confirmed against the official host before the browser opens its page. ML Kit's detector needs
     * Play services, which this device lacks, so the id arrives as the analyzer stores a detected official code.
     */
    @Test public void officialIdOpensItsVerificationPageAfterConfirmation() throws Exception {
        Activity scan = Robolectric.buildActivity(MarketplaceAtidScanActivity.class).setup().get();
        waitUntil("the camera and scanner", () -> text(scan).contains("QR scanning… Move closer or tap to focus.\nLight"));
        Field lastAtid = MarketplaceAtidScanActivity.class.getDeclaredField("lastAtid");
        lastAtid.setAccessible(true);
        lastAtid.set(scan, MISSION_ID);
        click(scan, "Verify");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(confirm).contains("Confirm the destination is https://marketplace.verify.example/."));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(MarketplaceQRPolicy.MISSION_PREFIX + MISSION_ID + "?lang=en", browser.getDataString());
    }

    /** Only the two official verification URL forms yield an id; the browser may open only those, with a language or owner token. */
    @Test public void onlyOfficialCodesAreOpened() {
        assertEquals("ABCDEFGH23", MarketplaceQRPolicy.idFromUrl(MarketplaceQRPolicy.PREFIX + "ABCDEFGH23"));
        assertEquals(MISSION_ID, MarketplaceQRPolicy.idFromUrl(MarketplaceQRPolicy.MISSION_PREFIX + MISSION_ID));
        assertNull(MarketplaceQRPolicy.idFromUrl("https://platform.photoverify.example/marketplace/verify/share/ABCDEFGH23"));
        assertNull(MarketplaceQRPolicy.idFromUrl(MarketplaceQRPolicy.PREFIX + "ABCDEFGH23?x=1"));
        assertTrue(MarketplaceQRPolicy.isAllowedNavigation(MarketplaceQRPolicy.PREFIX + "ABCDEFGH23?lang=ko#owner=" + "0".repeat(64)));
        assertFalse(MarketplaceQRPolicy.isAllowedNavigation("https://example.com/" + MISSION_ID));
    }
}
