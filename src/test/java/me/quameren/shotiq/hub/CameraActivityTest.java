/*
 * Drives the capture screen and the parts it opens under Robolectric. Covered are the start paths,
 * sealing of captures into the draft and the vault, camera controls, audio comments, the gallery,
 * photo panning, mission limits, the reporter prompt, exit flags and the upload coordinator. setUp
 * grants permissions and registers back camera "0" before any screen is built, and tearDown shuts
 * down the process-wide CameraX provider so cameras registered in one test do not carry over.
 * Screens are opened by idling the main looper until the shutter is enabled. Private methods and
 * fields are reached through reflection to feed in saved photos and location fixes and to read
 * state back. Results are checked on views, DraftStore, the vault's meta.json and seal.json, and
 * shared preferences.
 */
package me.quameren.shotiq.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import standin.FakeAndroidKeyStore;

/** The photo capture screen as its starters open it, with Robolectric's camera as the device. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Set in setUp and used by the static helpers through RuntimeEnvironment as well.
     */
    private Application app;

    @Before
    public void setUp() {
        FakeAndroidKeyStore.install();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so screens open without permission prompts; the location test denies
        // fine location again afterwards to reach the request path.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // Camera "0" is the only one present unless a test adds more; its 4.2 focal length is what
        // the lens test compares the others against.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 4.2f);
    }

    /** CameraX keeps one provider per process: shut it down so the next test sees its own cameras. */
    @org.junit.After
    public void tearDown() throws Exception {
        // Both futures are bounded to 10 s, so a provider that never starts or stops fails the
        // test instead of hanging it.
        androidx.camera.lifecycle.ProcessCameraProvider.getInstance(app).get(10, java.util.concurrent.TimeUnit.SECONDS)
                .shutdownAsync().get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** A camera that CameraX accepts: preview/JPEG sizes, EV range, digital zoom, AF/AE regions. */
    static void addCamera(String id, int facing, float focalLength) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadows.shadowOf(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, facing);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalLength});
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // internal formats: 0x21 BLOB (JPEG), 0x22 PRIVATE (preview), 0x23 YUV_420_888
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // Each of the three formats gets the same three sizes: two 4:3 sizes, 320x240 and 640x480,
        // and one 16:9 size, 320x180.
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            sizes.addOutputSize(format, new Size(320, 240)).addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 180));
        }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        // Matches the largest output size, 640x480.
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 3, 4});
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Registered with the shadow CameraManager under the given id; the next CameraX provider
        // start enumerates it.
        Shadows.shadowOf(manager).addCamera(id, characteristics);
    }

    /** The extras MainActivity's "Photo capture" passes. */
    static Intent fromMainActivity(Context context) {
        // reporter_id is present here; the reporter tests remove it to force the prompt.
        return new Intent(context, CameraActivity.class)
                .putExtra("mission_id", "mobilcam-local-capture").putExtra("session_id", "mobilcam-test")
                .putExtra("session_nonce", "nonce-1").putExtra("atid_seed", "seed-1").putExtra("reporter_id", "device-1")
                .putExtra("owner_key", "vehicle_demo_001").putExtra("user_mail", "device-1").putExtra("launch_token", "token-1");
    }

    /** Runs the main looper while CameraX works on its own threads, until the condition holds. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of idle plus a 20 ms sleep, roughly 30 s. When time runs out it
        // returns quietly, and the caller's next assertion reports the failure.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the last background step posted, even after the condition
        // already became true.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static CameraActivity open(Intent intent) throws InterruptedException {
        // setup() drives create, start and resume; the shutter turning enabled is the readiness
        // signal every test waits for.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.btnShutter).isEnabled());
        return activity;
    }

    static File jpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour so compress writes a small, valid JPEG. The parent is created because
        // callers may point into a missing directory.
        bitmap.eraseColor(0xFF3366CC);
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream before the file is hashed or handed on.
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return file;
    }

    /** What onImageSaved hands on after CameraX wrote the photo. */
    static void imageSaved(CameraActivity activity, File photo) throws Exception {
        // The three strings are derived from the file name, e.g. "img-one.jpg", so two photos in
        // one draft get distinct ids.
        Method post = CameraActivity.class.getDeclaredMethod("postProcessAndStore", File.class, String.class, String.class, String.class);
        post.setAccessible(true);
        post.invoke(activity, photo, "img-" + photo.getName(), "cap-" + photo.getName(), "nonce-" + photo.getName());
        drainDraftWork(activity);
    }

    /** Waits for the screen's draft executor (counter and strip refresh), then runs what it posted. */
    static void drainDraftWork(CameraActivity activity) throws Exception {
        java.lang.reflect.Field field = CameraActivity.class.getDeclaredField("draftExecutor");
        field.setAccessible(true);
        ((java.util.concurrent.ExecutorService) field.get(activity)).submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix as the fused location provider delivers it to the screen's LocationCallback. */
    static void locationFix(CameraActivity activity, double lat, double lng) throws Exception {
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // This accuracy is what the screen shows as "LOC: OK 4.7m" in the sealing test.
        fix.setAccuracy(4.7f);
        fix.setTime(System.currentTimeMillis());
        java.lang.reflect.Field callback = CameraActivity.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((com.google.android.gms.location.LocationCallback) callback.get(activity)).onLocationResult(
                com.google.android.gms.location.LocationResult.create(java.util.Collections.singletonList(fix)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(CameraActivity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    @Test
    public void opensFromMainActivityTheWidgetHubAndAMissionSession() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity starts is captured and opened, so the screen sees exactly the
        // extras the real button passes.
        main.findViewById(R.id.btnPhotoCapture).performClick();
        Intent fromMain = Shadows.shadowOf(main).getNextStartedActivity();
        CameraActivity camera = open(fromMain);
        assertTrue(camera.findViewById(R.id.btnShutter).isEnabled());
        // A fresh screen starts with an empty counter and the FULL frame size.
        assertEquals("0", text(camera, R.id.counterText));
        assertEquals("FULL", text(camera, R.id.btnCaptureScale));

        // Signs in before the hub is built; the hub forwards straight to the camera with the
        // account_id from the anchor config as reporter_id.
        MarketplaceMissionFixture.signIn(app);
        MarketplaceHubActivity hub = Robolectric.buildActivity(MarketplaceHubActivity.class,
                new Intent(app, MarketplaceHubActivity.class).putExtra("target", "camera")).setup().get();
        Intent fromWidget = Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), fromWidget.getComponent().getClassName());
        assertEquals(MarketplaceAnchorConfig.load(app).getString("account_id"), fromWidget.getStringExtra("reporter_id"));
        assertTrue(open(fromWidget).findViewById(R.id.btnShutter).isEnabled());

        // A mission intent built by the fixture; the past-end test uses the same call with 3
        // instead of 3600 and then lets time pass.
        CameraActivity mission = open(MarketplaceMissionFixture.capture(app, -60, 3600, 2));
        assertFalse(mission.isFinishing());
        assertTrue(mission.findViewById(R.id.btnShutter).isEnabled());
    }

    @Test
    public void capturedPhotoIsHashedKeptInTheDraftAndSealedIntoTheVault() throws Exception {
        CameraActivity activity = open(fromMainActivity(app));
        File photo = jpeg(new File(app.getCacheDir(), "one.jpg"), 64, 48);
        // The fix arrives before the photo is saved, so the sealed meta carries its latitude.
        locationFix(activity, 37.5665, 126.978);
        assertEquals("LOC: OK 4.7m", text(activity, R.id.locationStatusText));

        imageSaved(activity, photo);

        assertEquals("Sealed evidence 1", text(activity, R.id.debugView));
        assertEquals("1", text(activity, R.id.counterText));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.thumbRecycler)).getAdapter().getItemCount());
        DraftStore.CapturedItem item = DraftStore.load(app).items.get(0);
        assertEquals(HashUtil.sha256HexOfFile(photo), item.hashOriginal);
        File[] sealed = MobilCamVaultStore.getEvidenceRoot(app).listFiles();
        // Exactly one evidence directory exists after one saved photo.
        assertEquals(1, sealed.length);
        JSONObject meta = MarketplaceAnchorConfig.read(new File(sealed[0], "meta.json"));
        assertEquals(37.5665, meta.getJSONObject("location").getDouble("lat"), 1e-9);
        // the seal's device signature covers the canonical meta, also as read back from meta.json
        JSONObject seal = MarketplaceAnchorConfig.read(new File(sealed[0], "seal.json"));
        // The public key comes from KeystoreSigner as base64url SPKI, decoded by unb64 into an
        // X509EncodedKeySpec. The signed bytes are the UTF-8 of the JCS canonical form of meta.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(java.security.KeyFactory.getInstance("EC").generatePublic(new java.security.spec.X509EncodedKeySpec(
                MarketplaceAnchorProtocol.unb64(new KeystoreSigner().getPublicKeySpkiBase64Url()))));
        verifier.update(JcsCanonicalizer.canonicalize(meta).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertTrue(verifier.verify(MarketplaceAnchorProtocol.unb64(seal.getString("device_signature"))));
    }

    @Test
    public void frameSizeIsSavedAndReappliedAndFlashCycles() throws Exception {
        CameraActivity activity = open(fromMainActivity(app));
        // The scale button opens a list dialog; clicking item 1 chooses 1:1 and rebinds the
        // camera, hence the wait for the shutter.
        activity.findViewById(R.id.btnCaptureScale).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        idleUntil(() -> activity.findViewById(R.id.btnShutter).isEnabled());
        assertEquals("1:1", text(activity, R.id.btnCaptureScale));
        // A newly opened screen shows 1:1 too, so the choice outlived the first screen.
        assertEquals("1:1", text(open(fromMainActivity(app)), R.id.btnCaptureScale));

        StringBuilder modes = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.btnFlash).performClick();
            // substring(2) drops the label's two-character prefix, leaving the mode name; three
            // clicks yield ON, OFF, A.
            modes.append(text(activity, R.id.btnFlash).substring(2)).append(' ');
        }
        assertEquals("ON OFF A ", modes.toString());
    }

    @Test
    public void zoomExposureAndLockDriveTheBoundCamera() throws Exception {
        CameraActivity activity = open(fromMainActivity(app));
        androidx.camera.core.CameraInfo info = boundCamera(activity).getCameraInfo();
        android.widget.SeekBar zoom = activity.findViewById(R.id.zoomSeek);
        // The listener is fired directly with progress 500, which must land at linear zoom 0.5
        // within 0.01.
        Shadows.shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 500, true);
        idleUntil(() -> info.getZoomState().getValue().getLinearZoom() > 0.4f);
        assertEquals(0.5f, info.getZoomState().getValue().getLinearZoom(), 0.01f);

        android.widget.SeekBar exposure = activity.findViewById(R.id.exposureSeek);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.rowExposure).getVisibility());
        // The compensation range set in addCamera, -12 to 12, gives a seek maximum of 24. Progress
        // 18 must land on index 6, i.e. 18 minus 12.
        assertEquals(24, exposure.getMax());
        Shadows.shadowOf(exposure).getOnSeekBarChangeListener().onProgressChanged(exposure, 18, true);
        idleUntil(() -> info.getExposureState().getExposureCompensationIndex() == 6);
        assertEquals(6, info.getExposureState().getExposureCompensationIndex());

        // The lock button toggles its own label between UNLOCK and LOCK.
        activity.findViewById(R.id.btnAeAfLock).performClick();
        assertEquals("UNLOCK", text(activity, R.id.btnAeAfLock));
        activity.findViewById(R.id.btnAeAfLock).performClick();
        assertEquals("LOCK", text(activity, R.id.btnAeAfLock));
    }

    @Test
    public void lensButtonsPickBackCamerasByFocalLengthAndFacingSwitches() throws Exception {
        // Both are added before the screen opens. Back camera "2" has focal length 2.2 against 4.2
        // for "0", so the wide button must pick "2" and the standard button "0"; "1" is the only
        // front camera.
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK, 2.2f);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 3.0f);
        CameraActivity activity = open(fromMainActivity(app));
        assertTrue(activity.findViewById(R.id.btnLensStandard).isEnabled());
        activity.findViewById(R.id.btnLensStandard).performClick();
        // cameraId gives null while the camera is being rebound, so the wait keeps polling until
        // the new id shows.
        idleUntil(() -> "0".equals(cameraId(activity)));
        assertEquals("0", cameraId(activity));
        activity.findViewById(R.id.btnLensWide).performClick();
        idleUntil(() -> "2".equals(cameraId(activity)));
        assertEquals("2", cameraId(activity));

        activity.findViewById(R.id.btnFacing).performClick();
        idleUntil(() -> "1".equals(cameraId(activity)));
        assertEquals("1", cameraId(activity));
        // After switching to the front camera, the wide lens button must be disabled.
        assertFalse(activity.findViewById(R.id.btnLensWide).isEnabled());
    }

    @Test
    public void locationBadgeAsksForPermissionWhenNotGranted() throws Exception {
        // Denied before opening, so the screen starts on the permission-request path.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CameraActivity activity = open(fromMainActivity(app));
        assertEquals("LOC: permission required", text(activity, R.id.locationStatusText));
        // Android 12+ ignores a request for precise location that does not also ask for approximate
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                java.util.Arrays.asList(Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A capture still seals without a location and says why in the debug line.
        imageSaved(activity, jpeg(new File(app.getCacheDir(), "noloc.jpg"), 32, 32));
        assertEquals("Sealed without location: permission_denied_or_not_granted", text(activity, R.id.debugView));
    }

    @Test
    public void audioCommentIsRecordedAsWavAndKeptInTheDraft() throws Exception {
        CameraActivity activity = open(fromMainActivity(app));
        activity.findViewById(R.id.btnAudioComment).performClick();
        // The pause symbol shows while recording.
        assertEquals("⏸", text(activity, R.id.btnAudioComment));
        File[] recording = new File(app.getFilesDir(), "audio_comments").listFiles();
        // 44 bytes is a WAV header; waiting for more, at most 250 × 20 ms, means samples were
        // written. recording[0] expects the recording to be the only file in the directory.
        for (int i = 0; i < 250 && recording[0].length() <= 44; i++) Thread.sleep(20);
        activity.findViewById(R.id.btnAudioComment).performClick();
        drainDraftWork(activity);
        assertEquals("1", text(activity, R.id.counterText));

        // The label is empty once recording stops.
        assertEquals("", text(activity, R.id.btnAudioComment));
        DraftStore.CapturedItem item = DraftStore.load(app).items.get(0);
        // The stopped recording becomes the draft's only item, with its hash taken over the
        // finished file.
        assertTrue(item.file.getName().endsWith(".wav"));
        assertEquals(HashUtil.sha256HexOfFile(item.file), item.hashOriginal);
        byte[] header = java.nio.file.Files.readAllBytes(item.file.toPath());
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        assertTrue(header.length > 44);
    }

    @Test
    public void galleryOpensOnTheTappedItemAndDeletesItFromTheDraft() throws Exception {
        CameraActivity activity = open(fromMainActivity(app));
        imageSaved(activity, jpeg(new File(app.getCacheDir(), "older.jpg"), 40, 30));
        imageSaved(activity, jpeg(new File(app.getCacheDir(), "newer.jpg"), 40, 30));
        RecyclerView strip = activity.findViewById(R.id.thumbRecycler);
        // Measured and laid out by hand, since view holders exist only after layout.
        strip.measure(0, 0);
        strip.layout(0, 0, 400, 80);
        // The older photo is the one deleted and "newer" remains, so position 1 is the older photo
        // and the strip lists the newest first.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        GalleryDialogFragment gallery = (GalleryDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gallery");
        assertNotNull(gallery);
        androidx.viewpager2.widget.ViewPager2 pager = gallery.requireView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        TextView select = gallery.requireView().findViewById(R.id.btnSelect);
        // The first tap arms the button as "Del" and the second deletes; the draft work is then
        // drained so the counter reflects it.
        select.performClick();
        assertEquals("Del", select.getText().toString());
        select.performClick();
        drainDraftWork(activity);
        assertEquals("1", text(activity, R.id.counterText));

        assertEquals(1, DraftStore.load(app).items.size());
        assertTrue(DraftStore.load(app).items.get(0).file.getName().startsWith("newer"));
    }

    /** The gallery as a thumbnail tap opens it on this draft's one file. */
    GalleryDialogFragment gallery(File file) throws Exception {
        DraftStore.DraftState draft = new DraftStore.DraftState();
        // Only the id and the file are set; everything else is null.
        draft.items.add(new DraftStore.CapturedItem("c-" + file.getName(), file, null, null, null, null, null, null, null, null, null, null));
        // Saved before the screen opens, so the screen and the gallery load this single-item
        // draft.
        DraftStore.save(app, draft);
        GalleryDialogFragment gallery = GalleryDialogFragment.newInstance(0);
        gallery.show(open(fromMainActivity(app)).getSupportFragmentManager(), "gallery");
        // 100 ms of looper time lets the dialog and its pager lay out their pages.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return gallery;
    }

    static android.view.ViewGroup page(GalleryDialogFragment gallery, int position) {
        // ViewPager2 keeps its pages in an internal RecyclerView, which is its first child.
        RecyclerView pages = (RecyclerView) ((android.view.ViewGroup) gallery.requireView().findViewById(R.id.pager)).getChildAt(0);
        return (android.view.ViewGroup) pages.findViewHolderForAdapterPosition(position).itemView;
    }

    static File wav(File file) throws Exception {
        // 44 header bytes plus 32000 data bytes. The format fields are PCM, mono, 16000 Hz, byte
        // rate 32000 (16000 × 1 channel × 2 bytes) and block align 2 at 16 bits, so the data is
        // one second of audio; the RIFF size is 36 plus the data length.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 32000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + 32000).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(32000);
        java.nio.file.Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void galleryAudioReleasesAPlayerStillPreparingAndSeeksWhereTheThumbIsLetGo() throws Exception {
        File audio = new File(app.getFilesDir(), "aud.m4a");
        // 64 zero bytes; the registered media info gives a 10 s duration and a 500 ms preparation
        // delay, which keeps the first player preparing when play is tapped again.
        java.nio.file.Files.write(audio.toPath(), new byte[64]);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(audio.getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10_000, 500));
        java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
        // Every created player is collected in order, so index 0 is the first tap's player and
        // index 1 the second's.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        GalleryDialogFragment gallery = gallery(audio);

        // play tapped twice while the file is still being prepared
        page(gallery, 0).performClick();
        page(gallery, 0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The player still preparing was released to END, and the second one plays.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());

        // the thumb dragged to 8 s while the progress updates go on
        android.widget.SeekBar seek = (android.widget.SeekBar) ((android.view.ViewGroup) page(gallery, 0).getChildAt(0)).getChildAt(4);
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        // Set between start and stop of tracking, with 600 ms of playback updates running in
        // between; after release the player must sit at 8000 ms or later.
        seek.setProgress(8000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(1).getCurrentPosition() >= 8000);
    }

    @Test
    public void galleryWavKeepsPlayingWhenTheWorkerOfAnEarlierTrackFails() throws Exception {
        File audio = wav(new File(app.getFilesDir(), "aud.wav"));
        GalleryDialogFragment gallery = gallery(audio);
        page(gallery, 0).performClick();
        java.lang.reflect.Field field = GalleryDialogFragment.class.getDeclaredField("audioTrack");
        field.setAccessible(true);
        // The track that the tap started, read before the worker of an older track runs.
        android.media.AudioTrack playing = (android.media.AudioTrack) field.get(gallery);

        // the worker of a track stopped before it got to play() it
        android.media.AudioTrack earlier = new android.media.AudioTrack(android.media.AudioManager.STREAM_MUSIC, 16000,
                android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, 4096, android.media.AudioTrack.MODE_STREAM);
        // Released before its worker runs, as when a track is stopped before the worker reached
        // play().
        earlier.release();
        Method read = GalleryDialogFragment.class.getDeclaredMethod("readWavInfo", File.class);
        read.setAccessible(true);
        Object info = read.invoke(gallery, audio);
        // The parsed info's runtime class is used for the lookup, since the method's parameter
        // type is that class.
        Method worker = GalleryDialogFragment.class.getDeclaredMethod("playWavStream", File.class, info.getClass(), android.media.AudioTrack.class, int.class);
        worker.setAccessible(true);
        worker.invoke(gallery, audio, info, earlier, 0);

        // The current track must still be initialized after the older worker ran on a released
        // track.
        assertEquals(android.media.AudioTrack.STATE_INITIALIZED, playing.getState());
    }

    /** A touchscreen event with one pointer per x,y pair. */
    static android.view.MotionEvent touch(long time, int action, float... xy) {
        // One pointer per x,y pair, with ids 0 to n-1 in order.
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[xy.length / 2];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new android.view.MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time 0 for every event; no meta state or buttons, precision 1, device 0, no edge
        // flags, touchscreen source.
        return android.view.MotionEvent.obtain(0, time, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    static float panX(android.widget.ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The image matrix's x translation is the horizontal pan.
        return values[android.graphics.Matrix.MTRANS_X];
    }

    @Test
    public void zoomedPhotoPansOnASlowDragAndWithTheFingerLeftAfterAPinch() {
        ZoomableImageView view = new ZoomableImageView(app);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 100, 100);
        int[] doubleTap = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP};
        // Two down/up pairs 60 ms apart at the center form a double tap that zooms in, giving the
        // image room to pan; start is the pan after that zoom.
        for (int i = 0; i < 4; i++) view.dispatchTouchEvent(touch(i * 60, doubleTap[i], 50, 50));
        float start = panX(view);

        // a slow drag: 3 px a step
        view.dispatchTouchEvent(touch(1000, android.view.MotionEvent.ACTION_DOWN, 50, 50));
        // Four moves 16 ms apart, 3 px each, with the up at 62 where the last move ended. A pan of
        // exactly +12 means none of the slow movement was swallowed.
        for (int i = 1; i <= 4; i++) view.dispatchTouchEvent(touch(1000 + i * 16, android.view.MotionEvent.ACTION_MOVE, 50 + 3 * i, 50));
        view.dispatchTouchEvent(touch(1100, android.view.MotionEvent.ACTION_UP, 62, 50));
        assertEquals(start + 12, panX(view), 0.01f);

        // two fingers down, the first one lifted, the other one moved on by 8 px
        view.dispatchTouchEvent(touch(2000, android.view.MotionEvent.ACTION_DOWN, 20, 50));
        // The second finger goes down as pointer index 1 at x 80. The following ACTION_POINTER_UP
        // carries index 0, so the first finger lifts.
        view.dispatchTouchEvent(touch(2010, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 50, 80, 50));
        view.dispatchTouchEvent(touch(2020, android.view.MotionEvent.ACTION_POINTER_UP, 20, 50, 80, 50));
        view.dispatchTouchEvent(touch(2030, android.view.MotionEvent.ACTION_MOVE, 84, 50));
        // The remaining finger moves from 80 to 88, so the pan grows by 8 on top of the earlier
        // 12, i.e. start + 20.
        view.dispatchTouchEvent(touch(2040, android.view.MotionEvent.ACTION_MOVE, 88, 50));
        assertEquals(start + 20, panX(view), 0.01f);
    }

    @Test
    public void missionShutterTakesTheServerTimeAndTheSealCarriesTheMission() throws Exception {
        // The fixture's last argument here is 1, and the mission then allows one capture.
        Intent intent = MarketplaceMissionFixture.capture(app, -60, 3600, 1);
        CameraActivity activity = open(intent);
        // Audio is refused in this mission step, with a message in the debug line.
        activity.findViewById(R.id.btnAudioComment).performClick();
        assertEquals("Mission capture: photos only in this step.", text(activity, R.id.debugView));
        activity.findViewById(R.id.btnShutter).performClick();
        long shutterTime = marketplaceCapturedAt(activity);
        // The shutter records its capture time in the field read below; it must be within two
        // minutes of the local clock.
        assertTrue(Math.abs(shutterTime - System.currentTimeMillis()) < 120_000);

        locationFix(activity, 35.68, 139.76);
        imageSaved(activity, jpeg(new File(app.getCacheDir(), "mission.jpg"), 48, 48));
        File[] sealed = MobilCamVaultStore.getEvidenceRoot(app).listFiles();
        JSONObject meta = MarketplaceAnchorConfig.read(new File(sealed[0], "meta.json"));
        assertEquals(intent.getStringExtra("mission_id"), meta.getJSONObject("marketplace_mission").getString("mission_id"));
        // The sealed captured_at is exactly the shutter time as an ISO instant, not the time the
        // photo was saved.
        assertEquals(java.time.Instant.ofEpochMilli(shutterTime).toString(), meta.getString("captured_at"));
        assertEquals("Sealed evidence 1", text(activity, R.id.debugView));

        // the Mission allows one capture: the next shutter is refused with its message
        activity.findViewById(R.id.btnShutter).performClick();
        assertEquals("Mission capture count reached. Open My Local Gallery.", text(activity, R.id.debugView));
    }

    @Test
    public void missionPastItsEndIsRefusedBeforeTheCameraOpens() throws Exception {
        Intent intent = MarketplaceMissionFixture.capture(app, -60, 3, 1);
        // Five seconds pass before the screen is built. The screen is built directly rather than
        // through open, because the refusal finishes it before any shutter wait could succeed.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        assertEquals("Capture time uncertainty reaches the Mission end. Prepare online again.", text(activity, R.id.debugView));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reporterIdIsAskedForWhenNoneIsKnownAndSaved() throws Exception {
        Intent noReporter = fromMainActivity(app);
        noReporter.removeExtra("reporter_id");
        // Built without waiting for the shutter, since the reporter prompt comes first.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, noReporter).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's view is a LinearLayout whose first child is the reporter field.
        android.widget.LinearLayout fields = (android.widget.LinearLayout) Shadows.shadowOf(dialog).getView();
        ((android.widget.EditText) fields.getChildAt(0)).setText("reporter@example.com");
        // Confirming saves the id, restarts the screen with it as reporter_id and finishes this
        // instance.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("reporter@example.com", ShotiqIdentityStore.get(app).reporterId);
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("reporter@example.com", restart.getStringExtra("reporter_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reporterIdDialogLeftWithBackClosesTheScreen() throws Exception {
        Intent noReporter = fromMainActivity(app);
        noReporter.removeExtra("reporter_id");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, noReporter).setup().get();
        // Backing out of the prompt closes the screen and still records the exit as confirmed.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences("shotiq_camera_flow", Context.MODE_PRIVATE).getBoolean("camera_exit_confirmed", false));
    }

    @Test
    public void backRecordsTheExitAndRequestsNoUpload() throws Exception {
        CameraActivity activity = open(fromMainActivity(app));
        imageSaved(activity, jpeg(new File(app.getCacheDir(), "kept.jpg"), 32, 32));
        // Uses the back dispatcher, the same path as a system back press.
        activity.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(activity.isFinishing());
        android.content.SharedPreferences flow = app.getSharedPreferences("shotiq_camera_flow", Context.MODE_PRIVATE);
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the check.
        assertFalse(flow.getBoolean("camera_active", true));
        assertTrue(flow.getBoolean("camera_exit_confirmed", false));
        assertFalse(app.getSharedPreferences("shotiq_airec_upload", Context.MODE_PRIVATE).getBoolean("upload_requested", false));
        // Leaving keeps the draft: the one saved photo is still there.
        assertEquals(1, DraftStore.load(app).items.size());
    }

    @Test
    public void autoUploadRunsAfterAKilledRunAndEndsWhenTheReducedDraftCannotBeSaved() throws Exception {
        // Identity is saved first so the coordinator has a reporter to upload as.
        ShotiqIdentityStore.save(app, "reporter@example.com", "");
        DraftStore.DraftState draft = new DraftStore.DraftState();
        for (String name : new String[] {"up1.jpg", "up2.jpg"}) {
            File photo = jpeg(new File(app.getCacheDir(), name), 32, 32);
            draft.items.add(new DraftStore.CapturedItem("img-" + name, photo, HashUtil.sha256HexOfFile(photo), "2026-01-01T00:00:00Z",
                    "cap-" + name, "nonce-" + name, null, null, null, null, null, null));
        }
        DraftStore.save(app, draft);
        // a run the system killed left its in-progress flag set, and storage takes no further draft
        app.getSharedPreferences("shotiq_airec_upload", Context.MODE_PRIVATE).edit().putBoolean("upload_requested", true).putBoolean("upload_in_progress", true).commit();
        // A directory at the temporary draft path makes every further draft save fail.
        new File(app.getFilesDir(), "camera_draft.json.tmp").mkdirs();
        // Taken as a baseline so the upload check is relative to earlier tests' records.
        int uploads = standin.StandIn.records("platform_uploads").length();

        java.util.concurrent.CompletableFuture<Integer> remaining = new java.util.concurrent.CompletableFuture<>();
        // The callback completes the future with the count the coordinator reports as remaining.
        assertTrue(HubCameraAutoUploadCoordinator.checkAndUploadIfRequested(app, remaining::complete));
        // Both items remain and exactly one upload was recorded, so the run stopped once the
        // reduced draft could not be saved.
        assertEquals(2, (int) remaining.get(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(uploads + 1, standin.StandIn.records("platform_uploads").length());
    }

    @Test
    public void reopenedScreenRestoresCounterAndStripFromTheDraft() throws Exception {
        CameraActivity first = open(fromMainActivity(app));
        imageSaved(first, jpeg(new File(app.getCacheDir(), "a.jpg"), 32, 32));
        first.getOnBackPressedDispatcher().onBackPressed();

        CameraActivity second = open(fromMainActivity(app));
        // The restore runs on the draft executor, so it is drained before the counter and the
        // strip are read.
        drainDraftWork(second);
        assertEquals("1", text(second, R.id.counterText));
        assertEquals(1, ((RecyclerView) second.findViewById(R.id.thumbRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void frameCropKeepsTheChosenAspectInEitherOrientation() throws Exception {
        CameraActivity activity = open(fromMainActivity(app));
        // Worked sizes: 9:16 on 400x300 keeps height 300 and width 300 × 9/16 = 168.75, shown as
        // 169; on 300x400 the width 300 would need height 533, so it keeps height 400 and width
        // 225. 4:3 follows the source's orientation, while 9:16 and 16:9 keep their own.
        Method crop = CameraActivity.class.getDeclaredMethod("centerCropToFrame", Bitmap.class, String.class);
        crop.setAccessible(true);
        Bitmap landscape = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), portrait = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        StringBuilder sizes = new StringBuilder();
        for (String mode : new String[] {"full", "1:1", "4:3", "9:16", "16:9"}) {
            for (Bitmap source : new Bitmap[] {landscape, portrait}) {
                Bitmap out = (Bitmap) crop.invoke(activity, source, mode);
                sizes.append(out.getWidth()).append('x').append(out.getHeight()).append(' ');
            }
        }
        assertEquals("400x300 300x400 300x300 300x300 400x300 300x400 169x300 225x400 400x225 300x169 ", sizes.toString());
    }

    static androidx.camera.core.Camera boundCamera(CameraActivity activity) throws Exception {
        // null until a camera is bound.
        java.lang.reflect.Field field = CameraActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (androidx.camera.core.Camera) field.get(activity);
    }

    static String cameraId(CameraActivity activity) {
        // Any failure, such as no camera bound yet, gives null so idleUntil can keep polling.
        try { return androidx.camera.camera2.interop.Camera2CameraInfo.from(boundCamera(activity).getCameraInfo()).getCameraId(); }
        catch (Exception e) { return null; }
    }

    static long marketplaceCapturedAt(CameraActivity activity) throws Exception {
        // The shutter time in epoch milliseconds that the mission test compares with the sealed
        // captured_at.
        java.lang.reflect.Field field = CameraActivity.class.getDeclaredField("marketplaceCapturedAtMs");
        field.setAccessible(true);
        return field.getLong(activity);
    }
}
