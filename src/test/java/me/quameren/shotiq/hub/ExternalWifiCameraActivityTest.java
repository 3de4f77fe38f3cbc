/*
 * Drives ExternalWifiCameraActivity through its real views, with a fresh activity built for each
 * test. Each test fills in the camera UID, user and password fields and clicks connect. Because
 * the connection result arrives later, it then polls the on-screen status text with waitUntil. The
 * recording test records, stops and then checks the sealed clip on disk, its meta.json fields and
 * the vault count. The other test checks that a wrong password leaves recording disabled. The fake
 * keystore is installed before the activity is built, so it is in place when setup runs.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.readJson;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The external Wi-Fi camera against the ZGP2PComm stand-in (stubs/native), whose camera is the
 * zgp2pcomm.device.* properties of surefire's argLine.
 *
 * A JNI library loads into one class loader per JVM, and every Robolectric sandbox has its own.
 * So the tests that touch nvcP2PComm all live in this class and keep the default configuration:
 * they share one sandbox, and no other test class may load nvcP2PComm.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalWifiCameraActivityTest {
    /**
     * Kept so that close can take the same activity through pause, stop and destroy.
     */
    private ActivityController<ExternalWifiCameraActivity> controller;
    private ExternalWifiCameraActivity activity;

    @Before public void open() throws Exception {
        standin.FakeAndroidKeyStore.install();
        controller = Robolectric.buildActivity(ExternalWifiCameraActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Ends each test's activity lifecycle before the next test builds its own activity.
     */
    @After public void close() { controller.pause().stop().destroy(); }

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /**
     * The UID and user always come from the zgp2pcomm.device.* properties and only the password
     * varies, so a test can pass either the right password or a wrong one.
     */
    private void connect(String password) {
        ((EditText) activity.findViewById(R.id.externalCameraUid)).setText(System.getProperty("zgp2pcomm.device.uid"));
        ((EditText) activity.findViewById(R.id.externalCameraUser)).setText(System.getProperty("zgp2pcomm.device.user"));
        ((EditText) activity.findViewById(R.id.externalCameraPassword)).setText(password);
        activity.findViewById(R.id.btnExternalCameraConnect).performClick();
    }

    @Test public void connectRecordStopSealsTheClipWithTheCameraFields() throws Exception {
        connect(System.getProperty("zgp2pcomm.device.password"));
        // The connection does not finish before the click returns, so the test polls the
        // connection text instead of asserting straight away.
        waitUntil("camera online", () -> text(R.id.externalCameraConnectionText).contains("Status : online"));

        activity.findViewById(R.id.btnExternalCameraRecord).performClick();
        // Passing the status text as the assertion message makes a failure show what the screen
        // actually said.
        assertTrue(text(R.id.externalCameraStatusText), text(R.id.externalCameraStatusText).startsWith("Recording MP4"));
        // Waits until the frame counter no longer reads 0, so the clip holds at least one frame
        // before recording stops.
        waitUntil("frames recorded", () -> !text(R.id.externalCameraConnectionText).contains("Frames : 0"));
        // A second click on the same button stops recording and seals the clip.
        activity.findViewById(R.id.btnExternalCameraRecord).performClick();

        String status = text(R.id.externalCameraStatusText);
        assertTrue(status, status.startsWith("Sealed external clip OK"));
        // The second line of the status text is taken as the evidence ID, which names the clip's
        // directory under the vault's evidence root.
        String evidenceId = status.split("\n")[1];
        File dir = new File(MobilCamVaultStore.getEvidenceRoot(activity), evidenceId);
        JSONObject meta = readJson(new File(dir, "meta.json"));
        JSONObject device = meta.getJSONObject("capture_device");
        assertEquals(System.getProperty("zgp2pcomm.device.uid"), device.getString("external_camera_uid"));
        assertEquals("wifi_p2p", device.getString("transport"));
        assertEquals("h264", meta.getJSONObject("video").getString("codec"));
        assertTrue(meta.getJSONObject("video").getBoolean("remux_without_reencode"));
        // The asset hash in meta.json must equal a fresh SHA-256 of original.mp4, which ties the
        // metadata to the stored bytes.
        assertEquals(HashUtil.sha256HexOfFile(new File(dir, "original.mp4")), meta.getString("asset_sha256"));
        // Exactly one vault entry shows that the record and stop produced a single sealed item.
        assertEquals(1, MobilCamVaultStore.count(activity));
    }

    /**
     * The test waits for the error status, then requires the status text to carry the camera's
     * last error and the record button to stay disabled.
     */
    @Test public void wrongPasswordShowsTheCameraError() throws Exception {
        connect("not-the-password");
        waitUntil("camera error", () -> text(R.id.externalCameraConnectionText).contains("Status : error"));
        assertTrue(text(R.id.externalCameraStatusText), text(R.id.externalCameraStatusText).contains("last error 2"));
        assertTrue(!activity.findViewById(R.id.btnExternalCameraRecord).isEnabled());
    }
}
