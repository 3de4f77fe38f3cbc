/*
 * Runs the capture screen. It binds a CameraX preview and still-capture use case, then takes each
 * photo into app storage, crops it to the chosen frame and hashes it. Each photo is recorded in
 * the in-memory session, the persisted draft and a sealed local vault record. A separate toggle
 * records mono 16-bit WAV comments straight from AudioRecord, unbinding the camera while it
 * records and rebinding it afterwards. onCreate resolves the session and reporter identity from
 * the intent and the stored identity, and passes mission sessions through a capture gate before
 * asking for camera and location permission. A shutter tap shows a placeholder thumbnail, captures
 * on the main executor, and hands the file to a single-thread post-processing executor; the
 * volatile busy flag blocks overlapping captures and defers exit until storage finishes.
 */
package me.quameren.shotiq.hub;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * CameraActivity
 *
 * Capture screen: CameraX photos and WAV audio comments, persisted to DraftStore and sealed locally.
 *
 * - UI表示用サムネだけ「撮影直後に問答無用で追加」し、blockingを避ける
 * - DraftStore に即時保存（画面を跨いでも撮影結果が消えない）
 * - UIカウントは DraftStore ベースに統一
 */
public class CameraActivity extends FragmentActivity implements GalleryDialogFragment.Host {
    /**
     * Log tags split output into general camera events, launch parameters and audio diagnostics;
     * the audio prefix is prepended to every diagnostic line under the audio tag so those lines
     * can be filtered out of mixed logs.
     */
    private static final String TAG = "SHOTIQ_CameraX";
    private static final String LAUNCH_TAG = "SHOTIQ_LAUNCH";
    private static final String AUDIO_DIAG_TAG = "SHOTIQ_AudioDiag";
    private static final String AUDIO_DIAG_PREFIX = "[AUDIO_DIAG] ";

    // audio recording format
    private static final int AUDIO_SAMPLE_RATE = 44100;
    /**
     * The WAV header is written with this count while the recorder is opened with CHANNEL_IN_MONO,
     * so the two must stay in agreement or the header would misdescribe the PCM data that follows
     * it.
     */
    private static final int AUDIO_CHANNEL_COUNT = 1;
    /**
     * Minimum gap between waveform redraws requested from the recording thread, roughly 15 per
     * second; reads that arrive sooner still update peak and sample statistics but skip the
     * render.
     */
    private static final long AUDIO_WAVE_UI_INTERVAL_MS = 66L;

    // audio input profiles tried in rotation, one per recording
    private static final AudioInputProfile[] AUDIO_INPUT_PROFILES = {
            new AudioInputProfile(MediaRecorder.AudioSource.CAMCORDER, 44100, "CAMCORDER_44100"),
            new AudioInputProfile(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, "VOICE_RECOGNITION_44100"),
            new AudioInputProfile(MediaRecorder.AudioSource.MIC, 16000, "MIC_16000"),
            new AudioInputProfile(MediaRecorder.AudioSource.CAMCORDER, 16000, "CAMCORDER_16000"),
            new AudioInputProfile(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000, "VOICE_RECOGNITION_16000"),
            new AudioInputProfile(MediaRecorder.AudioSource.MIC, 8000, "MIC_8000")
    };

    // intent extras
    public static final String EXTRA_MISSION_ID = "mission_id";
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_SESSION_NONCE = "session_nonce";
    public static final String EXTRA_ATID_SEED = "atid_seed";
    public static final String EXTRA_REPORTER_ID = "reporter_id";
    public static final String EXTRA_EXTERNAL_TMT = "external_tmt";
    /**
     * Parsed with parseTruthy, so "1", "true", "yes" or "on" in any letter case enable it, and it
     * only takes effect when a non-blank return URL is also passed.
     */
    public static final String EXTRA_REVIQ_MODE = "reviq";
    public static final String EXTRA_RETURN_URL = "return";
    /**
     * Owner key and user mail fall back to the stored identity when absent or blank, and then to
     * the reporter id, so after onCreate they are blank only if the reporter id is.
     */
    public static final String EXTRA_OWNER_KEY = "owner_key";
    public static final String EXTRA_LAUNCH_TOKEN = "launch_token";
    public static final String EXTRA_USER_MAIL = "user_mail";

    // return URL query params
    private static final String RETURN_PARAM_MISSION_ID = "mission_id";
    /**
     * Added to the return URL only when that URL does not already carry the same key; capture id
     * and atid come from the most recent captured item and are skipped while there is none.
     */
    private static final String RETURN_PARAM_SESSION_ID = "session_id";
    private static final String RETURN_PARAM_CAPTURE_ID = "capture_id";
    private static final String RETURN_PARAM_ATID = "atid";

    // reviq defaults
    private static final long DEFAULT_REVIQ_USER_ID = 1001L;
    /**
     * Prefix of the per-photo capture id; the content id that names the saved file uses the same
     * prefix with its own UUID, while audio items use an "aud-" prefix instead.
     */
    private static final String DEFAULT_CAPTURE_ID_PREFIX = "img-";

    /**
     * Set for the whole pinch gesture so the preview touch listener does not treat the lifting
     * finger as a tap-to-focus; cleared on scale end and again on any up or cancel seen while it
     * is set.
     */
    private boolean isPinching = false;
    /**
     * Single thread for post-capture work (crop, hash, draft save, vault seal), so storage runs
     * off the main thread and captures are stored in the order their files were saved.
     */
    private final ExecutorService postExecutor = Executors.newSingleThreadExecutor();

    // Existing views
    private PreviewView previewView;
    private TextView debugView;
    private Button btnShutter;
    private Button btnAudioComment;
    private View shutterFlash;
    private View audioWaveOverlay;
    private ImageView audioWaveCanvas;
    private TextView audioWaveStatus;
    private Button btnFlash;
    private Button btnCaptureScale;
    private SeekBar exposureSeek, zoomSeek;
    private View rowExposure;
    private ImageButton btnFacing;
    private TextView tvEvValue;
    private TextView tvEvLabel;

    // lens and AE/AF lock controls
    private Button btnLensWide;
    private Button btnLensStandard;
    private ImageButton btnLens;
    private Button btnAeAfLock;
    private TextView locationStatusText;
    private RecyclerView thumbRecycler;
    private ThumbAdapter thumbAdapter;

    private SoundPool soundPool;
    private Vibrator vibrator;
    /**
     * Display rotation constant handed to ImageCapture; it starts from the display rotation and is
     * then updated by the orientation listener, which runs only between onStart and onStop.
     */
    private int photoTargetRotation = Surface.ROTATION_0;
    private OrientationEventListener photoOrientationListener;

    /**
     * Written by location callbacks on the main thread and read by the post-processing thread when
     * a photo is stored, hence volatile; null means no fix yet and is recorded as an unavailable
     * location.
     */
    private volatile Location lastLocation;

    private int shutterSoundId = 0;
    /**
     * Playback waits for this flag, which the load-complete listener sets only when the loaded
     * sample id matches and status is 0; if loading throws, both stay at their cleared values and
     * the shutter is silent.
     */
    private boolean shutterSoundLoaded = false;
    private float shutterVolume = 0.06f;

    private TextView counterText;

    // CameraX core
    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageCapture imageCapture;
    private Camera camera;
    private Executor mainExecutor;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * Kept across rebinds: bindCamera applies it to each new ImageCapture after binding, and
     * toggleFlashMode applies it at once when a capture use case is bound.
     */
    private int flashMode = ImageCapture.FLASH_MODE_AUTO;

    private static final String FRAME_FULL = "full";
    private static final String FRAME_1_1 = "1:1";
    private static final String FRAME_4_3 = "4:3";
    private static final String FRAME_9_16 = "9:16";
    private static final String FRAME_16_9 = "16:9";

    /**
     * Chosen crop frame; it selects the sensor aspect ratio in bindCamera and the post-capture
     * crop, and is read on the post-processing thread when a photo is stored.
     */
    private String captureFrameMode = FRAME_FULL;

    /**
     * When true the default front camera is bound, the lens buttons are disabled and lens metadata
     * reports front; explicit lens choice applies to back cameras only.
     */
    private boolean useFrontCamera = false;
    /**
     * True while the user drags the zoom bar, so syncZoomUiFromCamera leaves the thumb alone
     * instead of moving it under the finger.
     */
    private boolean isZoomSeeking = false;

    /**
     * Second single thread that loads the draft for counter and thumbnail refreshes and for
     * session rebuilds, keeping those reads ordered among themselves and off the main thread.
     */
    private final ExecutorService draftExecutor =
            Executors.newSingleThreadExecutor();

    private ValueAnimator audioCommentBlinkAnimator;

    /**
     * Active recorder; the stop and release paths copy it and null this field before stopping, so
     * a second call finds nothing left to stop or release.
     */
    private AudioRecord audioRecorder;
    private Thread audioRecordThread;
    private File currentAudioFile;
    private int currentAudioSource = 0;
    private int currentAudioSampleRate = AUDIO_SAMPLE_RATE;
    private String currentAudioProfileLabel = "";
    /**
     * Index of the profile used by the next recording start; it advances by one per start and
     * wraps after the sixth, so consecutive recordings walk the profile table in order.
     */
    private int nextAudioProfileIndex = 0;
    /**
     * Running statistics written by the recording thread on every read and copied by
     * stopAudioCommentRecording after the join, before they are reset for the next recording.
     */
    private int currentAudioPeakAmplitude = 0;
    private int currentAudioSampleCount = 0;
    private long currentAudioBytesWritten = 0L;
    private long currentAudioStartElapsedMs = 0L;
    /**
     * First up to 12 samples of the recording as comma-separated values; captured once from the
     * first non-empty read and logged as evidence of whether the input carried signal.
     */
    private String currentAudioHeadSamples = "";
    /**
     * Main-looper handler used for overlay and waveform updates posted from the recording thread,
     * and for scheduling and cancelling the debug-message hide.
     */
    private final Handler audioWaveUiHandler = new Handler(Looper.getMainLooper());
    private long audioWaveLastUiUpdateMs = 0L;
    /**
     * While true, starting a recording unbinds the camera, and bindCamera refuses to bind during a
     * recording, leaving the shutter disabled.
     */
    private boolean pauseCameraDuringAudioDiag = true;
    /**
     * Marks that this activity unbound the camera for audio, so only a recording that actually
     * paused it triggers the rebind on stop, release or start failure.
     */
    private boolean cameraPausedForAudioDiag = false;

    /**
     * Clears and hides the message line; scheduled by showDebugMessage, removed whenever a newer
     * message arrives so it gets its full time, and removed in onDestroy.
     */
    private final Runnable hideDebugRunnable = new Runnable() {
        @Override public void run() {
            if (debugView == null) return;
            debugView.setText("");
            debugView.setVisibility(View.GONE);
            debugView.setAlpha(0f);
        }
    };

    // runtime states (updated while recording)
    private boolean isAudioRecording = false;
    /**
     * Most recent item in the session, photo or audio; its capture id and atid feed the return
     * URL, and it is replaced whenever the session is rebuilt from the draft.
     */
    private CapturedItem latestCapturedItem;

    // capture store / exit state
    private volatile boolean busy = false;
    /**
     * Set when an exit is requested while busy; completeCaptureStoreOnUiThread consumes it once,
     * clears it and runs the exit with the stored reason.
     */
    private volatile boolean pendingExitRequested = false;
    private volatile String pendingExitReason = null;
    /**
     * Time returned by the mission capture gate at the shutter tap; for mission sessions it
     * becomes the stored capture time instead of the moment post-processing runs.
     */
    private long marketplaceCapturedAtMs;

    // Session fields restored from the intent / DraftStore
    private String missionId;
    private String sessionId;
    private String sessionNonce;
    private String atidSeed;
    private String reporterId;
    private String externalTmt;
    private boolean reviqMode;
    private String returnUrl;
    private String ownerKey;
    private String launchToken;
    private String userMail;

    /**
     * In-memory list of this session's items; it is rebuilt from the draft at start and after each
     * photo or audio save, so it follows whatever the draft holds.
     */
    private CaptureSession captureSession;

    /**
     * Fine and coarse are requested together but only the fine result is checked, so a coarse-only
     * grant is reported as permission denied.
     */
    private final ActivityResultLauncher<String[]> requestFineLocationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), granted -> {
                if (Boolean.TRUE.equals(granted.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                    updateLocationStatusUi("checking");
                    startLocationUpdatesSafe();
                } else {
                    updateLocationStatusUi("permission denied");
                }
            });

    /**
     * A denied camera ends the screen and records a confirmed exit, overwriting the active flag
     * set earlier in onCreate so the flow is not left marked active.
     */
    private final ActivityResultLauncher<String> requestCameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) bindCamera();
                else {
                    toastLong("Camera permission denied");
                    markCameraExitConfirmed("camera_permission_denied");
                    finish();
                }
            });

    /**
     * After a grant this re-enters startAudioCommentRecording, which checks the permission again
     * before opening the recorder.
     */
    private final ActivityResultLauncher<String> requestAudioPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startAudioCommentRecording();
                } else {
                    toastLong("Audio permission denied");
                }
            });

    @Override
    protected void attachBaseContext(Context base) {
        // Apply the app language to this Activity's resources.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        // The base configuration is copied first so the base context's own configuration stays
        // unmodified; only the copy carries the app language tag.
        config.setLocale(Locale.forLanguageTag(MarketplaceI18n.language(base)));
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    /**
     * 以下のIDはXML側の既存値と一致させる必要あり。
     * R.id.debugView
     * R.id.shutterFlash
     */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Each early return below (failed mission gate, missing reporter id, missing session)
        // leaves before camera permission is requested, so the camera is bound only for a valid
        // session with a known reporter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Track the physical rotation so saved photos are captured on the current device axis.
        photoTargetRotation = getWindowManager().getDefaultDisplay().getRotation();
        // Each reading passes through MarketplacePhotoOrientation together with the previous
        // rotation; the listener is enabled in onStart and disabled in onStop, so it does not run
        // while the screen is stopped.
        photoOrientationListener = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int degrees) {
                photoTargetRotation = MarketplacePhotoOrientation.rotationForDegrees(
                        degrees, photoTargetRotation);
            }
        };
        // Localize the visible strings once the view tree is laid out.
        getWindow().getDecorView().post(() -> MarketplaceI18n.localizeTree(this, getWindow().getDecorView()));

        Intent launchIntent = getIntent();
        // Logs only the launch token length, never its value, next to owner key and mail, so
        // launches can be traced without writing the token to the log.
        Log.i(LAUNCH_TAG, "CameraActivity.onCreate ownerKey=" + launchIntent.getStringExtra(EXTRA_OWNER_KEY)
                + " userMail=" + launchIntent.getStringExtra(EXTRA_USER_MAIL)
                + " launchToken=" + (launchIntent.getStringExtra(EXTRA_LAUNCH_TOKEN) == null
                ? "null" : "len=" + launchIntent.getStringExtra(EXTRA_LAUNCH_TOKEN).length()));

        // Status Bar: black background + light icons
        getWindow().setStatusBarColor(Color.BLACK);
        // Turning off light-status-bar appearance gives light icons, which stay readable on the
        // black bar set just above.
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (c != null) c.setAppearanceLightStatusBars(false);

        // Handle window insets for status bar
        View root = findViewById(R.id.root);
        // Pads the root by the system-bar insets so controls sit clear of the status and
        // navigation bars; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);

        previewView = findViewById(R.id.previewView);
        debugView = findViewById(R.id.debugView);

        // Small GPS status badge on the capture screen.
        locationStatusText = findViewById(R.id.locationStatusText);
        updateLocationStatusUi("checking");

        // pinch-to-zoom support (match old UX)
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                isPinching = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                try {
                    if (camera == null) return false;

                    ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
                    if (zs == null) return false;

                    float current = zs.getZoomRatio();
                    float factor = detector.getScaleFactor();
                    // The pinch multiplies the current ratio: at 2.0x with a scale factor of 1.1
                    // the target is 2.2x, which is then clamped to the camera's minimum and
                    // maximum ratios.
                    float target = current * factor;

                    float clamped = Math.max(zs.getMinZoomRatio(), Math.min(zs.getMaxZoomRatio(), target));

                    CameraControl cc = camera.getCameraControl();
                    if (cc != null) cc.setZoomRatio(clamped);

                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "pinch zoom failed", e);
                    return false;
                }
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                isPinching = false;
                // After the pinch the zoom bar is moved to the linear zoom the camera actually
                // reports, since clamping can leave it short of where the gesture aimed.
                syncZoomUiFromCamera();
            }
        });

        btnShutter = findViewById(R.id.btnShutter);
        btnAudioComment = findViewById(R.id.btnAudioComment);
        shutterFlash = findViewById(R.id.shutterFlash);
        audioWaveOverlay = findViewById(R.id.audioWaveOverlay);
        audioWaveCanvas = findViewById(R.id.audioWaveCanvas);
        audioWaveStatus = findViewById(R.id.audioWaveStatus);
        // Hidden before any recording exists so the overlay cannot show stale content; the hide is
        // posted to the handler, so it applies on the next main-loop turn.
        hideAudioWaveOverlay();
        btnFlash = findViewById(R.id.btnFlash);
        btnCaptureScale = findViewById(R.id.btnCaptureScale);
        // Frame mode is restored before the camera binds because bindCamera picks the sensor
        // aspect ratio from it.
        captureFrameMode = loadCaptureFrameMode();
        updateCaptureScaleUi();
        exposureSeek = findViewById(R.id.exposureSeek);
        rowExposure = findViewById(R.id.rowExposure);
        tvEvLabel = findViewById(R.id.tvEvLabel);

        zoomSeek = findViewById(R.id.zoomSeek);

        // Old UX: use btnFacing to switch front/back (logical switch)
        btnFacing = findViewById(R.id.btnFacing);

        tvEvValue = findViewById(R.id.tvEvValue);

        // lens and AE/AF lock controls
        btnLensWide = findViewById(R.id.btnLensWide);
        btnLensStandard = findViewById(R.id.btnLensStandard);
        btnAeAfLock = findViewById(R.id.btnAeAfLock);

        thumbRecycler = findViewById(R.id.thumbRecycler);
        thumbRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Mission sessions keep their sealed records out of the in-screen gallery and only show a
        // hint; other sessions open the gallery dialog at the tapped position.
        thumbAdapter = new ThumbAdapter(pos -> {
            if (MarketplaceMissionCaptureStore.isSession(sessionId)) {
                toastLong("Open My Local Gallery from the Mission page to inspect sealed Mission records.");
                return;
            }
            GalleryDialogFragment f = GalleryDialogFragment.newInstance(pos);
            f.show(getSupportFragmentManager(), "gallery");
        });
        thumbRecycler.setAdapter(thumbAdapter);
        thumbRecycler.setHasFixedSize(true);

        counterText = findViewById(R.id.counterText);

        // Main-thread executor for the provider listener and capture callbacks; it must be set
        // before bindCamera runs, which can happen later in this method.
        mainExecutor = ContextCompat.getMainExecutor(this);
        // Lens candidates are read from Camera2 characteristics before the controls are wired, so
        // the lens buttons have a ranked list to pick from.
        loadBackLensCandidates();
        setupUxControls();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Two streams are enough for overlapping shutter clicks; sonification usage lets the
        // system treat the click as an interface sound.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(attrs)
                .build();
        try {
            shutterSoundId = soundPool.load(this, R.raw.shutter_click, 1);
            soundPool.setOnLoadCompleteListener((sp, sampleId, status) -> {
                if (sampleId == shutterSoundId && status == 0) shutterSoundLoaded = true;
            });
        } catch (Exception ignored) {
            shutterSoundId = 0;
            shutterSoundLoaded = false;
        }

        // location setup
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Each result replaces lastLocation with its latest fix and flips the badge to available;
        // a null result or a result without a location is ignored.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;
                Location loc = locationResult.getLastLocation();
                if (loc != null) {
                    lastLocation = loc;
                    updateLocationStatusUi("available");
                }
            }
        };

        missionId = getIntent().getStringExtra(EXTRA_MISSION_ID);
        sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
        if (MarketplaceMissionCaptureStore.isSession(sessionId)) {
            // Mission sessions must pass the capture gate before the camera opens.
            try {
                // Called here only as a gate: an exception aborts setup before any session state
                // is built, and its message is shown before the activity finishes.
                MarketplaceMissionCaptureStore.beforeShutter(this, sessionId, missionId);
            } catch (Exception failure) {
                toastLong(failure.getMessage());
                finish();
                return;
            }
        }
        sessionNonce = getIntent().getStringExtra(EXTRA_SESSION_NONCE);
        atidSeed = getIntent().getStringExtra(EXTRA_ATID_SEED);
        reporterId = getIntent().getStringExtra(EXTRA_REPORTER_ID);
        externalTmt = getIntent().getStringExtra(EXTRA_EXTERNAL_TMT);
        // The return flow is enabled only when both a truthy reviq flag and a return URL are passed.
        String rawReturnUrl = getIntent().getStringExtra(EXTRA_RETURN_URL);
        // With reviq set to yes and a blank return URL, the normalized URL is null and reviqMode
        // ends up false, so both inputs are needed to enable the return flow.
        boolean rawLegacyReturnMode = parseTruthy(getIntent().getStringExtra(EXTRA_REVIQ_MODE));
        returnUrl = normalizeReturnUrlForLegacyFlow(rawReturnUrl, rawLegacyReturnMode);
        reviqMode = returnUrl != null && rawLegacyReturnMode;

        ownerKey = getIntent().getStringExtra(EXTRA_OWNER_KEY);
        launchToken = getIntent().getStringExtra(EXTRA_LAUNCH_TOKEN);
        userMail = getIntent().getStringExtra(EXTRA_USER_MAIL);

        ShotiqIdentityStore.Identity hubIdentity = ShotiqIdentityStore.get(this);
        // Identity falls back field by field: a blank intent value takes the stored identity's
        // value, and owner key and mail then fall back to the reporter id.
        if (isBlank(reporterId) && hubIdentity != null) reporterId = hubIdentity.reporterId;
        if (isBlank(ownerKey) && hubIdentity != null) ownerKey = hubIdentity.ownerKey;
        if (isBlank(userMail) && hubIdentity != null) userMail = hubIdentity.userMail;
        if (isBlank(ownerKey)) ownerKey = reporterId;
        if (isBlank(userMail)) userMail = reporterId;

        // Without a reporter id nothing is set up; the dialog either restarts the activity with
        // the saved identity or records a confirmed exit and finishes.
        if (isBlank(reporterId)) {
            Log.i(TAG, "AIREC_IDENTITY_REQUIRED reason=camera_launch reporter_id=missing");
            ShotiqIdentityStore.showRequiredIdentityDialog(
                    this,
                    "SHOTIQ_Camera",
                    "撮影/録音AssetをPlatform・Map・Noticeに連携するため、reporter_idを入力してください。",
                    hubIdentity,
                    () -> {
                        ShotiqIdentityStore.Identity saved = ShotiqIdentityStore.get(this);
                        // The restart intent copies every original extra and adds the saved
                        // identity plus a fresh launch token; finish runs before startActivity and
                        // the transition animation is suppressed, so the relaunch replaces this
                        // screen.
                        Intent restart = new Intent(getIntent());
                        restart.putExtra(EXTRA_REPORTER_ID, saved.reporterId);
                        restart.putExtra(EXTRA_OWNER_KEY, isBlank(saved.ownerKey) ? saved.reporterId : saved.ownerKey);
                        restart.putExtra(EXTRA_USER_MAIL, isBlank(saved.userMail) ? saved.reporterId : saved.userMail);
                        restart.putExtra(EXTRA_LAUNCH_TOKEN, java.util.UUID.randomUUID().toString());
                        finish();
                        startActivity(restart);
                        overridePendingTransition(0, 0);
                    },
                    () -> {
                        Log.i(TAG, "AIREC_IDENTITY_CANCELLED reason=camera_launch");
                        markCameraExitConfirmed("identity_cancelled");
                        finish();
                    }
            );
            return;
        }

        // Built from the resolved values so later rebuilds from the draft share the same reporter,
        // return and mode settings.
        captureSession = new CaptureSession(missionId, sessionId, sessionNonce, atidSeed, reporterId, externalTmt, reviqMode, returnUrl);

        configureReturnUi();

        // session required
        if (sessionId == null || sessionId.isEmpty()) {
            toastLong("Session missing. Go back and press START again.");
            markCameraExitConfirmed("session_missing");
            finish();
            return;
        }

        // Marked active only after identity and session checks pass, so early exits never leave
        // the flow recorded as active.
        markCameraFlowActive("on_create_valid_session");

        // camera permission
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // With permission already granted the camera binds at once; otherwise the launcher binds
        // on grant or ends the screen on denial.
        if (granted == PackageManager.PERMISSION_GRANTED) bindCamera();
        else requestCameraPermission.launch(Manifest.permission.CAMERA);

        // Request location so captures can be geotagged.
        int locGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is optional: without permission the badge says so and captures are still
        // allowed, recorded as having no location.
        if (locGranted == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdatesSafe();
        } else {
            updateLocationStatusUi("permission required");
            requestFineLocationPermission.launch(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        }

        // disable shutter until camera is bound (enable when bindCamera succeeds)
        btnShutter.setEnabled(false);
        // The shutter stays disabled until a bind succeeds, and this listener also rejects taps
        // while a previous capture is still being stored.
        btnShutter.setOnClickListener(v -> {
            if (busy) {
                // Ignore taps while the previous capture is still being stored.
                Log.i(TAG, "Capture ignored because previous capture is still being stored");
                return;
            }
            if (MarketplaceMissionCaptureStore.isSession(sessionId)) {
                try {
                    // Each shutter tap passes the mission gate again; the returned time is kept as
                    // the capture time, and a failure shows its message and takes no photo.
                    marketplaceCapturedAtMs = MarketplaceMissionCaptureStore.beforeShutter(this, sessionId, missionId);
                } catch (Exception e) {
                    toastLong(e.getMessage());
                    return;
                }
            }
            // Shutter feedback: sound + flash overlay + vibrate
            playShutterFeedback();
            // UI blockingなし: サムネ即時追加（プレビューから）
            String pendingId = pushPendingThumbFromPreview();
            // A null pending id only means no placeholder was shown; the saved file is then
            // inserted at the top of the strip instead.
            takePhotoFlow(pendingId);
        });

        if (btnAudioComment != null) {
            btnAudioComment.setOnClickListener(v -> {
                if (MarketplaceMissionCaptureStore.isSession(sessionId)) {
                    // Mission captures are photo-only.
                    toastLong("Mission capture: photos only in this step.");
                    return;
                }
                // Toggling either stops the active recording or asks for microphone permission and
                // starts a new one.
                toggleAudioCommentRecording();
            });

            // Sets the idle look explicitly so the button never starts in the recording style.
            syncAudioCommentButtonUi(false);
            hideAudioWaveOverlay();
        }

        // Restore counter and thumbnails from Draft
        updateCounterFromDraftAsync();
        // Restores the counter, thumbnails and in-memory session from what earlier visits
        // persisted, so captures survive leaving and re-entering the screen; both jobs run in this
        // order on the draft executor.
        syncSessionFromDraftAsync();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back goes through the deferred exit, so a capture still being stored completes
                // before the screen closes.
                exitCameraAndRequestUploadIfNeeded("camera_back_pressed");
            }
        });
    }

    private String currentApiBaseUrl() { return ApiConfig.getApiBaseUrl(this); }

    /**
     * Whitespace-only strings count as blank, so a reporter id of spaces is treated as missing.
     */
    private boolean isBlank(String v) {
        return v == null || v.trim().isEmpty();
    }

    /**
     * Trims and lowercases before matching, so " TRUE " and "On" are truthy while "2", "y" or an
     * empty string are not.
     */
    private boolean parseTruthy(String raw) {
        if (raw == null) return false;
        String t = raw.trim().toLowerCase(java.util.Locale.US);
        return "1".equals(t) || "true".equals(t) || "yes".equals(t) || "on".equals(t);
    }

    /**
     * Keep the legacy return flow only for a deep-link that explicitly supplies both a truthy
     * reviq flag and a non-empty return URL.
     */
    private String normalizeReturnUrlForLegacyFlow(String rawReturnUrl, boolean rawLegacyReturnMode) {
        // Without the legacy flag even a valid URL is dropped, which keeps returnUrl null and
        // disables every return-target check.
        if (!rawLegacyReturnMode || rawReturnUrl == null) return null;
        String t = rawReturnUrl.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Requires both conditions again because returnUrl is nulled by normalization whenever the
     * flag is off.
     */
    private boolean isLegacyReturnFlowEnabled() {
        return reviqMode && hasReturnTarget();
    }

    private boolean hasReturnTarget() {
        return !isBlank(returnUrl);
    }

    // Camera flow state shared through SharedPreferences.
    private static final String PREF_CAMERA_FLOW = "shotiq_camera_flow";
    private static final String PREF_AIREC_UPLOAD = "shotiq_airec_upload";
    private static final String PREF_CAPTURE_FRAME = "shotiq_capture_frame";
    private static final String KEY_CAPTURE_FRAME_MODE = "capture_frame_mode";
    private static final String KEY_CAMERA_ACTIVE = "camera_active";
    private static final String KEY_CAMERA_EXIT_CONFIRMED = "camera_exit_confirmed";
    private static final String KEY_CAMERA_ACTIVE_SINCE = "camera_active_since";
    private static final String KEY_CAMERA_SESSION_ID = "camera_session_id";
    private static final String KEY_UPLOAD_REQUESTED = "upload_requested";
    private static final String KEY_UPLOAD_REASON = "upload_reason";
    private static final String KEY_UPLOAD_REQUESTED_AT = "upload_requested_at";

    /**
     * Writes the active flag, clears exit-confirmed, and stamps the start time and session id in
     * one apply, so a reader of these preferences sees a consistent set; failures are only logged.
     */
    private void markCameraFlowActive(String reason) {
        try {
            getSharedPreferences(PREF_CAMERA_FLOW, MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_CAMERA_ACTIVE, true)
                    .putBoolean(KEY_CAMERA_EXIT_CONFIRMED, false)
                    .putLong(KEY_CAMERA_ACTIVE_SINCE, System.currentTimeMillis())
                    .putString(KEY_CAMERA_SESSION_ID, sessionId == null ? "" : sessionId)
                    .apply();
            Log.i(TAG, "AIREC_CAMERA_ACTIVE reason=" + reason + " sessionId=" + sessionId);
        } catch (Exception e) {
            Log.w(TAG, "markCameraFlowActive failed", e);
        }
    }

    /**
     * Mirror of markCameraFlowActive: clears active, sets exit-confirmed and resets the start time
     * to 0, keeping the session id so the exit can be matched to its session.
     */
    private void markCameraExitConfirmed(String reason) {
        try {
            getSharedPreferences(PREF_CAMERA_FLOW, MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_CAMERA_ACTIVE, false)
                    .putBoolean(KEY_CAMERA_EXIT_CONFIRMED, true)
                    .putLong(KEY_CAMERA_ACTIVE_SINCE, 0L)
                    .putString(KEY_CAMERA_SESSION_ID, sessionId == null ? "" : sessionId)
                    .apply();
            Log.i(TAG, "AIREC_CAMERA_EXIT_CONFIRMED reason=" + reason + " sessionId=" + sessionId);
        } catch (Exception e) {
            Log.w(TAG, "markCameraExitConfirmed failed", e);
        }
    }

    /**
     * The orientation listener is enabled only when the device can report orientation; location
     * updates restart here only when permission is already granted.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (photoOrientationListener != null && photoOrientationListener.canDetectOrientation()) {
            photoOrientationListener.enable();
        }
        int locGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locGranted == PackageManager.PERMISSION_GRANTED) startLocationUpdatesSafe();
    }

    /**
     * Location updates stop whenever the screen is not visible, and onStart starts them again.
     */
    @Override
    protected void onStop() {
        if (photoOrientationListener != null) photoOrientationListener.disable();
        super.onStop();
        stopLocationUpdatesSafe();
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdatesSafe() {
        try {
            LocationRequest req = new LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY, 1500L)
                    .setMinUpdateIntervalMillis(750L)
                    .setMaxUpdateDelayMillis(3000L)
                    .build();
            updateLocationStatusUi(lastLocation == null ? "checking" : "available");
            fusedLocationClient.requestLocationUpdates(req, locationCallback, Looper.getMainLooper());
            // The cached last fix seeds lastLocation right away so a capture soon after opening
            // can still carry a location; a null fix only changes the badge to waiting.
            fusedLocationClient.getLastLocation().addOnSuccessListener(loc -> {
                if (loc != null) {
                    lastLocation = loc;
                    updateLocationStatusUi("available");
                } else {
                    updateLocationStatusUi("waiting");
                }
            });
        } catch (SecurityException se) {
            // A revoked permission surfaces as SecurityException and is shown on the badge instead
            // of crashing.
            updateLocationStatusUi("permission denied");
        } catch (Exception e) {
            updateLocationStatusUi("error");
            Log.w(TAG, "startLocationUpdatesSafe failed", e);
        }
    }

    /**
     * Safe from any thread because the text is set on the UI thread; the location is read there,
     * so the newest fix wins over the passed state.
     */
    private void updateLocationStatusUi(final String state) {
        if (locationStatusText == null) return;
        runOnUiThread(() -> {
            String text;
            Location loc = lastLocation;
            if (loc != null) {
                // Show only the accuracy, never raw coordinates.
                float acc = loc.hasAccuracy() ? loc.getAccuracy() : -1f;
                text = String.format(Locale.US, "LOC: OK %.1fm", acc);
            } else {
                text = "LOC: " + (state == null ? "unavailable" : state);
            }
            locationStatusText.setText(text);
        });
    }

    private boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Explains a missing location for capture metadata: missing fine permission first, then no fix
     * yet; "unknown" means both checks passed at the time of the call.
     */
    private String locationUnavailableReasonForMeta() {
        if (!hasFineLocationPermission()) return "permission_denied_or_not_granted";
        if (lastLocation == null) return "last_location_null";
        return "unknown";
    }

    private void stopLocationUpdatesSafe() {
        try {
            if (fusedLocationClient != null && locationCallback != null) {
                // Uses the same callback object that was registered, so it removes exactly the
                // updates started by startLocationUpdatesSafe.
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Each call rebuilds the preview and capture use cases from current settings (frame mode,
     * rotation, facing, lens) and rebinds them to this activity's lifecycle; facing, lens and
     * frame changes all go through here.
     */
    private void bindCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // 16:9 and 9:16 frames use a 16:9 sensor output; other frames use 4:3.
                int cameraXAspectRatio = preferredCameraXAspectRatioForFrame(captureFrameMode);
                ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
                        .setAspectRatioStrategy(new AspectRatioStrategy(
                                cameraXAspectRatio,
                                AspectRatioStrategy.FALLBACK_RULE_AUTO))
                        .build();

                // Minimized latency favours a quick shutter response; quality 93 matches the value
                // used when a cropped photo is re-encoded.
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setJpegQuality(93)
                        .setTargetRotation(photoTargetRotation)
                        .setResolutionSelector(resolutionSelector)
                        .build();

                CameraSelector selector = buildSelectorForDesiredCamera();
                // Unbinding everything before binding lets the same provider switch cameras or
                // use-case settings without conflicts with the old binding.
                cameraProvider.unbindAll();

                // The check comes after unbindAll so a bind requested during a recording still
                // leaves the camera released; nulling camera and imageCapture makes the controls
                // and shutter see no camera.
                if (pauseCameraDuringAudioDiag && isAudioRecording) {
                    camera = null;
                    imageCapture = null;
                    runOnUiThread(() -> {
                        btnShutter.setEnabled(false);
                        logAudioDiagInfo("camera bind skipped while audio-only diag is active");
                    });
                    return;
                }

                // Only the preview and still capture are bound; the returned camera drives zoom,
                // exposure, focus and lens metadata.
                camera = cameraProvider.bindToLifecycle(this, selector, preview, imageCapture);

                syncSelectedLensFromBoundCameraIfNeeded();

                // Flash mode is reapplied because each bind creates a new ImageCapture that starts
                // without the user's choice.
                imageCapture.setFlashMode(flashMode);

                runOnUiThread(() -> {
                    // The shutter is enabled only after a successful bind, and the controls are
                    // read back from the newly bound camera because zoom, exposure and lens ranges
                    // differ per camera.
                    btnShutter.setEnabled(true);
                    updateFlashUi();
                    syncZoomUiFromCamera();
                    syncExposureUiFromCamera();
                    syncLensUi();
                    syncLockUi();
                });

            } catch (Exception e) {
                Log.e(TAG, "bindCamera failed", e);
                // A failed bind leaves the shutter in its previous state and only shows the error
                // message.
                toastLong("Camera bind failed: " + e.getMessage());
            }
        }, mainExecutor);
    }

    /** UI wiring: frame size, flash, zoom, exposure, AE/AF lock, lenses, facing and EV reset */
    private void setupUxControls() {
        // capture size
        if (btnCaptureScale != null) {
            btnCaptureScale.setOnClickListener(v -> showCaptureScaleDialog());
            updateCaptureScaleUi();
        }

        // flash
        if (btnFlash != null) {
            btnFlash.setOnClickListener(v -> toggleFlashMode());
            updateFlashUi();
        }

        // zoom linear 0..1
        if (zoomSeek != null) {
            // The bar runs from 0 to 1000 and maps to CameraX linear zoom, so progress 250
            // requests 0.25 of the range.
            zoomSeek.setMax(1000);
            zoomSeek.setProgress(0);
            zoomSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) return;
                    applyLinearZoom(progress / 1000f);
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { isZoomSeeking = true; }
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    isZoomSeeking = false;
                    syncZoomUiFromCamera();
                }
            });
        }

        // exposure
        if (exposureSeek != null) {
            exposureSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) return;
                    // Progress is offset by the lowest index: with a range of -12 to 12, progress
                    // 15 becomes index 3.
                    int idx = evMin + progress;
                    applyExposureIndex(idx);
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        // AE/AF lock toggle
        if (btnAeAfLock != null) {
            btnAeAfLock.setOnClickListener(v -> {
                // The button toggles between a locked point at the preview centre and normal auto
                // metering.
                if (isAeAfLocked) unlockAeAf();
                else lockAeAfAtCenter();
            });
            syncLockUi();
        }

        // lenses
        if (btnLensWide != null) btnLensWide.setOnClickListener(v -> selectLensByRank(0));
        if (btnLensStandard != null) btnLensStandard.setOnClickListener(v -> selectLensByRank(1));
        if (btnLens != null) btnLens.setOnClickListener(v -> cycleLens());

        if (previewView != null) {
            previewView.setOnTouchListener((v, ev) -> {
                // The scale detector sees every event first; the listener always returns true, so
                // the preview consumes all touches.
                if (scaleDetector != null) scaleDetector.onTouchEvent(ev);

                boolean multiTouch = (ev.getPointerCount() >= 2);
                boolean allowTap = !multiTouch && !isPinching;

                if (allowTap) {
                    // Focus fires only on the lift of a single finger outside a pinch, so a pinch
                    // never also triggers a focus.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        tapToFocus(ev.getX(), ev.getY(), v.getWidth(), v.getHeight());
                        v.performClick();
                    }
                    return true;
                } else {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        // Clears the pinch state on lift or cancel in case onScaleEnd did not run,
                        // then resyncs the zoom bar.
                        isPinching = false;
                        syncZoomUiFromCamera();
                    }
                    return true;
                }
            });
        }

        // front/back toggle
        if (btnFacing != null) {
            btnFacing.setOnClickListener(v -> {
                useFrontCamera = !useFrontCamera;
                // Switching to front clears the explicit back lens, so going back binds the
                // default back camera and the bound id then re-derives the lens index.
                if (useFrontCamera) desiredCameraId = null;
                Log.d(TAG, "Switch facing useFrontCamera=" + useFrontCamera);
                bindCamera();
            });
        }

        // EV reset: tap EV label -> reset to 0
        if (tvEvLabel != null) {
            tvEvLabel.setOnClickListener(v -> {
                if (camera == null) return;
                // Index 0 means no exposure compensation; after applying it the whole EV row is
                // resynced from the camera.
                applyExposureIndex(0);
                syncExposureUiFromCamera();
                Log.d(TAG, "EV reset to 0");
            });
        }
    }

    // ---------------- Capture frame / aspect mode ----------------

    private String loadCaptureFrameMode() {
        // Any stored value outside the five known frames, or a read failure, falls back to FULL.
        try {
            SharedPreferences sp = getSharedPreferences(PREF_CAPTURE_FRAME, MODE_PRIVATE);
            String m = sp.getString(KEY_CAPTURE_FRAME_MODE, FRAME_FULL);
            if (isSupportedCaptureFrameMode(m)) return m;
        } catch (Exception ignored) {}
        return FRAME_FULL;
    }

    private boolean isSupportedCaptureFrameMode(String m) {
        return FRAME_FULL.equals(m)
                || FRAME_1_1.equals(m)
                || FRAME_4_3.equals(m)
                || FRAME_9_16.equals(m)
                || FRAME_16_9.equals(m);
    }

    /**
     * Invalid modes are saved as FULL, so the field, the stored value and the button label always
     * agree on a known frame.
     */
    private void saveCaptureFrameMode(String mode) {
        if (!isSupportedCaptureFrameMode(mode)) mode = FRAME_FULL;
        captureFrameMode = mode;
        try {
            getSharedPreferences(PREF_CAPTURE_FRAME, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CAPTURE_FRAME_MODE, mode)
                    .apply();
        } catch (Exception ignored) {}
        updateCaptureScaleUi();
    }

    private void updateCaptureScaleUi() {
        if (btnCaptureScale == null) return;
        // Only FULL is renamed for display; the other modes show their ratio string such as
        // "9:16".
        String label = FRAME_FULL.equals(captureFrameMode) ? "FULL" : captureFrameMode;
        btnCaptureScale.setText(label);
    }

    private void showCaptureScaleDialog() {
        // Route the user-facing labels through the app language layer.
        final String[] items = {
                MarketplaceI18n.t(this, "Full / Original"),
                MarketplaceI18n.t(this, "1:1 Square"),
                MarketplaceI18n.t(this, "4:3 Standard"),
                MarketplaceI18n.t(this, "9:16 Vertical Story/Reels"),
                MarketplaceI18n.t(this, "16:9 Wide")
        };
        final String[] values = {FRAME_FULL, FRAME_1_1, FRAME_4_3, FRAME_9_16, FRAME_16_9};

        // Preselects the current frame in the dialog, defaulting to the first entry if the mode is
        // not found.
        int checkedIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(captureFrameMode)) {
                checkedIndex = i;
                break;
            }
        }

        new MarketplaceI18n.ModalBuilder(this)
                .setTitle(MarketplaceI18n.t(this, "Capture Size / SNS Format"))
                .setSingleChoiceItems(items, checkedIndex, (dialog, which) -> {
                    // The choice is saved before rebinding so bindCamera reads the new frame when
                    // choosing the sensor aspect ratio.
                    saveCaptureFrameMode(values[which]);
                    dialog.dismiss();
                    if (FRAME_16_9.equals(values[which])) {
                        toastShort(MarketplaceI18n.t(this, "16:9 is best with the phone held sideways."));
                    } else if (FRAME_9_16.equals(values[which])) {
                        toastShort(MarketplaceI18n.t(this, "9:16 is best for Stories/Reels."));
                    } else {
                        toastShort(MarketplaceI18n.t(this, "Capture size: ") + items[which]);
                    }
                    // Rebinding is needed because the sensor aspect ratio is fixed when the
                    // capture use case is built.
                    bindCamera();
                })
                .setNegativeButton(MarketplaceI18n.t(this, "Cancel"), null)
                .show();
    }

    /**
     * Any mode other than the two 16:9-family frames, including FULL and unknown strings, maps to
     * 4:3.
     */
    private int preferredCameraXAspectRatioForFrame(String mode) {
        if (FRAME_16_9.equals(mode) || FRAME_9_16.equals(mode)) {
            return AspectRatio.RATIO_16_9;
        }
        return AspectRatio.RATIO_4_3;
    }

    /**
     * Center-crops the saved photo to the selected frame after EXIF orientation correction,
     * before it is hashed. FULL leaves the file untouched.
     */
    private void applySelectedCaptureFrameToFile(File file) {
        // Failures are only logged, leaving the photo as saved by the camera, so a crop error
        // never blocks storing the capture.
        try {
            if (file == null || !file.exists()) return;
            String mode = captureFrameMode;
            if (mode == null || FRAME_FULL.equals(mode)) return;

            // Decoding with orientation correction first means the crop is taken from the upright
            // image.
            Bitmap src = ExifBitmapUtil.decodeCorrectOrientation(file);
            if (src == null) return;

            Bitmap out = centerCropToFrame(src, mode);
            // Getting the same bitmap back means it already has the target aspect, so the file is
            // left as captured and only the decoded copy is recycled.
            if (out == null || out == src) {
                if (src != null && !src.isRecycled()) src.recycle();
                return;
            }

            // Overwrites the captured file in place; the hash is computed after this step, so it
            // covers the cropped image rather than the camera output.
            try (FileOutputStream fos = new FileOutputStream(file, false);
                 BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                out.compress(Bitmap.CompressFormat.JPEG, 93, bos);
                bos.flush();
            }
            if (!out.isRecycled()) out.recycle();
            if (src != null && !src.isRecycled()) src.recycle();
            Log.i(TAG, "capture frame applied mode=" + mode + " file=" + file.getName());
        } catch (Exception e) {
            Log.w(TAG, "applySelectedCaptureFrameToFile failed", e);
        }
    }

    /**
     * Returns the source itself when no crop is needed or the size or mode gives no target, which
     * callers use to skip rewriting.
     */
    private Bitmap centerCropToFrame(Bitmap src, String mode) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) return src;

        // FULL and unknown modes give 0, which returns the source untouched.
        double target = targetAspectForMode(mode, w, h);
        if (target <= 0.0) return src;

        double current = (double) w / h;
        int cropW = w;
        int cropH = h;

        // A 4000x3000 image under 1:1 is too wide, so the width becomes 3000; a 3000x4000 image
        // under 16:9 is too tall, so the height becomes round(3000/1.7778) = 1688.
        if (current > target) {
            cropW = (int) Math.round(h * target);
        } else if (current < target) {
            cropH = (int) Math.round(w / target);
        }

        // Clamping keeps the rectangle inside the image and at least 1 pixel on each side despite
        // rounding.
        cropW = Math.max(1, Math.min(cropW, w));
        cropH = Math.max(1, Math.min(cropH, h));

        // Centres the crop: the 4000x3000 example under 1:1 starts at x = 500 and y = 0.
        int x = Math.max(0, (w - cropW) / 2);
        int y = Math.max(0, (h - cropH) / 2);

        // A crop that covers the whole image returns the source, so no copy is made.
        if (x == 0 && y == 0 && cropW == w && cropH == h) return src;
        return Bitmap.createBitmap(src, x, y, cropW, cropH);
    }

    /**
     * Only 4:3 depends on the image: landscape images get 4/3 and portrait ones 3/4, while 1:1,
     * 9:16 and 16:9 are fixed.
     */
    private double targetAspectForMode(String mode, int imageW, int imageH) {
        if (FRAME_1_1.equals(mode)) return 1.0;
        if (FRAME_9_16.equals(mode)) return 9.0 / 16.0;
        if (FRAME_16_9.equals(mode)) return 16.0 / 9.0;
        if (FRAME_4_3.equals(mode)) {
            // Preserve the current physical orientation: 4:3 landscape, 3:4 portrait.
            return imageW >= imageH ? 4.0 / 3.0 : 3.0 / 4.0;
        }
        // 0 tells callers that no crop target exists.
        return 0.0;
    }

    // ---------------- CVOA provenance/meta collectors ----------------

    private String currentCameraLensFacingForMeta() {
        return useFrontCamera ? "FRONT" : "BACK";
    }

    /**
     * Prefers the Camera2 id of the bound camera, then the chosen back lens id; null means neither
     * is known, as for the front camera before binding.
     */
    private String currentCameraIdForMeta() {
        try {
            if (camera != null) {
                String id = Camera2CameraInfo.from(camera.getCameraInfo()).getCameraId();
                if (id != null && !id.trim().isEmpty()) return id.trim();
            }
        } catch (Exception ignored) {}

        if (!useFrontCamera && desiredCameraId != null && !desiredCameraId.trim().isEmpty()) {
            return desiredCameraId.trim();
        }
        return null;
    }

    /**
     * Labels come from the rank in the sorted back-lens list, and -1 (no known back lens) becomes
     * plain "back".
     */
    private String currentCameraLensLabelForMeta() {
        if (useFrontCamera) return "front";
        if (selectedBackLensIndex == 0) return "wide";
        if (selectedBackLensIndex == 1) return "standard";
        if (selectedBackLensIndex >= 2) return "back_lens_" + selectedBackLensIndex;
        return "back";
    }

    /**
     * Joins facing and uppercased label, giving values such as "BACK_WIDE", "BACK_BACK_LENS_2" or
     * "FRONT_FRONT".
     */
    private String currentCameraLensForMeta() {
        String facing = currentCameraLensFacingForMeta();
        String label = currentCameraLensLabelForMeta();
        if (label == null || label.trim().isEmpty()) return facing;
        return facing + "_" + label.toUpperCase(Locale.US);
    }

    /**
     * Falls back to the label without a version when the package version name is missing or
     * unreadable.
     */
    private String softwareLabelForMeta() {
        String version = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pi != null && pi.versionName != null) version = pi.versionName;
        } catch (Exception ignored) {}
        if (version == null || version.trim().isEmpty()) return "SHOTIQ-MobilCam / CameraX";
        return "SHOTIQ-MobilCam " + version.trim() + " / CameraX";
    }

    /**
     * Boxed fields stay null when a value could not be read, and null is stored as-is in the
     * capture records.
     */
    private static class ImageFileMeta {
        Long bytes;
        Integer width;
        Integer height;
        Double aspectRatio;
        String mimeType;
    }

    /**
     * Reads only the image bounds, not the pixels, so probing a large photo stays cheap; a missing
     * file yields an all-null result.
     */
    private ImageFileMeta probeImageFileMeta(File file) {
        ImageFileMeta meta = new ImageFileMeta();
        if (file == null || !file.exists()) return meta;
        try {
            meta.bytes = file.length();
            meta.mimeType = MimeUtil.guessMime(file.getName());

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                meta.width = opts.outWidth;
                meta.height = opts.outHeight;
                // The aspect is rounded to six decimals: 4000x3000 gives 1.333333 and 3000x4000
                // gives 0.75.
                meta.aspectRatio = Math.round(((double) opts.outWidth / opts.outHeight) * 1000000d) / 1000000d;
            }
        } catch (Exception e) {
            Log.w(TAG, "probeImageFileMeta failed", e);
        }
        return meta;
    }

    // ---------------- Shutter feedback (sound + flash overlay + vibrate) ----------------

    private void playShutterFeedback() {
        try {
            // A silent shutter is accepted: no sound plays unless loading finished successfully.
            if (soundPool != null && shutterSoundLoaded && shutterSoundId != 0) {
                soundPool.play(shutterSoundId, shutterVolume, shutterVolume, 1, 0, 1.0f);
            }
        } catch (Exception ignored) {}

        try {
            if (shutterFlash != null) {
                // Cancelling any running fade first lets rapid taps restart the flash cleanly from
                // transparent.
                shutterFlash.animate().cancel();
                shutterFlash.setAlpha(0f);
                shutterFlash.setVisibility(View.VISIBLE);
                // Fades the white overlay up to 0.85 in 60 ms, then down in 120 ms, ending fully
                // transparent.
                shutterFlash.animate()
                        .alpha(0.85f)
                        .setDuration(60)
                        .withEndAction(() -> shutterFlash.animate()
                                .alpha(0f)
                                .setDuration(120)
                                .withEndAction(() -> shutterFlash.setAlpha(0f))
                                .start())
                        .start();
            }
        } catch (Exception ignored) {}

        try {
            if (vibrator != null && vibrator.hasVibrator()) {
                // A 20 ms one-shot gives a short tick on devices that have a vibrator.
                vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (Exception ignored) {}
    }

    /** Flash mode toggle AUTO -> ON -> OFF */
    private void toggleFlashMode() {
        // Cycles AUTO to ON to OFF and back to AUTO.
        if (flashMode == ImageCapture.FLASH_MODE_AUTO) flashMode = ImageCapture.FLASH_MODE_ON;
        else if (flashMode == ImageCapture.FLASH_MODE_ON) flashMode = ImageCapture.FLASH_MODE_OFF;
        else flashMode = ImageCapture.FLASH_MODE_AUTO;

        // Without a bound capture use case the new mode is kept and applied on the next bind.
        if (imageCapture != null) imageCapture.setFlashMode(flashMode);
        updateFlashUi();
    }

    private void updateFlashUi() {
        if (btnFlash == null) return;

        boolean isAuto = (flashMode == ImageCapture.FLASH_MODE_AUTO);
        boolean isOn = (flashMode == ImageCapture.FLASH_MODE_ON);

        // The button text is the bolt on one line and the mode on the next, with A meaning
        // automatic flash.
        String mode = isAuto ? "A" : (isOn ? "ON" : "OFF");

        // ⚡ を大きく、下段に小さく
        String text = "⚡\n" + mode;

        SpannableString ss = new SpannableString(text);

        // 2行目だけ少し小さく
        int start = text.indexOf('\n') + 1;
        // Only the mode line, from just after the newline to the end, is drawn at 75 percent size.
        ss.setSpan(
                new RelativeSizeSpan(0.75f),
                start,
                text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        btnFlash.setText(ss);
        btnFlash.setAllCaps(false);
        btnFlash.setLineSpacing(0, 0.9f);

        // 黄色は ON 時のみ
        int bgColor;
        // Yellow background with black text marks ON, while AUTO and OFF get different dark greys
        // with white text.
        if (isOn) bgColor = 0xFFFFD54F;   // 黄
        else if (isAuto) bgColor = 0xFF1F2937; // A
        else bgColor = 0xFF424242;        // OFF

        btnFlash.setBackgroundTintList(ColorStateList.valueOf(bgColor));
        btnFlash.setTextColor(isOn ? 0xFF000000 : 0xFFFFFFFF);
    }

    private void applyLinearZoom(float linear) {
        try {
            if (camera == null) return;
            CameraControl cc = camera.getCameraControl();
            if (cc == null) return;
            // Clamps the value to 0..1 before handing it to CameraX linear zoom.
            cc.setLinearZoom(Math.max(0f, Math.min(1f, linear)));
        } catch (Exception ignored) {}
    }

    private void syncZoomUiFromCamera() {
        try {
            // Skipped during a bar drag so the camera state does not move the thumb under the
            // finger.
            if (isZoomSeeking) return;
            if (zoomSeek == null || camera == null) return;

            CameraInfo info = camera.getCameraInfo();
            ZoomState zs = (info != null) ? info.getZoomState().getValue() : null;
            if (zs == null) return;

            float linear = zs.getLinearZoom();
            // Converts linear zoom back to bar progress: 0.4 on a 1000-step bar sets progress 400.
            int p = Math.round(zoomSeek.getMax() * linear);
            zoomSeek.setProgress(p);
        } catch (Exception ignored) {}
    }

    /** tap-to-focus: x,y on preview; width/height of preview */
    private void tapToFocus(float x, float y, int viewW, int viewH) {
        // Tap focus uses the preview's own metering factory so view coordinates map through the
        // preview's scaling onto the sensor.
        try {
            if (camera == null) return;
            if (viewW <= 0 || viewH <= 0) return;

            // The preview's own factory maps view coordinates through its scaling and the sensor's rotation.
            MeteringPointFactory f = previewView.getMeteringPointFactory();
            MeteringPoint p = f.createPoint(x, y);

            if (isAeAfLocked) {
                // While locked, a tap moves the lock to the tapped point instead of starting a
                // temporary focus.
                lockAeAfAtPoint(x, y);
                return;
            }

            // Focus and exposure are metered at the tap and released automatically after 3
            // seconds.
            FocusMeteringAction act = new FocusMeteringAction.Builder(
                    p,
                    FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE
            )
                    // 3s auto-unlock
                    .setAutoCancelDuration(3, java.util.concurrent.TimeUnit.SECONDS)
                    .build();

            camera.getCameraControl().startFocusAndMetering(act);
        } catch (Exception e) {
            Log.w(TAG, "tapToFocus failed", e);
        }
    }

    // ---------------- UI thumbnails ----------------

    private String pushPendingThumbFromPreview() {
        // Any failure returns null instead of throwing, which only means the placeholder thumbnail
        // is skipped.
        try {
            if (previewView == null || thumbAdapter == null) return null;

            Bitmap b = previewView.getBitmap();
            if (b == null) return null;

            // Crops the preview frame to a 240x240 centre thumbnail, small enough to build on the
            // main thread at shutter time.
            Bitmap t = ThumbnailUtils.extractThumbnail(b, 240, 240);
            if (t == null) return null;

            // 仮サムネ（loading）として追加し idを返す
            String pendingId = thumbAdapter.addPending(t);

            if (thumbRecycler != null) thumbRecycler.scrollToPosition(0);

            return pendingId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Newest-first copy of the files shown in the strip, kept alongside the adapter and replaced
     * wholesale on each draft refresh.
     */
    private final ArrayList<File> uiThumbFiles = new ArrayList<>();

    // ---------------- Capture ----------------

    private void takePhotoFlow(String pendingThumbId) {
        // A second request while busy only removes its own placeholder, leaving the capture in
        // progress untouched.
        if (busy) {
            if (pendingThumbId != null && thumbAdapter != null) {
                thumbAdapter.removeById(pendingThumbId);
            }
            return;
        }
        // With no bound capture use case the placeholder is dropped and the counter is reloaded
        // from the draft.
        if (imageCapture == null) {
            if (pendingThumbId != null && thumbAdapter != null) {
                thumbAdapter.removeById(pendingThumbId);
            }
            updateCounterFromDraftAsync();
            return;
        }

        // busy is set before the capture is posted, so a second tap in between is rejected by the
        // shutter listener.
        busy = true;
        if (btnShutter != null) btnShutter.setEnabled(false);

        // The capture id identifies the capture event and the nonce makes it unique; both travel
        // into the session, the draft and the vault record.
        final String captureId = DEFAULT_CAPTURE_ID_PREFIX + java.util.UUID.randomUUID();
        final String captureNonce = java.util.UUID.randomUUID().toString();

        // Posting runs the capture on the main thread even if this method was called from
        // elsewhere.
        runOnUiThread(() -> takePictureToFile(captureId, captureNonce, pendingThumbId));
    }

    private void takePictureToFile(String captureId, String captureNonce, String pendingThumbId) {
        if (imageCapture == null) {
            toastLong("Camera not ready");

            if (pendingThumbId != null && thumbAdapter != null) {
                thumbAdapter.removeById(pendingThumbId);
            }

            completeCaptureStoreOnUiThread(false);
            return;
        }

        // The content id names the file and the stored item, separate from the capture id
        // generated by takePhotoFlow.
        final String contentId = "img-" + java.util.UUID.randomUUID();
        final File outFile = CameraCaptureHelper.createOutputFile(this, contentId);

        // Make sure the output directory exists before capturing.
        try {
            // Creates missing parent directories; a failure lands in the catch below, which
            // removes the placeholder and frees the shutter.
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) {
                boolean created = parent.mkdirs();
                if (!created && !parent.exists()) {
                    throw new IllegalStateException("failed to create output dir: " + parent);
                }
            }

            ImageCapture.OutputFileOptions opts =
                    new ImageCapture.OutputFileOptions.Builder(outFile).build();

            // Apply the latest device rotation before capturing.
            imageCapture.setTargetRotation(photoTargetRotation);

            // Callbacks run on the main executor, so the thumbnail and counter updates below
            // already happen on the UI thread.
            imageCapture.takePicture(opts, mainExecutor, new ImageCapture.OnImageSavedCallback() {
                @Override public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {

                    runOnUiThread(() -> {
                        try {
                            if (thumbAdapter != null) {
                                boolean replaced = false;
                                if (pendingThumbId != null) {
                                    // Swaps the placeholder for the saved file; if the placeholder
                                    // is gone or was never added, the file is inserted at the top
                                    // instead.
                                    replaced = thumbAdapter.replacePendingWithFile(pendingThumbId, outFile);
                                }
                                if (!replaced) {
                                    thumbAdapter.insertFileAtTop(outFile);
                                }
                                uiThumbFiles.add(0, outFile);
                                if (thumbRecycler != null) thumbRecycler.scrollToPosition(0);
                            }
                            // The counter is bumped from its shown text at once;
                            // completeCaptureStoreOnUiThread later replaces it with the draft's
                            // real count.
                            if (counterText != null) {
                                int cur = 0;
                                try { cur = Integer.parseInt(counterText.getText().toString()); } catch (Exception ignored2) {}
                                counterText.setText(String.valueOf(cur + 1));
                            }
                        } catch (Exception ignored) {}
                    });

                    // Storage moves to the post-processing thread; busy stays set until it
                    // finishes or fails.
                    postExecutor.execute(() -> postProcessAndStore(outFile, contentId, captureId, captureNonce));
                }

                // A failed capture removes its placeholder and frees the shutter without
                // refreshing the counter, since nothing was stored.
                @Override public void onError(@NonNull ImageCaptureException exception) {
                    Log.e(TAG, "takePicture error", exception);
                    runOnUiThread(() -> {
                        toastLong("Capture failed: " + exception.getMessage());
                        if (pendingThumbId != null && thumbAdapter != null) {
                            thumbAdapter.removeById(pendingThumbId);
                        }
                        completeCaptureStoreOnUiThread(false);
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "takePictureToFile failed", e);
            toastLong("Capture init failed: " + e.getMessage());

            if (pendingThumbId != null && thumbAdapter != null) {
                thumbAdapter.removeById(pendingThumbId);
            }

            completeCaptureStoreOnUiThread(false);
        }
    }

    // Exit is deferred while a capture is still being stored.
    private void exitCameraAndRequestUploadIfNeeded(String reason) {
        // While busy, only the latest reason is kept and the exit runs once storage completes, so
        // the photo being stored is not lost by closing the screen.
        if (busy) {
            pendingExitRequested = true;
            pendingExitReason = reason == null ? "camera_back_pressed" : reason;
            Log.i(TAG, "Camera exit deferred until DraftStore save completes. reason=" + pendingExitReason);
            toastShort("Saving capture...");
            return;
        }
        performExitCameraAndRequestUploadIfNeeded(reason);
    }

    /**
     * Stops any active recording first so its WAV is finalized and stored before the screen
     * closes.
     */
    private void performExitCameraAndRequestUploadIfNeeded(String reason) {
        try {
            if (isAudioRecording) stopAudioCommentRecording();
        } catch (Exception e) {
            Log.w(TAG, "stopAudioCommentRecording before exit failed", e);
        }

        markCameraExitConfirmed(reason);

        // Uploads are not requested from here; the returned flag only decides whether a
        // disabled-upload line is logged.
        boolean requested = markUploadRequestedIfDraftHasItems(reason);
        if (requested) {
            Log.i(TAG, "MOBILCAM_UPLOAD_DISABLED_LOCAL_VAULT_ONLY reason=" + reason);
        }

        // The legacy flow opens the return target with status cancel; every other flow just
        // finishes.
        if (isLegacyReturnFlowEnabled()) {
            launchReturnToLegacyTargetIfPossible("cancel");
        } else {
            finish();
        }
    }

    /**
     * Runs at the end of every capture path, successful or not, so busy is cleared and any
     * deferred exit happens exactly once.
     */
    private void completeCaptureStoreOnUiThread(boolean refreshDraftUi) {
        busy = false;
        // The shutter comes back only with a bound camera and no active recording, since recording
        // keeps the camera unbound.
        if (btnShutter != null && imageCapture != null && !isAudioRecording) {
            btnShutter.setEnabled(true);
        }

        if (refreshDraftUi) {
            updateCounterFromDraftAsync();
        }

        if (pendingExitRequested) {
            String reason = (pendingExitReason == null)
                    ? "camera_back_pressed"
                    : pendingExitReason;
            pendingExitRequested = false;
            pendingExitReason = null;

            // The exit is posted rather than run inline, letting the current UI update finish
            // first.
            runOnUiThread(() -> performExitCameraAndRequestUploadIfNeeded(reason));
        }
    }

    /**
     * Logs the Draft item count. Uploads are disabled (local vault only), so this always returns false.
     */
    private boolean markUploadRequestedIfDraftHasItems(String reason) {
        // Only logs the draft size; a load failure is logged and the result is false either way.
        try {
            DraftStore.DraftState st = DraftStore.load(this);
            int draftItems = (st != null && st.items != null) ? st.items.size() : 0;

            if (draftItems > 0) {
                Log.i(TAG, "MOBILCAM_LOCAL_ONLY_UPLOAD_SKIPPED reason=" + reason + " draft_items=" + draftItems);
            } else {
                Log.i(TAG, "MOBILCAM_LOCAL_ONLY_UPLOAD_SKIPPED reason=" + reason + " draft_items=0");
            }
        } catch (Exception e) {
            Log.w(TAG, "markUploadRequestedIfDraftHasItems failed", e);
        }
        return false;
    }

    private void markUploadRequested(String reason) {
        try {
            SharedPreferences sp = getSharedPreferences(PREF_AIREC_UPLOAD, MODE_PRIVATE);
            sp.edit()
                .putBoolean(KEY_UPLOAD_REQUESTED, true)
                .putString(KEY_UPLOAD_REASON, reason == null ? "capture_exit" : reason)
                .putLong(KEY_UPLOAD_REQUESTED_AT, System.currentTimeMillis())
                .apply();
            Log.i(TAG, "AIREC_UPLOAD_REQUESTED reason=" + reason);
        } catch (Exception e) {
            Log.w(TAG, "markUploadRequested failed", e);
        }
    }

    // Crops, hashes and stores the capture in the session, DraftStore and the local vault.
    private void postProcessAndStore(File fileOnDisk, String contentId, String captureId, String captureNonce) {
        // Order matters: crop first, then hash, so the stored hash, size and dimensions all
        // describe the final file.
        try {
            applySelectedCaptureFrameToFile(fileOnDisk);

            String hashOriginal = HashUtil.sha256HexOfFile(fileOnDisk);

            // Mission sessions use the gate's timestamp from the shutter tap; others use the
            // current UTC time at processing.
            final String capturedAtIso = MarketplaceMissionCaptureStore.isSession(sessionId)
                ? java.time.Instant.ofEpochMilli(marketplaceCapturedAtMs).toString()
                : isoNowUtc();

            ImageFileMeta imageMeta = probeImageFileMeta(fileOnDisk);
            final String frameModeAtCapture = captureFrameMode;
            // Any non-FULL mode counts as applied, even when the photo already had the target
            // aspect and was left uncropped.
            final boolean frameApplied = frameModeAtCapture != null && !FRAME_FULL.equals(frameModeAtCapture);
            Double frameTargetAspect = null;
            // The target aspect is derived from the final dimensions, so a 4:3 frame on a portrait
            // photo is stored as 0.75.
            if (imageMeta != null && imageMeta.width != null && imageMeta.height != null) {
                double t = targetAspectForMode(frameModeAtCapture, imageMeta.width, imageMeta.height);
                if (t > 0.0) frameTargetAspect = Math.round(t * 1000000d) / 1000000d;
            }

            // Build CapturedItem (in-memory session)
            this.latestCapturedItem = new CapturedItem(
                    contentId,
                    fileOnDisk,
                    "image",
                    capturedAtIso,
                    missionId, sessionId,
                    captureId, captureNonce,
                    reporterId, externalTmt,
                    reviqMode, returnUrl,
                    null, null,
                    hashOriginal, null, null,
                    lastLocation == null ? null : lastLocation.getLatitude(),
                    lastLocation == null ? null : lastLocation.getLongitude(),
                    lastLocation == null ? null : lastLocation.getAccuracy(),
                    imageMeta == null ? null : imageMeta.bytes,
                    imageMeta == null ? null : imageMeta.width,
                    imageMeta == null ? null : imageMeta.height,
                    imageMeta == null ? null : imageMeta.aspectRatio,
                    imageMeta == null ? null : imageMeta.mimeType,
                    frameModeAtCapture,
                    frameApplied,
                    frameTargetAspect);

            // Recreates the session if none exists yet, for example when a capture finishes before
            // the first draft sync.
            if (captureSession == null) {
                captureSession = new CaptureSession(missionId, sessionId, sessionNonce, atidSeed, reporterId, externalTmt, reviqMode, returnUrl);
                configureReturnUi();
            }

            captureSession.add(this.latestCapturedItem);
            Log.i(TAG, "CapturedItem built hashOriginal=" + hashOriginal + " sessionItems=" + captureSession.size());

            // 即時永続化: DraftStore.items
            DraftStore.DraftState st = DraftStore.load(this);
            // A missing draft starts a new one, so the first capture of a session also creates the
            // draft.
            if (st == null) st = new DraftStore.DraftState();

            // ensure session fields are stored even if caller didn't pass them on this restart
            st.missionId = missionId;
            st.sessionId = sessionId;
            st.sessionNonce = sessionNonce;
            st.atidSeed = atidSeed;

            // The draft item carries more than the session item: location time and provider plus
            // camera and software metadata for provenance.
            st.items.add(new DraftStore.CapturedItem(
                    contentId,
                    fileOnDisk, hashOriginal,
                    capturedAtIso,
                    captureId,
                    captureNonce,
                    null,
                    lastLocation == null ? null : lastLocation.getLatitude(),
                    lastLocation == null ? null : lastLocation.getLongitude(),
                    lastLocation == null ? null : lastLocation.getAccuracy(),
                    lastLocation == null ? null : lastLocation.getTime(),
                    lastLocation == null ? null : lastLocation.getProvider(),
                    imageMeta == null ? null : imageMeta.bytes,
                    imageMeta == null ? null : imageMeta.width,
                    imageMeta == null ? null : imageMeta.height,
                    imageMeta == null ? null : imageMeta.aspectRatio,
                    imageMeta == null ? null : imageMeta.mimeType,
                    frameModeAtCapture,
                    frameApplied,
                    frameTargetAspect,
                    "mobile_camerax",
                    android.os.Build.MODEL,
                    currentCameraLensForMeta(),
                    currentCameraLensFacingForMeta(),
                    currentCameraLensLabelForMeta(),
                    currentCameraIdForMeta(),
                    softwareLabelForMeta()
            ));
            // The draft is saved before sealing, so a sealing failure still leaves the photo in
            // the draft.
            DraftStore.save(this, st);

            // Seal the capture into the local vault.
            MobilCamSealBuilder.EvidenceMetaInput sealInput = new MobilCamSealBuilder.EvidenceMetaInput();
            // The vault record gets its own copy of the capture metadata, including why location
            // is missing when it is.
            sealInput.sourceFile = fileOnDisk;
            sealInput.originalFileName = "original.jpg";
            sealInput.contentId = contentId;
            sealInput.assetType = "image";
            sealInput.capturedAt = capturedAtIso;
            sealInput.missionId = missionId;
            sealInput.sessionId = sessionId;
            sealInput.captureId = captureId;
            sealInput.captureNonce = captureNonce;
            sealInput.vehicleId = MobilCamDeviceConfig.vehicleId(this);
            sealInput.deviceId = MobilCamDeviceConfig.deviceId(this);
            sealInput.lat = lastLocation == null ? null : lastLocation.getLatitude();
            sealInput.lng = lastLocation == null ? null : lastLocation.getLongitude();
            sealInput.accuracyM = lastLocation == null ? null : lastLocation.getAccuracy();
            sealInput.locationTimeMs = lastLocation == null ? null : lastLocation.getTime();
            sealInput.locationProvider = lastLocation == null ? null : lastLocation.getProvider();
            // Record the capture-time location status and, when missing, the reason.
            sealInput.locationStatus = lastLocation == null ? "unavailable" : "available";
            sealInput.locationReason = lastLocation == null ? locationUnavailableReasonForMeta() : null;
            sealInput.assetBytes = imageMeta == null ? null : imageMeta.bytes;
            sealInput.width = imageMeta == null ? null : imageMeta.width;
            sealInput.height = imageMeta == null ? null : imageMeta.height;
            sealInput.aspectRatio = imageMeta == null ? null : imageMeta.aspectRatio;
            sealInput.mimeType = imageMeta == null ? null : imageMeta.mimeType;
            sealInput.cameraType = "mobile_camerax";
            sealInput.cameraModel = android.os.Build.MODEL;
            sealInput.lens = currentCameraLensForMeta();
            sealInput.lensFacing = currentCameraLensFacingForMeta();
            sealInput.lensLabel = currentCameraLensLabelForMeta();
            sealInput.cameraId = currentCameraIdForMeta();
            sealInput.software = softwareLabelForMeta();
            sealInput.frameMode = frameModeAtCapture;
            sealInput.frameApplied = frameApplied;
            sealInput.frameTargetAspect = frameTargetAspect;

            // Snapshot taken before sealing so the message and badge reflect the location state
            // used for the record.
            boolean capturedWithoutLocation = (lastLocation == null);
            // A sealing exception jumps to the catch, which reports the failure and reloads the
            // counter from the draft.
            MobilCamVaultStore.SealedEvidence sealed = MobilCamVaultStore.sealEvidence(this, sealInput);
            Log.i(TAG, "MOBILCAM_LOCAL_SEALED evidence_id=" + sealed.evidenceId
                    + " asset_sha256=" + sealed.assetSha256
                    + " vault_record_hash=" + sealed.vaultRecordHash);

            // Rebuilds the in-memory session from the draft just saved, keeping both in step.
            syncSessionFromDraftState(st);
            // The shown total comes from the mission store for mission sessions and from the whole
            // vault otherwise.
            int totalItems = MarketplaceMissionCaptureStore.isSession(sessionId)
                ? MarketplaceMissionCaptureStore.count(this, missionId)
                : MobilCamVaultStore.count(this);

            runOnUiThread(() -> {
                if (capturedWithoutLocation) {
                    toastLong("Sealed without location: " + locationUnavailableReasonForMeta());
                } else {
                    toastShort("Sealed evidence " + totalItems);
                }
                updateLocationStatusUi(capturedWithoutLocation ? "unavailable" : "available");
                // Passing true reloads the counter from the draft, replacing the optimistic bump
                // made when the file was saved.
                completeCaptureStoreOnUiThread(true);
            });

        } catch (Exception e) {
            // Any step can fail after the optimistic bump, so the counter is reloaded from the
            // draft before the shutter is freed.
            Log.e(TAG, "postProcessAndStore failed", e);
            runOnUiThread(() -> {
                toastLong("Post-process failed: " + e.getMessage());
                updateCounterFromDraftAsync();
                completeCaptureStoreOnUiThread(false);
            });
        }
    }

    // ---------------- Draft -> UI counter/restore ----------------

    private void updateCounterFromDraftAsync() {
        // Loads and builds the list on the draft executor, then swaps counter and thumbnails on
        // the UI thread in one step.
        draftExecutor.execute(() -> {
            DraftStore.DraftState st = DraftStore.load(this);

            // counter
            final int draftCount = (st != null && st.items != null) ? st.items.size() : 0;

            // thumbnails: build list of existing files from Draft (newest first)
            final java.util.ArrayList<java.io.File> files = new java.util.ArrayList<>();
            if (st != null && st.items != null) {
                // Draft items are appended on save, so walking backwards yields newest first.
                for (int i = st.items.size() - 1; i >= 0; i--) {
                    DraftStore.CapturedItem ci = st.items.get(i);
                    if (ci == null) continue;
                    if (ci.file != null) files.add(ci.file);
                }
            }

            // Mission sessions show the sealed vault records of this mission instead of the Draft.
            final int n;
            // Mission sessions replace the draft files with this mission's sealed vault originals
            // and take the count from the mission store.
            if (MarketplaceMissionCaptureStore.isSession(sessionId)) {
                files.clear();
                int count = draftCount;
                try {
                    File root = MobilCamVaultStore.getEvidenceRoot(this);
                    // Only finished record directories count: staging folders are skipped, and a
                    // record needs a seal file plus matching mission meta.
                    File[] records = root.listFiles(f -> f.isDirectory() && !f.getName().startsWith("staging_"));
                    if (records != null) for (File record : records) {
                        if (new File(record, "seal.json").isFile()) {
                            JSONObject meta = MarketplaceAnchorConfig.read(
                                    new File(record, "meta.json"));
                            if (missionId.equals(meta.optString("mission_id"))
                                    && meta.has("marketplace_mission")) {
                                files.add(MobilCamVaultStore.getSealedEvidence(
                                        this, record.getName()).originalFile);
                            }
                        }
                    }
                    // On any failure the count falls back to the records collected before it,
                    // which can undercount.
                    count = MarketplaceMissionCaptureStore.count(this, missionId);
                } catch (Exception ignored) {
                    // Fall back to the records found so far.
                    count = files.size();
                }
                n = count;
            } else {
                n = draftCount;
            }

            runOnUiThread(() -> {
                try {
                    if (counterText != null) counterText.setText(String.valueOf(n));

                    uiThumbFiles.clear();
                    uiThumbFiles.addAll(files);

                    // Replace adapter content with the collected files
                    if (thumbAdapter != null) thumbAdapter.setFiles(files);
                    // Scrolls to the newest entry only when the strip is non-empty.
                    if (thumbRecycler != null && files.size() > 0) thumbRecycler.scrollToPosition(0);
                } catch (Exception ignored) {}
            });
        });
    }

    private void syncSessionFromDraftAsync() {
        draftExecutor.execute(() -> {
            DraftStore.DraftState st = DraftStore.load(this);
            // Runs on the draft executor; the session fields are replaced there and only the UI
            // hook is posted to the main thread.
            syncSessionFromDraftState(st);
        });
    }

    /**
     * Checks, in order, an explicit asset type, an audio MIME type, the "aud-" content id prefix
     * and common audio extensions; anything else is an image.
     */
    private String inferDraftAssetType(DraftStore.CapturedItem ci) {
        if (ci == null) return "image";
        try {
            if (ci.assetType != null && !ci.assetType.trim().isEmpty()) {
                return ci.assetType.trim().toLowerCase(Locale.US);
            }
            if (ci.mimeType != null && ci.mimeType.toLowerCase(Locale.US).startsWith("audio/")) {
                return "audio";
            }
            if (ci.contentId != null && ci.contentId.startsWith("aud-")) {
                return "audio";
            }
            if (ci.file != null) {
                String name = ci.file.getName();
                if (name != null) {
                    String n = name.toLowerCase(Locale.US);
                    if (n.endsWith(".wav") || n.endsWith(".m4a") || n.endsWith(".aac")
                            || n.endsWith(".mp3") || n.endsWith(".ogg") || n.endsWith(".opus")) {
                        return "audio";
                    }
                }
            }
        } catch (Exception ignored) {}
        return "image";
    }

    private void syncSessionFromDraftState(DraftStore.DraftState st) {
        // A missing draft resets to an empty session built from this activity's own values.
        if (st == null || st.items == null) {
            captureSession = new CaptureSession(missionId, sessionId, sessionNonce, atidSeed, reporterId, externalTmt, reviqMode, returnUrl);
            latestCapturedItem = null;
            runOnUiThread(this::configureReturnUi);
            return;
        }

        // rebuild in-memory CapturedItem list from Draft
        java.util.ArrayList<CapturedItem> rebuilt = new java.util.ArrayList<>();
        // Values stored in the draft win over the intent's, so a restart without extras still
        // restores the session identity.
        String effectiveMissionId = safeOrFallback(st.missionId, missionId);
        String effectiveSessionId = safeOrFallback(st.sessionId, sessionId);
        String effectiveSessionNonce = safeOrFallback(st.sessionNonce, sessionNonce);
        String effectiveAtidSeed = safeOrFallback(st.atidSeed, atidSeed);
        for (DraftStore.CapturedItem ci : st.items) {
            // Items whose file no longer exists are dropped, so the session shows only what is
            // still on disk.
            if (ci == null || ci.file == null || !ci.file.exists()) continue;
            CapturedItem item = new CapturedItem(
                    ci.contentId,
                    ci.file,
                    (ci.assetType != null && !ci.assetType.trim().isEmpty())
                            ? ci.assetType : inferDraftAssetType(ci),
                    ci.capturedAtIso,
                    effectiveMissionId,
                    effectiveSessionId,
                   ci.captureId,
                   ci.captureNonce,
                   reporterId,
                   externalTmt,
                   reviqMode,
                   returnUrl,
                   ci.atid,
                   null,
                   ci.hashOriginal,
                   null,
                   null,
                   ci.locationLat,
                   ci.locationLng,
                   ci.locationAccuracyM,
                   ci.assetBytes,
                   ci.imageWidth,
                   ci.imageHeight,
                   ci.imageAspectRatio,
                   ci.mimeType,
                   ci.captureFrameMode,
                   ci.captureFrameApplied,
                   ci.captureFrameTargetAspect
           );
           rebuilt.add(item);
       }

        // A new session is built and swapped in only after it is complete, so the field never
        // refers to a half-filled list.
        CaptureSession newSession = new CaptureSession(effectiveMissionId, effectiveSessionId, effectiveSessionNonce, effectiveAtidSeed, reporterId, externalTmt, reviqMode, returnUrl);
        newSession.replaceAll(rebuilt);
        captureSession = newSession;
        // Latest item now comes from the draft, so the return URL uses the newest persisted
        // capture.
        latestCapturedItem = captureSession.getLatestItem();
        runOnUiThread(this::configureReturnUi);
    }

    /**
     * Only null or empty strings fall back; a whitespace-only primary is kept.
     */
    private static String safeOrFallback(String primary,
                                         String fallback) {
        return (primary == null || primary.isEmpty()) ? fallback : primary;
    }

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
     * between the UI and post-processing threads; output has millisecond precision with a trailing
     * Z.
     */
    private static String isoNowUtc() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Toast の代替: メッセージを debugView に一時表示する。
     */
    private void toastShort(String s) { showDebugMessage(s, 1500L); }
    /**
     * Both variants pass 1500 ms, so short and long messages stay up equally long; they are
     * callable from any thread because the display is posted to the UI thread.
     */
    private void toastLong(String s) { showDebugMessage(s, 1500L); }

    private void showDebugMessage(@NonNull String text, long durationMs) {
        runOnUiThread(() -> {
            if (debugView == null) {
                Log.w(TAG, "debugView is null; message=" + text);
                return;
            }

            // Cancelling the pending hide gives each new message its full display time instead of
            // the remainder of the previous one.
            audioWaveUiHandler.removeCallbacks(hideDebugRunnable);
            debugView.setText(text);
            debugView.setVisibility(View.VISIBLE);
            debugView.setAlpha(1f);
            debugView.bringToFront();

            // Durations under 300 ms are raised to 300 so a message is always readable.
            long safeDuration = Math.max(300L, durationMs);
            audioWaveUiHandler.postDelayed(hideDebugRunnable, safeDuration);
        });
    }

    /**
     * Releases the camera before the microphone opens; when no provider is cached it uses one only
     * if its future is already done, so this never blocks.
     */
    private void pauseCameraForAudioOnlyDiag() {
        if (!pauseCameraDuringAudioDiag) return;
        try {
            ProcessCameraProvider provider = cameraProvider;
            if (provider == null) {
                ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
                if (future.isDone()) {
                    provider = future.get();
                    cameraProvider = provider;
                }
            }
            if (provider != null) {
                provider.unbindAll();
                camera = null;
                imageCapture = null;
                cameraPausedForAudioDiag = true;
                runOnUiThread(() -> {
                    if (btnShutter != null) btnShutter.setEnabled(false);
                });
                logAudioDiagInfo("camera paused for audio-only diag");
            } else {
                logAudioDiagWarn("camera pause skipped: provider unavailable", null);
            }
        } catch (Exception e) {
            logAudioDiagWarn("camera pause failed", e);
        }
    }

    private void resumeCameraAfterAudioOnlyDiag() {
        // Only a recording that paused the camera rebinds it; the flag is cleared first so a
        // second call does nothing.
        if (!cameraPausedForAudioDiag) return;
        cameraPausedForAudioDiag = false;
        logAudioDiagInfo("camera resume requested after audio-only diag");
        runOnUiThread(this::bindCamera);
    }

    private AudioInputProfile getNextAudioInputProfile() {
        if (AUDIO_INPUT_PROFILES.length == 0) {
            return new AudioInputProfile(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, "MIC_44100");
        }
        // The modulo guards the read even if the index were out of range; the index advances, so
        // the next recording tries the next profile.
        AudioInputProfile profile = AUDIO_INPUT_PROFILES[nextAudioProfileIndex % AUDIO_INPUT_PROFILES.length];
        nextAudioProfileIndex = (nextAudioProfileIndex + 1) % AUDIO_INPUT_PROFILES.length;
        return profile;
    }

    private void toggleAudioCommentRecording() {
        if (isAudioRecording) {
            stopAudioCommentRecording();
            return;
        }

        // Without microphone permission the request launcher takes over and starts recording after
        // a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }

        startAudioCommentRecording();
    }

    /**
     * Logs the audio routing for one stage: mode, mute, speaker, SCO, music, legacy headset flags,
     * input devices and the communication device; failures are only logged.
     */
    private void logAudioManagerState(@NonNull String stage) {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                logAudioDiagWarn("audioManager unavailable stage=" + stage, null);
                return;
            }

            StringBuilder inputs = new StringBuilder();
            AudioDeviceInfo[] deviceInputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            if (deviceInputs != null) {
                for (AudioDeviceInfo device : deviceInputs) {
                    if (inputs.length() > 0) inputs.append(" | ");
                    inputs.append(audioDeviceTypeName(device.getType()));
                    CharSequence productName = device.getProductName();
                    if (productName != null && productName.length() > 0) {
                        inputs.append("(").append(productName).append(")");
                    }
                    // Device id and address are appended only on platform levels that provide
                    // them, each guarded separately.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        try {
                            inputs.append("#").append(device.getId());
                        } catch (Exception ignored) {}
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            inputs.append(",src=").append(device.getAddress());
                        } catch (Exception ignored) {}
                    }
                }
            }

            String commDevice = "n/a";
            // The communication device is only queryable from API 31; older levels report n/a.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo comm = audioManager.getCommunicationDevice();
                if (comm != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(audioDeviceTypeName(comm.getType()));
                    CharSequence productName = comm.getProductName();
                    if (productName != null && productName.length() > 0) {
                        builder.append("(").append(productName).append(")");
                    }
                    commDevice = builder.toString();
                } else {
                    commDevice = "none";
                }
            }

            boolean micMute = false;
            try {
                micMute = audioManager.isMicrophoneMute();
            } catch (Exception ignored) {}

            boolean speakerOn = false;
            try {
                speakerOn = audioManager.isSpeakerphoneOn();
            } catch (Exception ignored) {}

            boolean scoOn = false;
            try {
                scoOn = audioManager.isBluetoothScoOn();
            } catch (Exception ignored) {}

            boolean musicActive = false;
            try {
                musicActive = audioManager.isMusicActive();
            } catch (Exception ignored) {}

            logAudioDiagInfo(
                    "audio route stage=" + stage
                            + ", mode=" + audioModeName(audioManager.getMode())
                            + ", micMute=" + micMute
                            + ", speakerphoneOn=" + speakerOn
                            + ", bluetoothScoOn=" + scoOn
                            + ", musicActive=" + musicActive
                            + ", wiredHeadsetOnLegacy=" + audioManager.isWiredHeadsetOn()
                            + ", bluetoothA2dpOnLegacy=" + audioManager.isBluetoothA2dpOn()
                            + ", inputs=" + (inputs.length() > 0 ? inputs : "none")
                            + ", commDevice=" + commDevice
            );
        } catch (SecurityException se) {
            logAudioDiagWarn("audio route SecurityException stage=" + stage, se);
        } catch (Exception e) {
            logAudioDiagWarn("audio route dump failed stage=" + stage, e);
        }
    }

    /**
     * Each step is attempted separately so one refused setting does not skip the others, and the
     * resulting state is logged.
     */
    private void normalizeAudioManagerForRecording() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;

            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                logAudioDiagWarn("setMode(MODE_NORMAL) failed", e);
            }

            try {
                audioManager.setMicrophoneMute(false);
            } catch (Exception e) {
                logAudioDiagWarn("setMicrophoneMute(false) failed", e);
            }

            try {
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                logAudioDiagWarn("stopBluetoothSco failed", e);
            }

            logAudioManagerState("after-normalize");
        } catch (Exception e) {
            logAudioDiagWarn("normalizeAudioManagerForRecording failed", e);
        }
    }

    /**
     * Returns at once if already recording, so a second start cannot open a second recorder.
     */
    private void startAudioCommentRecording() {
        if (isAudioRecording) return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            logAudioDiagWarn("start blocked: RECORD_AUDIO permission not granted", null);
            requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }

        try {
            logAudioManagerState("before-start");
            normalizeAudioManagerForRecording();
            // The camera is released before the recorder opens, and the state after the pause is
            // logged for comparison.
            pauseCameraForAudioOnlyDiag();
            logAudioManagerState("after-camera-pause");

            AudioInputProfile profile = getNextAudioInputProfile();
            currentAudioFile = buildAudioOutputFile();
            currentAudioSource = profile.source;
            currentAudioSampleRate = profile.sampleRate;
            currentAudioProfileLabel = profile.label;
            currentAudioPeakAmplitude = 0;
            currentAudioSampleCount = 0;
            currentAudioBytesWritten = 0L;
            // The start time is taken before the recorder opens, so the reported duration includes
            // setup.
            currentAudioStartElapsedMs = SystemClock.elapsedRealtime();
            currentAudioHeadSamples = "";

            int minBufferSize = AudioRecord.getMinBufferSize(
                    currentAudioSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            // A non-positive size is an error code from AudioRecord, typically for an unsupported
            // rate or format, and aborts the start.
            if (minBufferSize <= 0) {
                throw new IllegalStateException("Invalid minBufferSize=" + minBufferSize);
            }
            // The buffer is at least one sample rate's worth of bytes, about half a second of mono
            // 16-bit audio; at 44100 Hz a minimum of 3584 gives max(7168, 44100) = 44100 bytes.
            int bufferSize = Math.max(minBufferSize * 2, currentAudioSampleRate);

            logAudioDiagInfo(
                    "session start source=" + audioSourceName(currentAudioSource)
                            + ", sampleRate=" + currentAudioSampleRate
                            + ", profile=" + currentAudioProfileLabel
                            + ", channelCount=" + AUDIO_CHANNEL_COUNT
                            + ", encoding=PCM_16BIT"
                            + ", minBufferSize=" + minBufferSize
                            + ", bufferSize=" + bufferSize
                            + ", cameraPaused=" + cameraPausedForAudioDiag
                            + ", path=" + currentAudioFile.getAbsolutePath()
            );

            AudioRecord recorder = new AudioRecord(
                    currentAudioSource,
                    currentAudioSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
            );
            // A recorder that failed to initialize is released before throwing, so the catch does
            // not have to track it.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                safeReleaseAudioRecord(recorder);
                throw new IllegalStateException("AudioRecord init failed state=" + recorder.getState());
            }

            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(currentAudioFile));
            // The header starts with a zero data length; the recording thread patches both sizes
            // once recording ends.
            writeWavHeader(outputStream, 0L, currentAudioSampleRate, AUDIO_CHANNEL_COUNT, Short.SIZE);

            recorder.startRecording();
            // If the recorder does not enter the recording state, the stream and recorder are
            // closed here because the catch cannot reach these locals.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                outputStream.close();
                safeReleaseAudioRecord(recorder);
                throw new IllegalStateException("AudioRecord start failed state=" + recorder.getRecordingState());
            }

            // State is published only after both checks pass, so a failed start never appears as
            // recording.
            audioRecorder = recorder;
            isAudioRecording = true;
            syncAudioCommentButtonUi(true);
            audioWaveLastUiUpdateMs = 0L;
            showAudioWaveOverlay("REC • " + currentAudioProfileLabel + " • waiting input");
            // An empty render draws the background and centre line before any input arrives.
            renderAudioWaveOverlay(new short[0], 0, 0);

            // The loop runs on its own thread because read blocks; it stops when isAudioRecording
            // turns false or the recorder leaves the recording state.
            audioRecordThread = new Thread(
                    () -> runAudioRecordLoop(recorder, outputStream, bufferSize),
                    "SHOTIQ-AudioRecord"
            );
            audioRecordThread.start();

            logAudioDiagInfo(
                    "start success source=" + audioSourceName(currentAudioSource)
                            + ", sampleRate=" + currentAudioSampleRate
                            + ", profile=" + currentAudioProfileLabel
                            + ", path=" + currentAudioFile.getAbsolutePath()
            );
            logAudioManagerState("after-start");
            toastShort("Audio rec: " + currentAudioProfileLabel);
        } catch (Exception e) {
            // The catch undoes everything a partial start may have done: recorder, partial file,
            // button look, overlay and camera pause.
            logAudioDiagError("startAudioCommentRecording failed", e);
            // releaseAudioRecorder clears currentAudioFile, so the partial file is kept aside first.
            File failedAudioFile = currentAudioFile;
            releaseAudioRecorder();
            if (failedAudioFile != null && failedAudioFile.exists()) {
                failedAudioFile.delete();
            }
            currentAudioFile = null;
            isAudioRecording = false;
            syncAudioCommentButtonUi(false);
            hideAudioWaveOverlay();
            resumeCameraAfterAudioOnlyDiag();
            toastLong("Audio record start failed: " + e.getMessage());
        }
    }

    /**
     * Recording parameters are copied first because the reset below clears them before they are
     * used for the summary and log.
     */
    private void stopAudioCommentRecording() {
        File recorded = currentAudioFile;
        int recordedSource = currentAudioSource;
        int recordedSampleRate = currentAudioSampleRate;
        String recordedProfile = currentAudioProfileLabel;

        // Clearing the flag first ends the loop after its current read.
        isAudioRecording = false;

        AudioRecord recorder = audioRecorder;
        audioRecorder = null;
        if (recorder != null) {
            try {
                // Stopping the recorder makes a blocked read return, and it is released even if
                // stop throws.
                recorder.stop();
            } catch (Exception e) {
                logAudioDiagWarn("AudioRecord stop failed source=" + audioSourceName(recordedSource), e);
            } finally {
                safeReleaseAudioRecord(recorder);
            }
        }

        Thread worker = audioRecordThread;
        audioRecordThread = null;
        if (worker != null) {
            try {
                // Waiting up to 1500 ms lets the loop flush, close and patch the header before the
                // byte count and file are read.
                worker.join(1500L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logAudioDiagWarn("AudioRecord join interrupted", e);
            }
        }

        int peak = currentAudioPeakAmplitude;
        int sampleCount = currentAudioSampleCount;
        long pcmBytes = currentAudioBytesWritten;
        // Duration is wall time since the start, so it includes setup and can differ from the
        // audio length.
        long durationMs = Math.max(0L, SystemClock.elapsedRealtime() - currentAudioStartElapsedMs);
        String headSamples = currentAudioHeadSamples;

        // Cleared only after the join, because the loop's final header update reads the current
        // file.
        currentAudioFile = null;
        currentAudioSource = 0;
        currentAudioSampleRate = AUDIO_SAMPLE_RATE;
        currentAudioProfileLabel = "";
        currentAudioPeakAmplitude = 0;
        currentAudioSampleCount = 0;
        currentAudioBytesWritten = 0L;
        currentAudioStartElapsedMs = 0L;
        currentAudioHeadSamples = "";

        syncAudioCommentButtonUi(false);
        hideAudioWaveOverlay();
        resumeCameraAfterAudioOnlyDiag();
        logAudioManagerState("after-stop");

        // Keep the recording only when PCM data was actually written.
        if (recorded != null && recorded.exists() && pcmBytes > 0L) {
            String verdict = amplitudeVerdict(peak);
            long fileBytes = recorded.length();
            showAudioDiagSummary("RAW", recordedProfile, peak, sampleCount, pcmBytes, fileBytes, durationMs, verdict);
            logAudioDiagInfo(
                    "stop success source=" + audioSourceName(recordedSource)
                            + ", sampleRate=" + recordedSampleRate
                            + ", profile=" + recordedProfile
                            + ", peak=" + peak
                            + ", samples=" + sampleCount
                            + ", pcmBytes=" + pcmBytes
                            + ", fileBytes=" + fileBytes
                            + ", durationMs=" + durationMs
                            + ", verdict=" + verdict
                            + ", headSamples=" + headSamples
            );
            logRecordedAudioFile(recorded, recordedSource, recordedSampleRate, recordedProfile, peak, sampleCount, headSamples);
            // Runs on the calling thread and adds the WAV to the session and draft.
            addAudioItemToSession(recorded);
            return;
        }

        // The failure summary reports the size of whatever file existed before it is deleted.
        long failedFileBytes = (recorded != null && recorded.exists()) ? recorded.length() : 0L;
        showAudioDiagSummary("STOP_NG", recordedProfile, peak, sampleCount, pcmBytes, failedFileBytes, durationMs, "empty");
        if (recorded != null && recorded.exists()) recorded.delete();
        toastLong("Audio record failed");
    }

    /**
     * Teardown without keeping the recording: used on start failure and destroy, and it neither
     * deletes the file nor adds it to the session.
     */
    private void releaseAudioRecorder() {
        isAudioRecording = false;
        AudioRecord recorder = audioRecorder;
        audioRecorder = null;
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {} finally { safeReleaseAudioRecord(recorder); }
        }

        Thread worker = audioRecordThread;
        audioRecordThread = null;
        if (worker != null) {
            // A shorter 800 ms wait than stop, since no file is kept here.
            try { worker.join(800L); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        currentAudioFile = null;
        currentAudioSource = 0;
        currentAudioPeakAmplitude = 0;
        currentAudioSampleCount = 0;
        currentAudioBytesWritten = 0L;
        currentAudioStartElapsedMs = 0L;
        syncAudioCommentButtonUi(false);
        hideAudioWaveOverlay();
        resumeCameraAfterAudioOnlyDiag();
    }

    // Reads PCM directly from AudioRecord and writes it as WAV; the header sizes are patched at the end.
    private void runAudioRecordLoop(AudioRecord recorder, BufferedOutputStream outputStream, int bufferSize) {
        // Reads half the buffer size in samples, with a floor of 1024: a 44100-byte buffer reads
        // 22050 samples, half a second at 44100 Hz.
        short[] audioBuffer = new short[Math.max(1024, bufferSize / 2)];
        byte[] pcmBytes = new byte[audioBuffer.length * 2];
        try {
            // Ends when the flag clears or the recorder leaves the recording state, so a stopped
            // recorder also ends the loop.
            while (isAudioRecording && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                int read = recorder.read(audioBuffer, 0, audioBuffer.length);
                if (read > 0) {
                    int bytes = shortsToLittleEndianBytes(audioBuffer, read, pcmBytes);
                    outputStream.write(pcmBytes, 0, bytes);
                    // Bytes are counted only after a successful write, so the count matches what
                    // reached the stream.
                    currentAudioBytesWritten += bytes;
                    updateAudioPcmStats(audioBuffer, read);
                } else if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
                    throw new IllegalStateException("AudioRecord read failed code=" + read);
                }
            }
            outputStream.flush();
        } catch (Exception e) {
            logAudioDiagError("AudioRecord loop failed", e);
        } finally {
            // The finally runs on normal and failed endings alike, so the header matches the bytes
            // written either way.
            try { outputStream.flush(); } catch (Exception ignored) {}
            try { outputStream.close(); } catch (Exception ignored) {}
            try {
                updateWavHeader(currentAudioFile, currentAudioBytesWritten);
            } catch (Exception e) {
                logAudioDiagWarn("WAV header finalize failed", e);
            }
        }
    }

    /**
     * Writes each sample low byte first as WAV expects: 0x1234 becomes 0x34, 0x12 and -2 becomes
     * 0xFE, 0xFF; returns twice the sample count.
     */
    private int shortsToLittleEndianBytes(short[] src, int count, byte[] dst) {
        int out = 0;
        for (int i = 0; i < count; i++) {
            short v = src[i];
            dst[out++] = (byte) (v & 0xff);
            dst[out++] = (byte) ((v >> 8) & 0xff);
        }
        return out;
    }

    private void updateAudioPcmStats(short[] buffer, int count) {
        int localPeak = currentAudioPeakAmplitude;
        int localCount = currentAudioSampleCount;

        // The head sample string is captured once, from the first non-empty read, so it shows
        // where the recording began.
        if (currentAudioHeadSamples.isEmpty()) {
            StringBuilder head = new StringBuilder();
            int headCount = Math.min(count, 12);
            for (int i = 0; i < headCount; i++) {
                if (i > 0) head.append(',');
                head.append(buffer[i]);
            }
            currentAudioHeadSamples = head.toString();
        }

        for (int i = 0; i < count; i++) {
            // The short is widened to int before abs, so -32768 gives 32768 instead of
            // overflowing.
            int amp = Math.abs(buffer[i]);
            if (amp > localPeak) localPeak = amp;
            localCount++;
        }
        currentAudioPeakAmplitude = localPeak;
        currentAudioSampleCount = localCount;

        long now = SystemClock.elapsedRealtime();
        // Redraws and wave logs are throttled by wall time, while the running totals above update
        // on every read.
        if (now - audioWaveLastUiUpdateMs >= AUDIO_WAVE_UI_INTERVAL_MS) {
            audioWaveLastUiUpdateMs = now;
            logSoundWaveInfo(
                    "LOOP profile=" + currentAudioProfileLabel
                            + " source=" + audioSourceName(currentAudioSource)
                            + " sampleRate=" + currentAudioSampleRate
                            + " sampleCount=" + count
                            + " localPeak=" + localPeak
                            + " currentPeak=" + currentAudioPeakAmplitude
                            + " totalSamples=" + currentAudioSampleCount
                            + " pcmBytes=" + currentAudioBytesWritten
                            + " file=" + (currentAudioFile == null ? "null" : currentAudioFile.getName())
            );
            renderAudioWaveOverlay(buffer, count, currentAudioPeakAmplitude);
        }

        // The debug level line is logged on every read, unthrottled, for detailed input traces.
        logAudioDiagDebug(
                "level peak=" + currentAudioPeakAmplitude
                        + ", samples=" + currentAudioSampleCount
                        + ", pcmBytes=" + currentAudioBytesWritten
                        + ", source=" + audioSourceName(currentAudioSource)
                        + ", sampleRate=" + currentAudioSampleRate
                        + ", profile=" + currentAudioProfileLabel
                        + ", headSamples=" + currentAudioHeadSamples
                        + ", file=" + (currentAudioFile == null ? "null" : currentAudioFile.getName())
        );
    }

    /**
     * Posted to the main looper because it is called from recording paths as well as the UI.
     */
    private void showAudioWaveOverlay(@NonNull String status) {
        audioWaveUiHandler.post(() -> {
            if (audioWaveOverlay != null) audioWaveOverlay.setVisibility(View.VISIBLE);
            if (audioWaveStatus != null) audioWaveStatus.setText(status);
        });
    }

    private void hideAudioWaveOverlay() {
        audioWaveUiHandler.post(() -> {
            if (audioWaveOverlay != null) audioWaveOverlay.setVisibility(View.GONE);
            if (audioWaveCanvas != null) audioWaveCanvas.setImageDrawable(null);
            // The status text is reset to its waiting value so the next recording does not show
            // the last peak.
            if (audioWaveStatus != null) audioWaveStatus.setText("REC • waiting input");
        });
    }

    // Draws into a bitmap of at least 720x180 so the waveform renders even before the ImageView is measured.
    private void renderAudioWaveOverlay(short[] buffer, int count, int peakAbs) {
        // The whole render is posted to the UI thread because views can only be touched there.
        audioWaveUiHandler.post(() -> {
            if (audioWaveCanvas == null) {
                logSoundWaveInfo("RENDER_SKIP reason=canvas_null profile=" + currentAudioProfileLabel
                        + " peak=" + peakAbs + " sampleCount=" + count);
                return;
            }

            int viewWidth = audioWaveCanvas.getWidth();
            int viewHeight = audioWaveCanvas.getHeight();
            int overlayVisibility = audioWaveOverlay == null ? -1 : audioWaveOverlay.getVisibility();
            int canvasVisibility = audioWaveCanvas.getVisibility();
            // Sizes are floored at 720x180 so a canvas that has not been measured still produces a
            // visible waveform.
            int safeWidth = Math.max(viewWidth, 720);
            int safeHeight = Math.max(viewHeight, 180);

            logSoundWaveInfo(
                    "RENDER profile=" + currentAudioProfileLabel
                            + " peak=" + peakAbs
                            + " sampleCount=" + count
                            + " overlayVisibility=" + overlayVisibility
                            + " canvasVisibility=" + canvasVisibility
                            + " canvasMeasured=" + viewWidth + "x" + viewHeight
                            + " bitmap=" + safeWidth + "x" + safeHeight
            );

            Bitmap bitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.parseColor("#CC101010"));

            Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setColor(Color.parseColor("#334D4D4D"));
            gridPaint.setStrokeWidth(2f);
            float midY = safeHeight / 2f;
            canvas.drawLine(0f, midY, safeWidth, midY, gridPaint);

            Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wavePaint.setColor(Color.parseColor("#4DFF8A"));
            wavePaint.setStrokeWidth(3f);

            if (count > 0) {
                // One bar per column up to the canvas width: 22050 samples on 720 columns gives
                // 720 bins of about 30.6 samples each.
                int bins = Math.max(1, Math.min(safeWidth, count));
                float samplesPerBin = Math.max(1f, count / (float) bins);
                // Bars scale against 1.15 times the running peak, at least 64, so quiet input
                // still shows and the loudest bin stays below full height.
                float renderPeak = Math.max(64f, Math.min(32767f, peakAbs * 1.15f));
                float usableWidth = safeWidth / (float) bins;

                for (int bin = 0; bin < bins; bin++) {
                    // Bin bounds stay inside the buffer and each bin gets at least one sample,
                    // even when samples are fewer than columns.
                    int start = Math.min(count - 1, (int) (bin * samplesPerBin));
                    int end = Math.min(count, Math.max(start + 1, (int) ((bin + 1) * samplesPerBin)));
                    int localPeak = 0;
                    for (int i = start; i < end; i++) {
                        int amp = Math.abs(buffer[i]);
                        if (amp > localPeak) localPeak = amp;
                    }

                    float normalized = Math.min(1f, localPeak / renderPeak);
                    // A zero bin draws nothing, while any signal draws at least 3 px; the
                    // full-scale half-height is 46 percent of the canvas, about 83 px at 180.
                    float bar = localPeak <= 0 ? 0f : Math.max(3f, safeHeight * 0.46f * normalized);
                    float x = bin * usableWidth;
                    canvas.drawLine(x, midY - bar, x, midY + bar, wavePaint);
                }
            }

            audioWaveCanvas.setImageBitmap(bitmap);
            if (audioWaveStatus != null) {
                audioWaveStatus.setText(
                        "REC • " + currentAudioProfileLabel
                                + " • peak=" + peakAbs
                                + " • " + count + " samples"
                );
            }
        });
    }

    private void safeReleaseAudioRecord(AudioRecord recorder) {
        if (recorder == null) return;
        try { recorder.release(); } catch (Exception ignored) {}
    }

    /**
     * Builds a standard 44-byte PCM WAV header: for 44100 Hz mono 16-bit, byte rate is
     * 44100*1*16/8 = 88200 and block align is 2.
     */
    private void writeWavHeader(BufferedOutputStream outputStream,
                                long pcmDataBytes,
                                int sampleRate,
                                int channelCount,
                                int bitsPerSample) throws IOException {
        int byteRate = sampleRate * channelCount * bitsPerSample / 8;
        int blockAlign = channelCount * bitsPerSample / 8;
        byte[] header = new byte[44];

        header[0] = 'R'; header[1] = 'I'; header[2] = 'F'; header[3] = 'F';
        // The RIFF size is the header remainder (36 bytes) plus the data bytes; one second at
        // 88200 bytes per second gives 88236.
        writeIntLE(header, 4, (int) (36 + pcmDataBytes));
        header[8] = 'W'; header[9] = 'A'; header[10] = 'V'; header[11] = 'E';
        header[12] = 'f'; header[13] = 'm'; header[14] = 't'; header[15] = ' ';
        // The format chunk is 16 bytes long and format code 1 marks uncompressed PCM.
        writeIntLE(header, 16, 16);
        writeShortLE(header, 20, (short) 1);
        writeShortLE(header, 22, (short) channelCount);
        writeIntLE(header, 24, sampleRate);
        writeIntLE(header, 28, byteRate);
        writeShortLE(header, 32, (short) blockAlign);
        writeShortLE(header, 34, (short) bitsPerSample);
        header[36] = 'd'; header[37] = 'a'; header[38] = 't'; header[39] = 'a';
        writeIntLE(header, 40, (int) pcmDataBytes);

        outputStream.write(header);
    }

    /**
     * Rewrites only the two size fields, the RIFF size and the data size, in place once the real
     * byte count is known.
     */
    private void updateWavHeader(File wavFile, long pcmDataBytes) throws IOException {
        if (wavFile == null || !wavFile.exists()) return;
        RandomAccessFile raf = new RandomAccessFile(wavFile, "rw");
        try {
            raf.seek(4);
            raf.write(intToLeBytes((int) (36 + pcmDataBytes)));
            raf.seek(40);
            raf.write(intToLeBytes((int) pcmDataBytes));
        } finally {
            raf.close();
        }
    }

    /**
     * Same byte order as writeIntLE, returning a new array for RandomAccessFile.write.
     */
    private byte[] intToLeBytes(int value) {
        return new byte[] {
                (byte) (value & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 24) & 0xff)
        };
    }

    private void writeIntLE(byte[] dst, int offset, int value) {
        dst[offset] = (byte) (value & 0xff);
        dst[offset + 1] = (byte) ((value >> 8) & 0xff);
        dst[offset + 2] = (byte) ((value >> 16) & 0xff);
        dst[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private void writeShortLE(byte[] dst, int offset, short value) {
        dst[offset] = (byte) (value & 0xff);
        dst[offset + 1] = (byte) ((value >> 8) & 0xff);
    }

    /**
     * Thresholds on the absolute 16-bit peak of up to 32768: 16 or less is near-silent, up to 128
     * very low, up to 1024 low, above that ok.
     */
    private String amplitudeVerdict(int peak) {
        if (peak <= 16) return "near-silent";
        if (peak <= 128) return "very-low";
        if (peak <= 1024) return "low";
        return "ok";
    }

    /**
     * Logs the summary under two tags and shows it briefly on screen.
     */
    private void showAudioDiagSummary(@NonNull String phase,
                                      @NonNull String profile,
                                      int peak,
                                      int sampleCount,
                                      long pcmBytes,
                                      long fileBytes,
                                      long durationMs,
                                      @NonNull String verdict) {
        String msg = phase
                + " " + profile
                + " peak=" + peak
                + " samples=" + sampleCount
                + " pcm=" + formatAudioBytes(pcmBytes)
                + " file=" + formatAudioBytes(fileBytes)
                + " dur=" + durationMs + "ms"
                + " " + verdict;
        Log.i(AUDIO_DIAG_TAG, "[AUDIO_DIAG_UI] " + msg);
        Log.i("SOUND_SUMMARY", msg);
        runOnUiThread(() -> toastShort(msg));
    }

    /**
     * Binary units: 1536 bytes gives "1.5KB" and 3,145,728 gives "3.00MB".
     */
    private String formatAudioBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
        return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024.0));
    }

    private void logAudioDiagDebug(@NonNull String message) {
        Log.d(AUDIO_DIAG_TAG, AUDIO_DIAG_PREFIX + message);
    }

    private void logAudioDiagInfo(@NonNull String message) {
        Log.i(AUDIO_DIAG_TAG, AUDIO_DIAG_PREFIX + message);
    }

    private void logAudioDiagWarn(@NonNull String message, @Nullable Throwable throwable) {
        if (throwable == null) {
            Log.w(AUDIO_DIAG_TAG, AUDIO_DIAG_PREFIX + message);
        } else {
            Log.w(AUDIO_DIAG_TAG, AUDIO_DIAG_PREFIX + message, throwable);
        }
    }

    private void logAudioDiagError(@NonNull String message, @Nullable Throwable throwable) {
        if (throwable == null) {
            Log.e(AUDIO_DIAG_TAG, AUDIO_DIAG_PREFIX + message);
        } else {
            Log.e(AUDIO_DIAG_TAG, AUDIO_DIAG_PREFIX + message, throwable);
        }
    }

    private void logSoundWaveInfo(@NonNull String message) {
        Log.i("SOUND_WAVE", message);
    }

    /**
     * Unknown mode values are reported as their number.
     */
    private String audioModeName(int mode) {
        switch (mode) {
            case AudioManager.MODE_NORMAL: return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE: return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL: return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION: return "MODE_IN_COMMUNICATION";
            default: return "mode-" + mode;
        }
    }

    /**
     * Names input device types for the routing log; types outside this list, and BLE types below
     * API 31, print as their number.
     */
    private String audioDeviceTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB_HEADSET";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB_DEVICE";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "TELEPHONY";
            case AudioDeviceInfo.TYPE_FM_TUNER: return "FM_TUNER";
            case AudioDeviceInfo.TYPE_AUX_LINE: return "AUX_LINE";
            case AudioDeviceInfo.TYPE_IP: return "IP";
            case AudioDeviceInfo.TYPE_BUS: return "BUS";
            case AudioDeviceInfo.TYPE_DOCK: return "DOCK";
            case AudioDeviceInfo.TYPE_FM: return "FM";
            case AudioDeviceInfo.TYPE_HDMI: return "HDMI";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_HEARING_AID: return "HEARING_AID";
            case AudioDeviceInfo.TYPE_LINE_ANALOG: return "LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: return "LINE_DIGITAL";
            case AudioDeviceInfo.TYPE_TV_TUNER: return "TV_TUNER";
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (type == AudioDeviceInfo.TYPE_BLE_HEADSET) return "BLE_HEADSET";
                    if (type == AudioDeviceInfo.TYPE_BLE_SPEAKER) return "BLE_SPEAKER";
                    if (type == AudioDeviceInfo.TYPE_BLE_BROADCAST) return "BLE_BROADCAST";
                }
                return "device-" + type;
        }
    }

    /**
     * Maps the recorder source constant to a readable name for logs; anything else prints as a
     * number.
     */
    private String audioSourceName(int source) {
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT: return "DEFAULT";
            case MediaRecorder.AudioSource.MIC: return "MIC";
            case MediaRecorder.AudioSource.CAMCORDER: return "CAMCORDER";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION: return "VOICE_RECOGNITION";
            case MediaRecorder.AudioSource.VOICE_PERFORMANCE: return "VOICE_PERFORMANCE";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "VOICE_COMMUNICATION";
            case MediaRecorder.AudioSource.UNPROCESSED: return "UNPROCESSED";
            default: return "source-" + source;
        }
    }

    /**
     * Reopens the finished file with MediaMetadataRetriever to confirm the platform can parse it,
     * logging its duration, MIME type and bitrate.
     */
    private void logRecordedAudioFile(File audioFile,
                                      int source,
                                      int sampleRate,
                                      String profile,
                                      int peak,
                                      int sampleCount,
                                      String headSamples) {
        if (audioFile == null || !audioFile.exists()) {
            logAudioDiagWarn(
                    "recorded file missing source=" + audioSourceName(source)
                            + ", sampleRate=" + sampleRate
                            + ", profile=" + profile,
                    null
            );
            return;
        }

        long durationMs = 0L;
        String mime = "unknown";
        String bitrate = "unknown";
        // The retriever is released in finally whether or not parsing succeeded.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audioFile.getAbsolutePath());
            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationString != null) {
                try { durationMs = Long.parseLong(durationString); } catch (NumberFormatException ignored) {}
            }
            String mimeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (mimeString != null && !mimeString.isEmpty()) mime = mimeString;
            String bitrateString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrateString != null && !bitrateString.isEmpty()) bitrate = bitrateString;
        } catch (Exception e) {
            logAudioDiagWarn("MediaMetadataRetriever failed for " + audioFile.getName(), e);
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }

        logAudioDiagInfo(
                "recorded file source=" + audioSourceName(source)
                        + ", sampleRate=" + sampleRate
                        + ", profile=" + profile
                        + ", peak=" + peak
                        + ", samples=" + sampleCount
                        + ", verdict=" + amplitudeVerdict(peak)
                        + ", size=" + audioFile.length()
                        + ", durationMs=" + durationMs
                        + ", mime=" + mime
                        + ", bitrate=" + bitrate
                        + ", headSamples=" + headSamples
                        + ", path=" + audioFile.getAbsolutePath()
        );
    }

    private void syncAudioCommentButtonUi(boolean recording) {
        if (btnAudioComment == null) return;

        // Resets animation, alpha, scale and icon first so either state is applied from a clean
        // start, whatever the previous state was.
        stopAudioCommentBlink();
        btnAudioComment.animate().cancel();
        btnAudioComment.setAlpha(1f);
        btnAudioComment.setScaleX(1f);
        btnAudioComment.setScaleY(1f);
        btnAudioComment.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

        if (recording) {
            btnAudioComment.setText("⏸");
            btnAudioComment.setTextSize(12f);
            btnAudioComment.setContentDescription("Stop audio comment recording");
            btnAudioComment.setBackgroundResource(R.drawable.bg_audio_comment_recording);
            androidx.core.view.ViewCompat.setBackgroundTintList(
                    btnAudioComment,
                    android.content.res.ColorStateList.valueOf(0xFFD32F2F)
            );
            startAudioCommentBlink();
        } else {
            btnAudioComment.setText("");
            btnAudioComment.setContentDescription("Audio comment");
            btnAudioComment.setBackgroundResource(R.drawable.bg_audio_comment_idle);
            androidx.core.view.ViewCompat.setBackgroundTintList(btnAudioComment, null);
        }
    }

    private void startAudioCommentBlink() {
        if (btnAudioComment == null) return;
        stopAudioCommentBlink();
        // Tints between two reds over 650 ms, reversing each time, until stopAudioCommentBlink
        // cancels it.
        audioCommentBlinkAnimator = ValueAnimator.ofArgb(0xFFD32F2F, 0xFFFF5252);
        audioCommentBlinkAnimator.setDuration(650L);
        audioCommentBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        audioCommentBlinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        audioCommentBlinkAnimator.addUpdateListener(a -> {
            if (btnAudioComment == null) return;
            Object value = a.getAnimatedValue();
            if (!(value instanceof Integer)) return;
            androidx.core.view.ViewCompat.setBackgroundTintList(
                    btnAudioComment,
                    android.content.res.ColorStateList.valueOf((Integer) value)
            );
        });
        audioCommentBlinkAnimator.start();
    }

    private void stopAudioCommentBlink() {
        // Cancels the animator and drops its listeners so a stopped blink cannot tint the button
        // again.
        if (audioCommentBlinkAnimator != null) {
            audioCommentBlinkAnimator.cancel();
            audioCommentBlinkAnimator.removeAllUpdateListeners();
            audioCommentBlinkAnimator = null;
        }
    }


    private File buildAudioOutputFile() {
        File dir = new File(getFilesDir(), "audio_comments");
        if (!dir.exists()) dir.mkdirs();
        // Files are named by the millisecond clock in the app's private audio_comments folder.
        return new File(dir, "aud_" + System.currentTimeMillis() + ".wav");
    }

    /**
     * Audio goes into the session and draft only; unlike photos it is not sealed into the vault.
     */
    private void addAudioItemToSession(@NonNull File audioFile) {
        try {
            final String capturedAtIso = isoNowUtc();
            final String contentId = "aud-" + java.util.UUID.randomUUID().toString();
            final String captureId = "aud-" + java.util.UUID.randomUUID().toString();
            final String captureNonce = java.util.UUID.randomUUID().toString();
            // The hash is taken over the finished WAV, after the header was patched.
            final String hashOriginal = HashUtil.sha256HexOfFile(audioFile);

            if (captureSession == null) {
                captureSession = new CaptureSession(
                        missionId,
                        sessionId,
                        sessionNonce,
                        atidSeed,
                        reporterId,
                        externalTmt,
                        reviqMode,
                        returnUrl
                );
            }

            final CapturedItem audioItem = new CapturedItem(
                    contentId,
                    audioFile,
                    "audio",
                    capturedAtIso,
                    missionId,
                    sessionId,
                    captureId,
                    captureNonce,
                    reporterId,
                    externalTmt,
                    reviqMode,
                    returnUrl,
                    null,
                    null,
                    hashOriginal,
                    null,
                    null,
                    lastLocation == null ? null : lastLocation.getLatitude(),
                    lastLocation == null ? null : lastLocation.getLongitude(),
                    lastLocation == null ? null : lastLocation.getAccuracy(),
                    (audioFile != null && audioFile.exists()) ? audioFile.length() : null,
                    null,
                    null,
                    null,
                    audioFile == null ? "audio/wav" : MimeUtil.guessMime(audioFile.getName()),
                    null,
                    null,
                    null);

            captureSession.add(audioItem);
            latestCapturedItem = audioItem;

            DraftStore.DraftState st = DraftStore.load(this);
            if (st == null) st = new DraftStore.DraftState();

            st.missionId = missionId;
            st.sessionId = sessionId;
            st.sessionNonce = sessionNonce;
            st.atidSeed = atidSeed;

            // Audio uses the shorter draft constructor without a MIME or asset type, so
            // inferDraftAssetType later detects audio from the "aud-" id or the .wav name.
            st.items.add(new DraftStore.CapturedItem(
                    contentId,
                    audioFile,
                    hashOriginal,
                    capturedAtIso,
                    captureId,
                    captureNonce,
                    null,
                    lastLocation == null ? null : lastLocation.getLatitude(),
                    lastLocation == null ? null : lastLocation.getLongitude(),
                    lastLocation == null ? null : lastLocation.getAccuracy(),
                    lastLocation == null ? null : lastLocation.getTime(),
                    lastLocation == null ? null : lastLocation.getProvider()));
            DraftStore.save(this, st);

            // Rebuilding right after the save keeps the in-memory session identical to the draft.
            syncSessionFromDraftState(st);

            runOnUiThread(() -> {
                try {
                    if (thumbAdapter != null) {
                        thumbAdapter.insertFileAtTop(audioFile);
                    }
                    if (!uiThumbFiles.contains(audioFile)) {
                        uiThumbFiles.add(0, audioFile);
                    }
                    if (thumbRecycler != null) thumbRecycler.scrollToPosition(0);
                } catch (Exception ignored) {}
                configureReturnUi();
                // The counter is reloaded from the draft rather than bumped, since the new item is
                // already saved.
                updateCounterFromDraftAsync();
            });

            toastShort("Audio comment saved");
        } catch (Exception e) {
            Log.e(TAG, "addAudioItemToSession failed", e);
            toastLong("Audio save failed: " + e.getMessage());
        }
    }

    @Override
    public void onGalleryChanged() {
        // The gallery dialog calls back after changes so the counter and strip are reloaded from
        // the draft.
        updateCounterFromDraftAsync();
    }

    @Override
    protected void onDestroy() {
        audioWaveUiHandler.removeCallbacks(hideDebugRunnable);
        // The recorder is released before super.onDestroy; shutting down the executors below still
        // lets already queued tasks run.
        releaseAudioRecorder();
        super.onDestroy();
        try { if (soundPool != null) { soundPool.release(); soundPool = null; } } catch (Exception ignored) {}
        try { postExecutor.shutdown(); } catch (Exception ignored) {}
        try { draftExecutor.shutdown(); } catch (Exception ignored) {}
    }

    // ==== Exposure, AE/AF lock and lens state / helpers ====

    private ScaleGestureDetector scaleDetector;

    /**
     * Exposure compensation bounds, current index and step as last read from the camera; all zero
     * bounds mean compensation is unsupported.
     */
    private int evMin = 0, evMax = 0;
    private int evCurrent = 0;
    private Rational evStep = new Rational(1, 1);

    /**
     * Tracks whether a no-auto-cancel metering lock is active; a tap while locked moves the lock
     * instead of releasing it.
     */
    private boolean isAeAfLocked = false;

    // lens selection
    private final ArrayList<LensCandidate> backLensCandidates = new ArrayList<>();
    /**
     * Null binds the default back camera; otherwise only the camera with this Camera2 id may be
     * chosen.
     */
    private String desiredCameraId = null;
    /**
     * Rank in the sorted back-lens list, or -1 when the bound camera is not a known back lens.
     */
    private int selectedBackLensIndex = -1;

    /**
     * A back camera id with its shortest focal length, used to rank lenses from widest to
     * narrowest.
     */
    private static class LensCandidate {
        final String cameraId;
        final float minFocal;
        LensCandidate(String id, float f) { cameraId = id; minFocal = f; }
    }

    /**
     * One recorder configuration: audio source, sample rate and the label shown in the UI and
     * logs.
     */
    private static final class AudioInputProfile {
        final int source;
        final int sampleRate;
        final String label;

        AudioInputProfile(int source, int sampleRate, String label) {
            this.source = source;
            this.sampleRate = sampleRate;
            this.label = label;
        }
    }

    /**
     * Reads range, step and index from the bound camera; a row with no range, a 0..0 range or no
     * support is hidden.
     */
    private void syncExposureUiFromCamera() {
        try {
            if (camera == null) return;
            ExposureState es = camera.getCameraInfo().getExposureState();
            if (es == null) return;

            Range<Integer> r = es.getExposureCompensationRange();
            evMin = (r != null) ? r.getLower() : 0;
            evMax = (r != null) ? r.getUpper() : 0;

            evStep = es.getExposureCompensationStep();
            evCurrent = es.getExposureCompensationIndex();

            boolean supported = es.isExposureCompensationSupported()
                    && (r != null)
                    && !(evMin == 0 && evMax == 0);
            if (rowExposure != null) rowExposure.setVisibility(supported ? View.VISIBLE : View.GONE);

            if (!supported) {
                if (exposureSeek != null) exposureSeek.setEnabled(false);
                if (tvEvValue != null) {
                    tvEvValue.setEnabled(false);
                    tvEvValue.setText("N/A");
                }
                return;
            }

            // enable
            if (exposureSeek != null) exposureSeek.setEnabled(true);
            if (tvEvValue != null) tvEvValue.setEnabled(true);

            // Seek progress is offset from the lowest index: a -12..12 range gives a bar of 24,
            // with index 0 at progress 12.
            int max = Math.max(0, evMax - evMin);
            if (exposureSeek != null) {
                exposureSeek.setMax(max);
                int prog = Math.max(0, Math.min(max, evCurrent - evMin));
                exposureSeek.setProgress(prog);
            }
            if (tvEvValue != null) tvEvValue.setText(formatEv(evCurrent, evStep));

        } catch (Exception e) {
            Log.w(TAG, "syncExposureUiFromCamera failed", e);
            if (rowExposure != null) rowExposure.setVisibility(View.GONE);
            if (tvEvValue != null) tvEvValue.setText("N/A");
            if (exposureSeek != null) exposureSeek.setEnabled(false);
        }
    }

    private void applyExposureIndex(int idx) {
        try {
            if (camera == null) return;
            CameraControl cc = camera.getCameraControl();
            if (cc == null) return;
            // Clamped to the last range read, so out-of-range requests become the nearest limit.
            int clamped = Math.max(evMin, Math.min(evMax, idx));
            cc.setExposureCompensationIndex(clamped);
            evCurrent = clamped;
            if (tvEvValue != null) tvEvValue.setText(formatEv(evCurrent, evStep));
            Log.d(TAG, "EV set index=" + clamped + " step=" + evStep);
        } catch (Exception e) {
            Log.w(TAG, "applyExposureIndex failed", e);
        }
    }

    /**
     * EV is index times step: index 3 with step 1/6 shows "+0.5", and a missing step counts as 1.
     */
    private String formatEv(int index, Rational step) {
        try {
            float stepF = (step != null) ? step.floatValue() : 1f;
            float ev = index * stepF;
            return String.format(Locale.US, "%+.1f", ev);
        } catch (Exception e) {
            return String.valueOf(index);
        }
    }

    private void lockAeAfAtCenter() {
        try {
            if (camera == null || previewView == null) return;
            int w = previewView.getWidth();
            int h = previewView.getHeight();
            if (w <= 0 || h <= 0) return;

            // A surface-oriented factory built from the view size maps the view centre to the
            // normalized centre.
            MeteringPointFactory f = new SurfaceOrientedMeteringPointFactory(w, h);
            MeteringPoint p = f.createPoint(w / 2f, h / 2f);

            FocusMeteringAction.Builder b = new FocusMeteringAction.Builder(
                    p,
                    FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE
            );
            // Without auto-cancel the lock holds until unlockAeAf cancels metering.
            b.disableAutoCancel();

            camera.getCameraControl().startFocusAndMetering(b.build());
            isAeAfLocked = true;
            syncLockUi();
            Log.d(TAG, "AE/AF locked at center");
        } catch (Exception e) {
            Log.w(TAG, "lockAeAfAtCenter failed", e);
        }
    }

    /**
     * Same as the centre lock but at a tapped point, mapped through the preview's own metering
     * factory.
     */
    private void lockAeAfAtPoint(float x, float y) {
        try {
            if (camera == null || previewView == null) return;
            int w = previewView.getWidth();
            int h = previewView.getHeight();
            if (w <= 0 || h <= 0) return;

            MeteringPointFactory f = previewView.getMeteringPointFactory();
            MeteringPoint p = f.createPoint(x, y);

            FocusMeteringAction.Builder b = new FocusMeteringAction.Builder(
                    p,
                    FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE
            );
            b.disableAutoCancel();

            camera.getCameraControl().startFocusAndMetering(b.build());
            isAeAfLocked = true;
            syncLockUi();
            Log.d(TAG, "AE/AF locked at point x=" + x + " y=" + y);
        } catch (Exception e) {
            Log.w(TAG, "lockAeAfAtPoint failed", e);
        }
    }

    private void unlockAeAf() {
        try {
            if (camera == null) return;
            // Cancelling metering returns focus and exposure to automatic, and the button label
            // follows.
            camera.getCameraControl().cancelFocusAndMetering();
            isAeAfLocked = false;
            syncLockUi();
            Log.d(TAG, "AE/AF unlocked");
        } catch (Exception e) {
            Log.w(TAG, "unlockAeAf failed", e);
        }
    }

    private void syncLockUi() {
        try {
            if (btnAeAfLock == null) return;
            btnAeAfLock.setText(MarketplaceI18n.t(this, isAeAfLocked ? "UNLOCK" : "LOCK"));
        } catch (Exception ignored) {}
    }

    /**
     * Lists back-facing cameras with their shortest focal length; unreadable focal lengths count
     * as 999 so such lenses sort last.
     */
    private void loadBackLensCandidates() {
        backLensCandidates.clear();
        try {
            CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (cm == null) return;

            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing == null) continue;
                if (facing != CameraCharacteristics.LENS_FACING_BACK) continue;

                float minF = Float.MAX_VALUE;
                float[] focals = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if (focals != null && focals.length > 0) {
                    for (float f : focals) minF = Math.min(minF, f);
                }
                if (minF == Float.MAX_VALUE) minF = 999f;

                backLensCandidates.add(new LensCandidate(id, minF));
            }

            // Shortest focal length first, so rank 0 is the widest back lens.
            Collections.sort(backLensCandidates, Comparator.comparingDouble(a -> a.minFocal));
            Log.d(TAG, "Back lenses=" + backLensCandidates.size() + " " + describeLenses());

        } catch (CameraAccessException e) {
            Log.w(TAG, "loadBackLensCandidates CameraAccessException", e);
        } catch (SecurityException e) {
            Log.w(TAG, "loadBackLensCandidates SecurityException", e);
        } catch (Exception e) {
            Log.w(TAG, "loadBackLensCandidates failed", e);
        }
    }

    private String describeLenses() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < backLensCandidates.size(); i++) {
            LensCandidate lc = backLensCandidates.get(i);
            sb.append("#").append(i).append("(").append(lc.cameraId).append(",f=").append(lc.minFocal).append(") ");
        }
        return sb.toString();
    }

    /**
     * Front uses the default front camera, no chosen id uses the default back camera, and
     * otherwise a filter keeps only the camera whose Camera2 id matches.
     */
    private CameraSelector buildSelectorForDesiredCamera() {
        if (useFrontCamera) return CameraSelector.DEFAULT_FRONT_CAMERA;
        if (desiredCameraId == null) return CameraSelector.DEFAULT_BACK_CAMERA;

        final String want = desiredCameraId;
        return new CameraSelector.Builder()
                .addCameraFilter(cameras -> {
                    ArrayList<CameraInfo> out = new ArrayList<>();
                    for (CameraInfo ci : cameras) {
                        try {
                            String id = Camera2CameraInfo.from(ci).getCameraId();
                            if (want.equals(id)) out.add(ci);
                        } catch (Exception ignored) {}
                    }
                    return out;
                })
                .build();
    }

    private void selectLensByRank(int rank) {
        try {
            if (backLensCandidates.isEmpty()) { toastLong("No back camera candidates"); return; }
            // A rank past the list end selects the last lens, so rank 1 on a single-lens device
            // picks lens 0.
            int idx = Math.max(0, Math.min(backLensCandidates.size() - 1, rank));
            desiredCameraId = backLensCandidates.get(idx).cameraId;
            selectedBackLensIndex = idx;
            Log.d(TAG, "Select lens rank=" + idx + " id=" + desiredCameraId);
            bindCamera();
        } catch (Exception e) {
            Log.w(TAG, "selectLensByRank failed", e);
        }
    }

    private void cycleLens() {
        try {
            // Needs at least two back lenses; with none selected the cycle starts at index 0, and
            // from the last index it wraps back to 0.
            if (backLensCandidates.size() <= 1) return;

            int cur = -1;
            if (desiredCameraId != null) {
                for (int i = 0; i < backLensCandidates.size(); i++) {
                    if (desiredCameraId.equals(backLensCandidates.get(i).cameraId)) { cur = i; break; }
                }
            }
            int next = (cur + 1) % backLensCandidates.size();
            desiredCameraId = backLensCandidates.get(next).cameraId;
            selectedBackLensIndex = next;

            Log.d(TAG, "Cycle lens -> idx=" + next + " id=" + desiredCameraId);
            bindCamera();
        } catch (Exception e) {
            Log.w(TAG, "cycleLens failed", e);
        }
    }

    /**
     * Front camera dims every lens button; for the back camera, the wide button needs one
     * candidate while standard and the cycle button need two.
     */
    private void syncLensUi() {
        try {
            if (useFrontCamera) {
                if (btnLensWide != null) btnLensWide.setEnabled(false);
                if (btnLensStandard != null) btnLensStandard.setEnabled(false);
                if (btnLens != null) btnLens.setEnabled(false);

                if (btnLensWide != null) btnLensWide.setAlpha(0.45f);
                if (btnLensStandard != null) btnLensStandard.setAlpha(0.45f);
                if (btnLens != null) btnLens.setAlpha(0.45f);
                return;
            }

            boolean has1 = backLensCandidates.size() >= 1;
            boolean has2 = backLensCandidates.size() >= 2;

            if (btnLensWide != null) {
                btnLensWide.setEnabled(has1);
                btnLensWide.setAlpha(has1 ? 1f : 0.45f);
            }
            if (btnLensStandard != null) {
                btnLensStandard.setEnabled(has2);
                btnLensStandard.setAlpha(has2 ? 1f : 0.45f);
            }
            if (btnLens != null) {
                btnLens.setEnabled(has2);
                btnLens.setAlpha(has2 ? 1f : 0.45f);
            }

            // Highlight the selected lens button
            if (btnLensWide != null) {
                btnLensWide.setBackgroundTintList(ColorStateList.valueOf(
                        (selectedBackLensIndex == 0) ? 0xFFFFD54F : 0xFF1F2937
                ));
                btnLensWide.setTextColor((selectedBackLensIndex == 0) ? 0xFF000000 : 0xFFFFFFFF);
            }
            if (btnLensStandard != null) {
                btnLensStandard.setBackgroundTintList(ColorStateList.valueOf(
                        (selectedBackLensIndex == 1) ? 0xFFFFD54F : 0xFF1F2937
                ));
                btnLensStandard.setTextColor((selectedBackLensIndex == 1) ? 0xFF000000 : 0xFFFFFFFF);
            }

        } catch (Exception ignored) {}
    }

    /**
     * Refresh selected lens index from the actual bound cameraId.
     */
    private void syncSelectedLensFromBoundCameraIfNeeded() {
        try {
            if (camera == null) return;
            if (useFrontCamera) return; // 背面のみ差し替えUI
            // Runs only after a default back bind, when no lens was chosen yet, so the bound
            // camera's rank can be adopted.
            if (desiredCameraId != null) return; // すでに明示selection済みなら保持

            String boundId = null;
            try {
                boundId = Camera2CameraInfo.from(camera.getCameraInfo()).getCameraId();
            } catch (Exception e) {
                Log.w(TAG, "Cannot read bound cameraId", e);
            }

            if (boundId == null) return;

            int idx = -1;
            for (int i = 0; i < backLensCandidates.size(); i++) {
                if (boundId.equals(backLensCandidates.get(i).cameraId)) { idx = i; break; }
            }

            if (idx >= 0) {
                desiredCameraId = boundId;
                selectedBackLensIndex = idx;
                Log.d(TAG, "Init lens from bound cameraId=" + boundId + " idx=" + idx);
            } else {
                // Not a known back lens: clear the selection.
                selectedBackLensIndex = -1;
                Log.d(TAG, "Bound cameraId not in candidates: " + boundId);
            }
        } catch (Exception e) {
            Log.w(TAG, "syncSelectedLensFromBoundCameraIfNeeded failed", e);
        }
    }

    // Intentionally empty: this Activity shows no return UI.
    private void configureReturnUi() {}

    /**
     * The activity finishes whether or not the return target could be opened.
     */
    private void launchReturnToLegacyTargetIfPossible(@NonNull String status) {
        if (!isLegacyReturnFlowEnabled()) { finish(); return; }
        try {
            Uri target = buildReturnUri(status);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, target);
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(viewIntent);
        } catch (Exception e) {
            Log.w(TAG, "launchReturnToLegacyTargetIfPossible failed", e);
            toastLong("Return failed: " + e.getMessage());
        } finally { finish(); }
    }

    /**
     * Copies every existing query pair, decoded and re-encoded, then adds source, status, mission,
     * session, capture id and atid only where the URL lacks them, so an existing status stays as
     * given.
     */
    private Uri buildReturnUri(@NonNull String status) {
        Uri base = Uri.parse(returnUrl);
        Uri.Builder b = base.buildUpon().clearQuery();
        String encodedQuery = base.getEncodedQuery();
        if (encodedQuery != null && !encodedQuery.isEmpty()) {
            for (String part : encodedQuery.split("&")) {
                if (part == null || part.isEmpty()) continue;
                int eq = part.indexOf('=');
                if (eq >= 0) {
                    String k = Uri.decode(part.substring(0, eq)), v = Uri.decode(part.substring(eq + 1));
                    b.appendQueryParameter(k, v);
                } else b.appendQueryParameter(Uri.decode(part), "");
            }
        }
        appendQueryIfMissing(b, "source", "airec");
        appendQueryIfMissing(b, "status", status == null || status.trim().isEmpty() ? "cancel" : status.trim());
        appendQueryIfMissing(b, RETURN_PARAM_MISSION_ID, missionId);
        appendQueryIfMissing(b, RETURN_PARAM_SESSION_ID, sessionId);
        appendQueryIfMissing(b, RETURN_PARAM_CAPTURE_ID, latestCapturedItem == null ? null : latestCapturedItem.captureId);
        appendQueryIfMissing(b, RETURN_PARAM_ATID, latestCapturedItem == null ? null : latestCapturedItem.atid);
        return b.build();
    }

    /**
     * Blank values and keys already present are skipped; the URI is rebuilt for each check so
     * earlier additions count as present.
     */
    private void appendQueryIfMissing(Uri.Builder builder, String key, String value) {
        if (builder == null || key == null || key.isEmpty() || value == null || value.trim().isEmpty()) return;
        Uri built = builder.build();
        if (built.isHierarchical() && built.getQueryParameter(key) != null) return;
        builder.appendQueryParameter(key, value);
    }

    /**
     * Missing/blank reporter_id falls back to "unknown" so the auth id stays deterministic.
     */
    private String normalizeReporterId(@Nullable String rawReporterId) {
        final String FALLBACK = "unknown";
        if (rawReporterId == null) return FALLBACK;
        String trimmed = rawReporterId.trim();
        return trimmed.isEmpty() ? FALLBACK : trimmed;
    }

    private String buildAuthIdSafe(String missionId, String rawReporterId, String capturedAtIso, String hashOriginal) {
        try {
            return AuthIdUtil.computeAuthId(missionId, normalizeReporterId(rawReporterId), capturedAtIso, hashOriginal);
        } catch (Exception e) {
            Log.w(TAG, "authId generation failed; using fallback", e);
            return "auth-fallback-" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
    }

    private File buildOverlayFileSafe(File originalFile, String contentId, String authId) {
        try {
            File overlay = new File(originalFile.getParentFile(), contentId + "_overlay.jpg");
            return JpegOverlayUtil.createOverlayCopy(originalFile, overlay, "auth_id:" + authId);
        } catch (Exception e) {
            Log.w(TAG, "overlay generation skipped", e);
            return null;
        }
    }

    private String computeOverlayHashSafe(File overlayFile) {
        if (overlayFile == null || !overlayFile.exists()) return null;
        try {
            return HashUtil.sha256HexOfFile(overlayFile);
        } catch (Exception e) {
            Log.w(TAG, "overlay hash skipped", e);
            return null;
        }
    }

}
