package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.loginOperator;
import static me.quameren.shotiq.hub.MobilCamTestSupport.sealSegment;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes as FCM hands them to the service, against the Center and Platform stand-ins, with the dashboard open. */
@RunWith(RobolectricTestRunner.class)
public class MobilCamPushTest {
    /**
     * Segments start at START, START+10 s and START+20 s, and each lasts 10 s.
     */
    private static final Instant START = Instant.parse("2026-04-02T08:00:00Z");
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> segmentIds = new ArrayList<>();
    private MainActivity dashboard;

    @Before public void registeredDeviceWithThreeSegments() throws Exception {
        standin.FakeAndroidKeyStore.install();
        loginOperator(app);
        // A one-element array works as a mutable flag the anonymous callback can set.
        boolean[] registered = {false};
        MobilCamCenterClient.INSTANCE.registerDevice(app, "fcm-token-push", new MobilCamCenterClient.RegisterCallback() {
            @Override public void onSuccess(String message) { registered[0] = true; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        waitUntil("device registered", () -> registered[0]);
        // All three segments share a session and one location, so only their time windows tell
        // them apart when matching.
        for (int i = 0; i < 3; i++) segmentIds.add(sealSegment(app, "mobilcam-segment-push", i + 1, START.plusSeconds(10L * i), 37.5, 127.0).evidenceId);
        // Built after sealing and registration, so the dashboard starts with all of that in place.
        dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void push(Map<String, String> data) {
        // Each map entry becomes one data pair, and every value has to be a string, as FCM data
        // values are.
        RemoteMessage.Builder message = new RemoteMessage.Builder("center@fcm.googleapis.com");
        data.forEach(message::addData);
        Robolectric.setupService(MobilCamFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    private void awaitProcess(String status) throws Exception {
        TextView line = dashboard.findViewById(R.id.mobilcamPushStatusText);
        // The newlines on both sides make the status match a whole line. "failed" therefore does
        // not match a line reading "selected_provision_failed".
        waitUntil("process: " + status, () -> line.getText().toString().contains("\nprocess: " + status + "\n"));
    }

    /**
     * Scans from the end, so the newest record with the matching field wins. Returns null when
     * none matches, and optString gives an empty string for a missing field, so such records never
     * match a non-empty value.
     */
    private static JSONObject record(String collection, String field, String value) throws Exception {
        JSONArray items = standin.StandIn.records(collection);
        for (int i = items.length() - 1; i >= 0; i--) if (value.equals(items.getJSONObject(i).optString(field))) return items.getJSONObject(i);
        return null;
    }

    @Test public void evidenceRequestPostsTheLocalMatchSummary() throws Exception {
        // The window runs 12 to 14 s after START. That falls inside segment 2 (10–20 s), so index
        // 1 is the single core match and segments 1 and 3 come back beside it, three matches in
        // all.
        String requestId = standin.StandIn.call("center_request", new JSONObject().put("vehicle_id", "vehicle_demo_001")
            .put("time_from", "2026-04-02T08:00:12Z").put("time_to", "2026-04-02T08:00:14Z").put("lat", 37.5).put("lng", 127.0)).getString("request_id");
        push(Map.of("type", "mobilcam_evidence_request", "request_id", requestId));
        awaitProcess("result_sent");

        JSONObject result = record("center_results", "request_id", requestId);
        assertEquals("match_summary", result.getString("result_type"));
        assertEquals(1, result.getInt("core_matched_count"));
        JSONArray matches = result.getJSONArray("matches");
        assertEquals(3, matches.length());
        assertEquals(segmentIds.get(1), matches.getJSONObject(1).getString("evidence_id"));
        assertEquals("core_match", matches.getJSONObject(1).getString("pickup_reason"));
    }

    @Test public void uploadRequestUploadsTheSealedEvidenceAndReportsTheReceipt() throws Exception {
        // Asks for segment 1's video, and the result must carry the Platform's receipt.
        push(Map.of("type", "mobilcam_upload_request", "upload_request_id", "upl_push_1", "evidence_id", segmentIds.get(0), "asset_type", "video"));
        awaitProcess("upload_result_sent");

        JSONObject upload = record("platform_uploads", "upload_request_id", "upl_push_1");
        assertEquals(segmentIds.get(0), upload.getString("evidence_id"));
        JSONObject result = record("center_results", "upload_request_id", "upl_push_1");
        assertEquals("platform_uploaded", result.getString("upload_status"));
        // The device passes on the Platform receipt unchanged in its Center result.
        assertEquals(upload.getString("receipt_id"), result.getString("receipt_id"));
    }

    @Test public void aPhotoSealedUnderItsCameraNameIsUploaded() throws Exception {
        MobilCamSealBuilder.EvidenceMetaInput input = new MobilCamSealBuilder.EvidenceMetaInput();
        // The photo is sealed with no asset type, capture time or session, and the push below
        // names no asset_type either.
        input.sourceFile = CameraActivityTest.jpeg(new java.io.File(app.getCacheDir(), "IMG_0001.jpg"), 64, 48);
        input.originalFileName = "IMG_0001.jpg";
        input.mimeType = "image/jpeg";
        String photoId = MobilCamVaultStore.sealEvidence(app, input).evidenceId;
        push(Map.of("type", "mobilcam_upload_request", "upload_request_id", "upl_push_photo", "evidence_id", photoId));
        awaitProcess("upload_result_sent");
        assertEquals(photoId, record("platform_uploads", "upload_request_id", "upl_push_photo").getString("evidence_id"));
    }

    /** The Center refuses the result (the push names a device it doesn't know): the evidence is on the platform all the same. */
    @Test public void anUploadWhoseResultTheCenterRefusesStaysUploaded() throws Exception {
        // The extra device_id field is the only difference from the successful upload test.
        push(Map.of("type", "mobilcam_upload_request", "upload_request_id", "upl_push_2", "evidence_id", segmentIds.get(1), "device_id", "device_unknown"));
        TextView line = dashboard.findViewById(R.id.mobilcamPushStatusText);
        waitUntil("result refused", () -> line.getText().toString().contains("Center result submit HTTP 403"));
        // Reads the line again after the wait, so the 403 and platform_uploaded are both on it at
        // the same time.
        assertTrue(line.getText().toString(), line.getText().toString().contains("\nprocess: platform_uploaded\n"));
        assertEquals(segmentIds.get(1), record("platform_uploads", "upload_request_id", "upl_push_2").getString("evidence_id"));
    }

    @Test public void selectedProvisionUploadsThePickedRecord() throws Exception {
        push(Map.of("type", "selected_segment_record_provision_request", "selection_id", "sel_0123456789abcdef",
            "selected_record_ids_json", new JSONArray().put(segmentIds.get(2)).toString()));
        awaitProcess("upload_result_sent");

        JSONObject upload = record("platform_uploads", "selection_id", "sel_0123456789abcdef");
        assertEquals(segmentIds.get(2), upload.getString("evidence_id"));
        assertEquals("selupl_0123456789ab", upload.getString("upload_request_id"));
    }

    @Test public void provisionWithoutARecordAndAnUnknownRequestEndInFailures() throws Exception {
        // The selection names no record ids, so provisioning fails.
        push(Map.of("type", "selected_segment_record_provision_request", "selection_id", "sel_norecord00000"));
        awaitProcess("selected_provision_failed");
        // The status line can change before the failure reaches the Center, so that record needs
        // its own wait.
        waitUntil("failure reported", () -> record("center_results", "upload_request_id", "selupl_norecord0000") != null);
        assertEquals("selected_provision_failed", record("center_results", "upload_request_id", "selupl_norecord0000").getString("upload_status"));

        push(Map.of("type", "mobilcam_evidence_request", "request_id", "req_unknown"));
        awaitProcess("failed");
    }
}
