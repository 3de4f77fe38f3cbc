/*
 * Opens the video recording screen with a fake Android keystore installed, checks that it asks for
 * camera, audio and fine-location permissions, grants them, and waits for the status to leave its
 * Preparing text. It then calls three non-public methods by reflection, in the order the inline
 * comment gives: add a track point, build the segment's track, seal. Finally it checks the status
 * line, that the segment file is gone, the index row's recording mode and location bounds, and
 * that the stored track's hash matches the row.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.readJson;
import static me.quameren.shotiq.hub.MobilCamTestSupport.smallMp4;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MobilCamVideoActivityTest {

    @Test public void opensAsksItsPermissionsAndSealsAFinalizedSegmentWithItsTrack() throws Exception {
        // Installed before the activity is built, so it is already in place when onCreate runs.
        standin.FakeAndroidKeyStore.install();
        MobilCamVideoActivity activity = Robolectric.buildActivity(MobilCamVideoActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // containsAll only requires these three permissions, so further permissions in the same
        // request do not fail the test.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)));

        // Granting in the shadow application alone delivers no callback. The test also calls
        // onRequestPermissionsResult with the same request code and a grant for every requested
        // permission, as the system would.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        TextView status = activity.findViewById(R.id.videoStatusText);
        // Any status not starting with "Preparing" ends the wait, an error message included. The
        // assertions further down catch that case.
        waitUntil("camera state", () -> !status.getText().toString().startsWith("Preparing"));

        // As the Finalize event does: the last track point, the segment's track, then the seal.
        Location fix = new Location("fused");
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        fix.setAccuracy(4f);
        // Lookups use the exact parameter types, so a changed signature fails here with
        // NoSuchMethodException. setAccessible(true) then lifts the access check so invoke works
        // whatever their visibility.
        Method addTrackPoint = MobilCamVideoActivity.class.getDeclaredMethod("addTrackPoint", String.class, Location.class, String.class);
        Method buildTrack = MobilCamVideoActivity.class.getDeclaredMethod("buildLocationTrackJson", int.class, String.class, String.class);
        Method seal = MobilCamVideoActivity.class.getDeclaredMethod("sealVideoEvidence", File.class, Long.class, int.class, String.class, String.class, JSONObject.class);
        addTrackPoint.setAccessible(true);
        buildTrack.setAccessible(true);
        seal.setAccessible(true);
        addTrackPoint.invoke(activity, "finalize", fix, "");
        // Segment 1 runs from 06:00:00.000 to 06:00:10.180, which is 10,180 ms and matches the
        // duration passed to the seal below.
        JSONObject track = (JSONObject) buildTrack.invoke(activity, 1, "2026-07-01T06:00:00.000Z", "2026-07-01T06:00:10.180Z");
        File segment = smallMp4(activity);
        // The seal method's second parameter is Long.class, so 10_180L is passed boxed as a Long.
        seal.invoke(activity, segment, 10_180L, 1, "2026-07-01T06:00:00.000Z", "2026-07-01T06:00:10.180Z", track);

        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Sealed segment #1 OK"));
        // The finalized segment file is expected to be removed once it has been sealed.
        assertFalse(segment.exists());
        JSONObject row = MobilCamIndexStore.readAll(activity).get(0);
        assertEquals("continuous_10sec_segment", row.getString("recording_mode"));
        // With a single track point at latitude 35.68, the minimum bound must equal that point,
        // compared with a tolerance of 1e-9.
        assertEquals(35.68, row.getJSONObject("location_bounds").getDouble("min_lat"), 1e-9);
        File dir = new File(MobilCamVaultStore.getEvidenceRoot(activity), row.getString("evidence_id"));
        JSONObject sealedTrack = readJson(new File(dir, "location_track.json"));
        assertEquals("finalize", sealedTrack.getJSONArray("points").getJSONObject(0).getString("role"));
        // The hash is SHA-256 hex over the JCS-canonical form of the stored track. Key order in
        // the file does not matter, but any changed value breaks the match.
        assertEquals(HashUtil.sha256HexOfText(JcsCanonicalizer.canonicalize(sealedTrack)), row.getString("location_track_hash"));
    }
}
