package me.quameren.shotiq.hub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/** Waiting on the app's background work, and sealing evidence through the app's own vault. */
final class MobilCamTestSupport {
    private MobilCamTestSupport() {}

    /** Runs the main looper, its clock moving with real time, until the condition holds; background threads and the stand-in server answer meanwhile. */
    interface Check { boolean holds() throws Exception; }

    static void waitUntil(String what, Check condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25L));
            if (condition.holds()) return;
            Thread.sleep(25L);
        }
        fail("timed out waiting for " + what);
    }

    /** A short MP4 (ftyp + empty mdat), enough for the vault, which hashes the file and reads no frames. */
    static File smallMp4(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "clip_" + UUID.randomUUID() + ".mp4");
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** One 10-second segment of a continuous recording, sealed with a one-point location track. */
    static MobilCamVaultStore.SealedEvidence sealSegment(Context context, String sessionId, int segmentNo, Instant start, double lat, double lng) throws Exception {
        MobilCamSealBuilder.EvidenceMetaInput input = new MobilCamSealBuilder.EvidenceMetaInput();
        input.sourceFile = smallMp4(context);
        input.originalFileName = "original.mp4";
        input.assetType = "video";
        input.mimeType = "video/mp4";
        input.capturedAt = start.toString();
        input.sessionId = sessionId;
        input.vehicleId = "vehicle_demo_001";
        input.recordingMode = "continuous_10sec_segment";
        input.segmentNo = segmentNo;
        input.segmentTimeStart = start.toString();
        input.segmentTimeEnd = start.plusSeconds(10).toString();
        input.durationMs = 10_000L;
        input.lat = lat;
        input.lng = lng;
        input.locationTrackJson = new JSONObject().put("points", new JSONArray().put(new JSONObject().put("role", "start").put("lat", lat).put("lng", lng)))
            .put("location_bounds", new JSONObject().put("min_lat", lat).put("max_lat", lat).put("min_lng", lng).put("max_lng", lng));
        return MobilCamVaultStore.sealEvidence(context, input);
    }

    /** A photo (a JPEG) sealed without a Mission or session, as the camera seals one. */
    static MobilCamVaultStore.SealedEvidence sealPhoto(Context context, File jpeg) throws Exception {
        MobilCamSealBuilder.EvidenceMetaInput input = new MobilCamSealBuilder.EvidenceMetaInput();
        input.sourceFile = jpeg;
        input.originalFileName = "original.jpg";
        input.mimeType = "image/jpeg";
        return MobilCamVaultStore.sealEvidence(context, input);
    }

    /** The latest dialog the app showed, and all text its views hold. */
    static androidx.appcompat.app.AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    static String dialogText(android.app.Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out, null);
        return out.toString();
    }

    static java.util.List<android.widget.EditText> editTexts(android.app.Dialog dialog) {
        java.util.List<android.widget.EditText> found = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), new StringBuilder(), found);
        return found;
    }

    private static void collect(android.view.View view, StringBuilder text, java.util.List<android.widget.EditText> edits) {
        if (view instanceof android.widget.EditText && edits != null) edits.add((android.widget.EditText) view);
        if (view instanceof android.widget.TextView) text.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text, edits);
        }
    }

    /** An operator the Center stand-in knows, logged in on this device as the login dialog would leave it. */
    static String loginOperator(Context context) throws Exception {
        String email = "op-" + UUID.randomUUID().toString().substring(0, 8) + "@fleet.example";
        String operatorId = standin.StandIn.operator(email, "operator-pass");
        MobilCamOperatorStore.saveLogin(context, operatorId, email, Instant.now().toString());
        return email;
    }

    static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
    }
}
