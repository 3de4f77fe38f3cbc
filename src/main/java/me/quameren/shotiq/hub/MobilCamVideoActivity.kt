/*
 * Records back-camera video as a chain of roughly ten-second MP4 segments, tracks the device
 * location while recording, and hands each finished segment to the local vault with a JSON
 * location track. The flow runs from toggleRecording to startContinuousRecording and then
 * startNextSegment, whose recorder callback drives everything that follows. On a Start event it
 * schedules a stop after SEGMENT_DURATION_MS and location samples every LOCATION_SAMPLE_MS. On a
 * Finalize event it builds the track, seals the file and, if the stop came from the segment timer,
 * posts the next segment. All state lives in activity fields that are read and written only on the
 * main thread.
 */
package me.quameren.shotiq.hub

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * SHOTIQ MobilCam VIDEO segment
 *
 * One recording button only.
 * Tap START -> continuously records 10 second MP4 segments until STOP is tapped.
 * Each finalized segment is written into the local Evidence Vault as video evidence.
 */
class MobilCamVideoActivity : AppCompatActivity() {

    /**
     * View references bound in onCreate; the recorder callbacks and location listeners write
     * status text into them.
     */
    private lateinit var previewView: PreviewView
    private lateinit var statusText: TextView
    private lateinit var locationText: TextView
    private lateinit var recordButton: Button
    private lateinit var closeButton: Button

    /**
     * Single-thread executor created in onCreate and shut down in onDestroy; camera binding and
     * recorder events run on the main executor instead.
     */
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Main-looper handler that runs the segment stop timer, the periodic location sampling and the
     * short delay between segments.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only after startCamera binds successfully; startContinuousRecording and startNextSegment
     * refuse to record while it is null.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null from the moment a segment starts until its Finalize event clears it;
     * toggleRecording and the sampling code treat non-null as "a segment is in progress".
     */
    private var currentRecording: Recording? = null
    /**
     * File of the segment currently being written; Finalize reads it to seal or delete the output.
     */
    private var recordingTempFile: File? = null
    /**
     * Elapsed-realtime clock at segment start; zero means no segment has started, and then
     * durations and track offsets are reported as null.
     */
    private var recordingStartMs: Long = 0L
    /**
     * ISO UTC start time of the current segment, copied into currentSegmentStartIso.
     */
    private var recordingCapturedAt: String = ""

    /**
     * Most recent fix from either the live callback or a one-shot request; it becomes null again
     * when a permission check fails.
     */
    private var lastLocation: Location? = null
    /**
     * Why no location is available, stored with points and evidence; an empty string means a fix
     * was obtained.
     */
    private var locationReason: String = "checking"
    /**
     * Guards against registering the location callback twice and against removing it when it was
     * never added.
     */
    private var locationTrackingActive = false

    /**
     * Receives periodic updates after startLocationTracking and keeps lastLocation current; it
     * does not add track points itself.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            lastLocation = loc
            locationReason = ""
            updateLocationText(loc, "LIVE")
        }
    }

    /**
     * True from START until STOP, a failure or destruction; Finalize needs it to decide whether to
     * chain another segment.
     */
    private var continuousRecording = false
    /**
     * Set just before the timer stops a segment, so Finalize can tell a segment rollover from a
     * manual stop or an unexpected finalize.
     */
    private var stoppingForNextSegment = false
    /**
     * Running counter, reset to zero per session and incremented before each segment, so the first
     * segment is 1.
     */
    private var segmentNo = 0
    /**
     * Number of the segment being recorded; async location results compare against it so they are
     * not added to a later segment's track.
     */
    private var currentSegmentNo = 0
    /**
     * Random ID shared by every segment of one START press; it becomes part of each segment's
     * content ID.
     */
    private var segmentSessionId: String = ""

    private var currentSegmentStartIso: String = ""
    /**
     * Points collected for the current segment only; it is cleared in startNextSegment and
     * serialized in Finalize.
     */
    private val currentTrackPoints = ArrayList<TrackPoint>()

    /**
     * Fires SEGMENT_DURATION_MS after a Start event. It marks the stop as a rollover, records an
     * "end" point and stops the recording, which later produces a Finalize event.
     */
    private val segmentStopRunnable = Runnable {
        if (continuousRecording && currentRecording != null) {
            stoppingForNextSegment = true
            statusText.text = "Finalizing segment #$currentSegmentNo..."
            addTrackPoint("end", lastLocation, locationReason)
            currentRecording?.stop()
        }
    }

    /**
     * Samples location every LOCATION_SAMPLE_MS while a segment is active. Each run schedules the
     * next, so a 10 000 ms segment usually gets one "track" sample at about 5 000 ms between
     * "start" and "end".
     */
    private val locationSampleRunnable = object : Runnable {
        override fun run() {
            if (continuousRecording && currentRecording != null) {
                sampleCurrentLocation("track")
                // The rescheduling ends by itself once recording stops, and the Finalize handler
                // also removes any pending run.
                mainHandler.postDelayed(this, LOCATION_SAMPLE_MS)
            }
        }
    }

    /**
     * Receives the result of the permission request. grants only holds the permissions that were
     * asked for, so CAMERA is rechecked directly when it was already granted and not requested;
     * audio and location denials do not block the camera.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val cameraOk = grants[Manifest.permission.CAMERA] == true ||
                hasPermission(Manifest.permission.CAMERA)
            if (cameraOk) {
                startCamera()
                refreshLocation()
            } else {
                statusText.text = "Camera permission is required for Video Evidence."
            }
        }

    /**
     * Binds views and clients, then goes through ensurePermissions, which starts the camera once
     * CAMERA is granted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobilcam_video)
        MobilCamSystemBars.apply(this)

        previewView = findViewById(R.id.videoPreviewView)
        statusText = findViewById(R.id.videoStatusText)
        locationText = findViewById(R.id.videoLocationText)
        recordButton = findViewById(R.id.btnVideoRecordToggle)
        closeButton = findViewById(R.id.btnVideoClose)
        cameraExecutor = Executors.newSingleThreadExecutor()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        closeButton.setOnClickListener { finish() }
        recordButton.setOnClickListener { toggleRecording() }
        statusText.text = "Preparing continuous segment capture..."
        // The record button stays in its layout state until startCamera succeeds and enables it.
        ensurePermissions()
    }

    /**
     * Refreshes the location readout each time the screen returns, whether or not recording is
     * active.
     */
    override fun onResume() {
        super.onResume()
        refreshLocation()
    }

    /**
     * Clears continuousRecording first, so a late Finalize does not chain another segment, then
     * removes pending timers and closes any active recording.
     */
    override fun onDestroy() {
        continuousRecording = false
        stopLocationTracking()
        mainHandler.removeCallbacks(segmentStopRunnable)
        mainHandler.removeCallbacks(locationSampleRunnable)
        currentRecording?.close()
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Asks only for permissions not yet held. If all four are held, the camera and location
     * refresh start directly without the launcher.
     */
    private fun ensurePermissions() {
        val needed = mutableListOf<String>()
        if (!hasPermission(Manifest.permission.CAMERA)) needed.add(Manifest.permission.CAMERA)
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) needed.add(Manifest.permission.RECORD_AUDIO)
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (needed.isEmpty()) {
            startCamera()
            refreshLocation()
        } else {
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    /**
     * Binds preview and a video recorder to the back camera once the camera provider is ready. The
     * listener runs on the main executor, so UI updates inside it are made on the main thread.
     */
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val cameraProvider = providerFuture.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // Asks for HD, and if that is not supported, falls back to a higher quality or
                // else a lower one.
                val qualitySelector = QualitySelector.from(
                    Quality.HD,
                    FallbackStrategy.higherQualityOrLowerThan(Quality.HD)
                )
                val recorder = Recorder.Builder()
                    .setQualitySelector(qualitySelector)
                    .build()
                val capture = VideoCapture.withOutput(recorder)
                videoCapture = capture

                // Unbinds earlier use cases first, so a repeated startCamera call (for example
                // after a permission result) does not bind twice.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    capture
                )
                statusText.text = "Ready. Tap START to record 10 sec sealed video segments."
                recordButton.text = "START Segment Record"
                recordButton.isEnabled = true
            } catch (error: Exception) {
                // Any binding failure leaves videoCapture as it was and disables recording; the
                // message falls back to the exception class name when there is no text.
                statusText.text = "Video camera failed: ${error.message ?: error.javaClass.simpleName}"
                recordButton.isEnabled = false
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Starts only when nothing is recording and no session is active; any other state, including a
     * segment still finalizing, is treated as a stop request.
     */
    private fun toggleRecording() {
        if (currentRecording == null && !continuousRecording) {
            startContinuousRecording()
        } else {
            stopContinuousRecording()
        }
    }

    /**
     * Checks that the camera is bound and CAMERA is granted, then opens a new session with a fresh
     * session ID and a segment counter at zero.
     */
    private fun startContinuousRecording() {
        if (videoCapture == null) {
            Toast.makeText(this, "Video capture is not ready.", Toast.LENGTH_SHORT).show()
            return
        }
        if (!hasPermission(Manifest.permission.CAMERA)) {
            Toast.makeText(this, "Camera permission is not granted.", Toast.LENGTH_SHORT).show()
            ensurePermissions()
            return
        }

        continuousRecording = true
        // Live location tracking runs for the whole session, not per segment, so the fix stays
        // warm across segment rollovers.
        startLocationTracking()
        stoppingForNextSegment = false
        segmentNo = 0
        segmentSessionId = "mobilcam-segment-${UUID.randomUUID()}"
        recordButton.text = "STOP Segment Record"
        statusText.text = "Continuous 10 sec segment recording started."
        startNextSegment()
    }

    /**
     * Ends the session. If a segment is active it is stopped and sealed through its Finalize
     * event, and the button stays disabled until then; otherwise the UI resets at once.
     */
    private fun stopContinuousRecording() {
        continuousRecording = false
        stopLocationTracking()
        stoppingForNextSegment = false
        mainHandler.removeCallbacks(segmentStopRunnable)
        mainHandler.removeCallbacks(locationSampleRunnable)
        val active = currentRecording
        if (active != null) {
            recordButton.isEnabled = false
            statusText.text = "Stopping after current segment finalize..."
            // Recorded before stop so the point lands in this segment's track ahead of the
            // "finalize" point.
            addTrackPoint("manual_stop", lastLocation, locationReason)
            // Because continuousRecording is already false, the resulting Finalize will not start
            // another segment.
            active.stop()
        } else {
            recordButton.text = "START Segment Record"
            recordButton.isEnabled = true
            statusText.text = "Segment recording stopped."
        }
    }

    /**
     * Starts one segment and installs the event handler that drives the rest of the chain. It
     * returns without effect if the session ended or the activity is going away during the 250 ms
     * delay.
     */
    private fun startNextSegment() {
        if (!continuousRecording || isFinishing || isDestroyed) return
        val capture = videoCapture ?: run {
            continuousRecording = false
            recordButton.text = "START Segment Record"
            recordButton.isEnabled = true
            statusText.text = "Video capture is not ready."
            return
        }

        // Segments are written to the app cache directory first and deleted after sealing.
        val folder = File(cacheDir, "mobilcam_video_segments")
        if (!folder.exists()) folder.mkdirs()

        // The counter advances and the track is cleared before recording begins, so points sampled
        // for this segment cannot mix with the last one.
        segmentNo += 1
        currentSegmentNo = segmentNo
        currentTrackPoints.clear()
        // Combines the wall-clock time and the segment number, so names differ even across
        // sessions that reuse the same numbers.
        val outputFile = File(folder, "segment_${System.currentTimeMillis()}_$currentSegmentNo.mp4")
        recordingTempFile = outputFile
        recordingCapturedAt = MobilCamSealBuilder.nowIsoUtc()
        currentSegmentStartIso = recordingCapturedAt
        // Measured here rather than at the Start event, so the reported duration includes recorder
        // startup time.
        recordingStartMs = SystemClock.elapsedRealtime()
        stoppingForNextSegment = false

        val outputOptions = FileOutputOptions.Builder(outputFile).build()
        var pending = capture.output.prepareRecording(this, outputOptions)
        // Audio is added only when RECORD_AUDIO is granted; without it the segment is recorded
        // silently instead of failing.
        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
            pending = pending.withAudioEnabled()
        }

        // Events arrive on the main executor; only Start and Finalize are handled.
        currentRecording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> {
                    recordButton.text = "STOP Segment Record"
                    recordButton.isEnabled = true
                    statusText.text = "Recording segment #$currentSegmentNo / 10 sec..."
                    sampleCurrentLocation("start")
                    // Existing callbacks are removed before reposting, so each runnable has at
                    // most one pending run.
                    mainHandler.removeCallbacks(locationSampleRunnable)
                    mainHandler.postDelayed(locationSampleRunnable, LOCATION_SAMPLE_MS)
                    mainHandler.removeCallbacks(segmentStopRunnable)
                    mainHandler.postDelayed(segmentStopRunnable, SEGMENT_DURATION_MS)
                }
                is VideoRecordEvent.Finalize -> {
                    val finalizedFile = recordingTempFile
                    // Wall-clock milliseconds since startNextSegment, for example about 10 000
                    // plus startup and finalize delay for a timer-stopped segment.
                    val elapsed = if (recordingStartMs > 0L) SystemClock.elapsedRealtime() - recordingStartMs else null
                    val finalizedSegmentNo = currentSegmentNo
                    val segmentStartedAt = currentSegmentStartIso
                    val segmentEndedAt = MobilCamSealBuilder.nowIsoUtc()
                    // True only for a timer rollover; a manual stop clears continuousRecording and
                    // an unexpected finalize leaves stoppingForNextSegment false, and both end the
                    // session.
                    val shouldContinue = continuousRecording && stoppingForNextSegment
                    // Cleared before sealing, so location results that arrive later no longer
                    // append to this segment's track.
                    currentRecording = null
                    mainHandler.removeCallbacks(segmentStopRunnable)
                    mainHandler.removeCallbacks(locationSampleRunnable)

                    // On a recorder error the partial file is deleted and nothing is sealed, but a
                    // rollover still goes on to the next segment below.
                    if (event.hasError()) {
                        statusText.text = "Segment #$finalizedSegmentNo failed: ${event.error}"
                        finalizedFile?.delete()
                    } else if (finalizedFile != null && finalizedFile.exists() && finalizedFile.length() > 0L) {
                        // Added after currentRecording is cleared, but addTrackPoint does not
                        // check that, so the point is still recorded.
                        addTrackPoint("finalize", lastLocation, locationReason)
                        val locationTrackJson = buildLocationTrackJson(
                            sealedSegmentNo = finalizedSegmentNo,
                            segmentStartedAt = segmentStartedAt,
                            segmentEndedAt = segmentEndedAt
                        )
                        sealVideoEvidence(
                            videoFile = finalizedFile,
                            durationMs = elapsed,
                            sealedSegmentNo = finalizedSegmentNo,
                            segmentStartedAt = segmentStartedAt,
                            segmentEndedAt = segmentEndedAt,
                            locationTrackJson = locationTrackJson
                        )
                    } else {
                        statusText.text = "Segment #$finalizedSegmentNo failed: output file is empty."
                    }

                    // The chain continues even if this segment failed or its sealing threw,
                    // because sealVideoEvidence handles its own exceptions.
                    if (shouldContinue) {
                        mainHandler.postDelayed({ startNextSegment() }, 250L)
                    } else {
                        // Any end other than a rollover stops tracking and returns the button to
                        // START.
                        continuousRecording = false
                        stopLocationTracking()
                        stoppingForNextSegment = false
                        recordButton.text = "START Segment Record"
                        recordButton.isEnabled = true
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Builds the evidence metadata for one finished segment, passes it to
     * MobilCamVaultStore.sealEvidence and shows the returned ID and hash. The temp file is deleted
     * only after sealing succeeds; on failure it stays in the cache.
     */
    private fun sealVideoEvidence(
        videoFile: File,
        durationMs: Long?,
        sealedSegmentNo: Int,
        segmentStartedAt: String,
        segmentEndedAt: String,
        locationTrackJson: JSONObject
    ) {
        try {
            val identity = ShotiqIdentityStore.get(this)
            // Uses the newest known fix at seal time, which may have been taken after the segment
            // ended.
            val location = bestTrackLocation() ?: lastLocation
            val input = MobilCamSealBuilder.EvidenceMetaInput().apply {
                sourceFile = videoFile
                originalFileName = "original.mp4"
                // Session ID plus segment number, for example segment 3 of a session gives
                // "seg-mobilcam-segment-<uuid>-3".
                contentId = "seg-${segmentSessionId}-${sealedSegmentNo}"
                assetType = "video"
                // Falls back to the current time only if the start timestamp is blank.
                capturedAt = segmentStartedAt.ifBlank { MobilCamSealBuilder.nowIsoUtc() }
                missionId = "mobilcam-moving-evidence-vault"
                sessionId = segmentSessionId.ifBlank { "mobilcam-segment-${UUID.randomUUID()}" }
                // Zero-pads to six digits, for example segment 12 becomes "seg-000012".
                captureId = "seg-" + String.format(Locale.US, "%06d", sealedSegmentNo)
                captureNonce = UUID.randomUUID().toString()
                // A blank owner key is replaced by the configured default vehicle ID.
                vehicleId = identity.ownerKey.ifBlank { MobilCamDeviceConfig.DEFAULT_VEHICLE_ID }
                deviceId = MobilCamDeviceConfig.deviceId(this@MobilCamVideoActivity)
                assetBytes = videoFile.length()
                this.durationMs = durationMs
                mimeType = "video/mp4"
                cameraType = "mobile_camerax_video"
                cameraModel = Build.MODEL
                lens = "BACK_VIDEO"
                lensFacing = "BACK"
                lensLabel = "video"
                software = "SHOTIQ-VaultCam 1.0 / CameraX Video Segment"
                frameMode = "video_segment"
                frameApplied = false
                recordingMode = "continuous_10sec_segment"
                segmentNo = sealedSegmentNo
                this.segmentTimeStart = segmentStartedAt
                this.segmentTimeEnd = segmentEndedAt
                this.segmentDurationTargetMs = SEGMENT_DURATION_MS
                locationTrackIntervalTargetMs = LOCATION_SAMPLE_MS
                this.locationTrackJson = locationTrackJson
                // With a fix, coordinates and provider details are recorded; without one, the
                // stored reason is used, falling back to "last_location_null" when it is blank.
                if (location != null) {
                    lat = location.latitude
                    lng = location.longitude
                    accuracyM = if (location.hasAccuracy()) location.accuracy else null
                    locationProvider = location.provider
                    locationTimeMs = location.time
                    locationStatus = "available"
                } else {
                    locationStatus = "unavailable"
                    locationReason = this@MobilCamVideoActivity.locationReason.ifBlank { "last_location_null" }
                }
            }
            // Reads evidenceId and assetSha256 from the returned object for display.
            val sealedEvidence = MobilCamVaultStore.sealEvidence(this, input)
            statusText.text = buildString {
                append("Sealed segment #$sealedSegmentNo OK\n")
                append(sealedEvidence.evidenceId).append('\n')
                // The point count is read back from the track JSON, and zero is shown if "points"
                // is missing.
                append("duration: ").append(durationMs ?: "-").append(" ms / track: ").append(locationTrackJson.optJSONArray("points")?.length() ?: 0).append(" pts\n")
                append("sha256: ").append(shortHash(sealedEvidence.assetSha256))
            }
            Toast.makeText(this, "Segment #$sealedSegmentNo sealed into Local Vault.", Toast.LENGTH_SHORT).show()
            // Reached only after sealEvidence returns; an exception skips this and the file stays
            // in the cache folder.
            videoFile.delete()
        } catch (error: Exception) {
            // The message uses the exception class name when there is no text.
            statusText.text = "Video segment seal failed: ${error.message ?: error.javaClass.simpleName}"
            Toast.makeText(this, "Video segment seal failed.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Registers the high-accuracy update callback once per session. Without any location
     * permission it records the reason and returns, and recording goes on without location.
     */
    private fun startLocationTracking() {
        if (locationTrackingActive) return
        val fineGranted = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseGranted = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!fineGranted && !coarseGranted) {
            lastLocation = null
            locationReason = "permission_denied_or_not_granted"
            locationText.text = "LOC: unavailable / permission"
            return
        }

        try {
            // Asks for updates every 2 000 ms, accepts them as often as every 1 000 ms, and allows
            // a batching delay of at most 2 000 ms.
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                LOCATION_UPDATE_MS
            ).setMinUpdateIntervalMillis(1000L)
             .setMaxUpdateDelayMillis(LOCATION_UPDATE_MS)
             .build()
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            locationTrackingActive = true
            locationReason = "waiting_live_location"
            locationText.text = "LOC: starting live track"
            // Also asks for a one-shot fix, so lastLocation can be filled before the first
            // periodic update; it never adds a track point.
            requestCurrentLocationForCache("tracking_start", false)
        } catch (_: SecurityException) {
            lastLocation = null
            locationReason = "permission_denied_or_not_granted"
            locationText.text = "LOC: unavailable / permission"
        } catch (error: Exception) {
            locationReason = error.javaClass.simpleName
            locationText.text = "LOC: tracking failed / ${error.javaClass.simpleName}"
        }
    }

    /**
     * Does nothing unless updates were registered, so it is safe to call from the stop paths and
     * onDestroy.
     */
    private fun stopLocationTracking() {
        if (!locationTrackingActive) return
        fusedLocationClient.removeLocationUpdates(locationCallback)
        locationTrackingActive = false
    }

    /**
     * Takes one location sample for the given role. It appends the cached fix at once and triggers
     * a fresh one-shot fix; that fix is added to the track only when there was no cached fix, so a
     * sample never adds two points.
     */
    private fun sampleCurrentLocation(role: String) {
        val targetSegmentNo = currentSegmentNo
        // Captured now because the callbacks run later; outside a recording (for example a
        // "refresh" call) no points are added.
        val shouldAppendToTrack = currentRecording != null && targetSegmentNo > 0

        // Only records the point if the segment being sampled is still the current one.
        fun appendIfCurrent(location: Location?, reason: String) {
            if (shouldAppendToTrack && targetSegmentNo == currentSegmentNo) {
                addTrackPoint(role, location, reason)
            }
        }

        val fineGranted = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseGranted = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!fineGranted && !coarseGranted) {
            lastLocation = null
            locationReason = "permission_denied_or_not_granted"
            locationText.text = "LOC: unavailable / permission"
            appendIfCurrent(null, locationReason)
            return
        }

        // With a cached fix the point is recorded immediately with an empty reason, marking it as
        // available.
        val cached = lastLocation
        if (cached != null) {
            updateLocationText(cached, if (locationTrackingActive) "LIVE" else "CACHE")
            appendIfCurrent(cached, "")
        }
        // For example, if lastLocation is null during segment 2, the later result is added only if
        // the segment number is still 2 and a recording is active when it arrives.
        requestCurrentLocationForCache(role, cached == null && shouldAppendToTrack, targetSegmentNo)
    }

    /**
     * Fetches one high-accuracy fix to update lastLocation. It appends a point only when
     * appendToTrack is set and the target segment is still active. The default targetSegmentNo is
     * evaluated at call time.
     */
    private fun requestCurrentLocationForCache(
        role: String,
        appendToTrack: Boolean,
        targetSegmentNo: Int = currentSegmentNo
    ) {
        try {
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location ->
                    if (location != null) {
                        lastLocation = location
                        locationReason = ""
                        updateLocationText(location, "CURRENT")
                        // The same segment check repeats in each branch, because the result
                        // arrives asynchronously and the segment may have rolled over in the
                        // meantime.
                        if (appendToTrack && targetSegmentNo == currentSegmentNo && currentRecording != null) {
                            addTrackPoint(role, location, "")
                        }
                    } else if (lastLocation == null) {
                        // A null result changes the readout only when nothing is cached, so an
                        // older good fix is not overwritten with "waiting".
                        locationReason = if (locationTrackingActive) "waiting_live_location" else "last_location_null"
                        locationText.text = "LOC: waiting"
                        if (appendToTrack && targetSegmentNo == currentSegmentNo && currentRecording != null) {
                            addTrackPoint(role, null, locationReason)
                        }
                    }
                }
                .addOnFailureListener { error ->
                    if (lastLocation == null) {
                        // A failure is likewise shown only when no fix is cached; the exception
                        // class name becomes the reason.
                        locationReason = error.javaClass.simpleName
                        locationText.text = "LOC: unavailable / ${error.javaClass.simpleName}"
                        if (appendToTrack && targetSegmentNo == currentSegmentNo && currentRecording != null) {
                            addTrackPoint(role, null, locationReason)
                        }
                    }
                }
        } catch (_: SecurityException) {
            // Thrown synchronously when permission is missing; it clears the cache so later
            // samples report the reason.
            lastLocation = null
            locationReason = "permission_denied_or_not_granted"
            locationText.text = "LOC: unavailable / permission"
            if (appendToTrack && targetSegmentNo == currentSegmentNo && currentRecording != null) {
                addTrackPoint(role, null, locationReason)
            }
        }
    }

    private fun updateLocationText(location: Location, label: String) {
        // Accuracy is formatted with one decimal, for example 4.25 gives "4.2m" or "4.3m"
        // depending on rounding, and "-" is shown when the fix has no accuracy.
        val acc = if (location.hasAccuracy()) "%.1fm".format(Locale.US, location.accuracy) else "-"
        locationText.text = "LOC: $label $acc"
    }

    /**
     * While tracking is active, only a one-shot fix is requested. Otherwise sampleCurrentLocation
     * also runs the permission check and shows any cached fix.
     */
    private fun refreshLocation() {
        if (locationTrackingActive) {
            requestCurrentLocationForCache("refresh", false)
        } else {
            sampleCurrentLocation("refresh")
        }
    }

    /**
     * Appends one point to the current segment's track. Its offset is measured from
     * recordingStartMs, or null before any segment has started.
     */
    private fun addTrackPoint(role: String, location: Location?, reason: String?) {
        val elapsedMs = if (recordingStartMs > 0L) SystemClock.elapsedRealtime() - recordingStartMs else null
        val point = if (location != null) {
            TrackPoint(
                role = role,
                sampledAt = MobilCamSealBuilder.nowIsoUtc(),
                elapsedMs = elapsedMs,
                status = "available",
                reason = null,
                lat = location.latitude,
                lng = location.longitude,
                accuracyM = if (location.hasAccuracy()) location.accuracy else null,
                provider = location.provider,
                locationTimeMs = location.time
            )
        } else {
            // A blank or null reason becomes "last_location_null", so every unavailable point
            // carries a reason.
            TrackPoint(
                role = role,
                sampledAt = MobilCamSealBuilder.nowIsoUtc(),
                elapsedMs = elapsedMs,
                status = "unavailable",
                reason = reason?.ifBlank { null } ?: "last_location_null",
                lat = null,
                lng = null,
                accuracyM = null,
                provider = null,
                locationTimeMs = null
            )
        }
        currentTrackPoints.add(point)
    }

    /**
     * Serializes currentTrackPoints into the track object for one segment and computes a bounding
     * box over the available points. Points without coordinates keep only their status and reason.
     */
    private fun buildLocationTrackJson(
        sealedSegmentNo: Int,
        segmentStartedAt: String,
        segmentEndedAt: String
    ): JSONObject {
        val points = JSONArray()
        var availableCount = 0
        var minLat: Double? = null
        var maxLat: Double? = null
        var minLng: Double? = null
        var maxLng: Double? = null

        // Points keep their insertion order, which is the order samples arrived, not the order
        // they were requested.
        currentTrackPoints.forEach { point ->
            val item = JSONObject().apply {
                put("role", point.role)
                put("sampled_at", point.sampledAt)
                point.elapsedMs?.let { put("elapsed_ms", it) }
                put("status", point.status)
                // Only points with status "available" and both coordinates count toward the total
                // and the bounds.
                if (point.status == "available" && point.lat != null && point.lng != null) {
                    put("lat", point.lat)
                    put("lng", point.lng)
                    point.accuracyM?.let { put("accuracy_m", it) }
                    point.provider?.takeIf { it.isNotBlank() }?.let { put("provider", it) }
                    point.locationTimeMs?.let { put("location_time_ms", it) }
                    availableCount += 1
                    // Null bounds start at the first point's value; for example latitudes 10.0 and
                    // 10.5 give a minimum of 10.0 and a maximum of 10.5.
                    minLat = min(minLat ?: point.lat, point.lat)
                    maxLat = max(maxLat ?: point.lat, point.lat)
                    minLng = min(minLng ?: point.lng, point.lng)
                    maxLng = max(maxLng ?: point.lng, point.lng)
                } else {
                    put("reason", point.reason ?: "location_unavailable")
                }
            }
            points.put(item)
        }

        return JSONObject().apply {
            put("schema_version", LOCATION_TRACK_SCHEMA)
            put("recording_mode", "continuous_10sec_segment")
            put("session_id", segmentSessionId)
            put("segment_no", sealedSegmentNo)
            put("segment_time_start", segmentStartedAt)
            put("segment_time_end", segmentEndedAt)
            put("segment_duration_target_ms", SEGMENT_DURATION_MS)
            put("track_interval_target_ms", LOCATION_SAMPLE_MS)
            put("points", points)
            put("available_point_count", availableCount)
            // The bounds are written only if at least one point had coordinates; otherwise the
            // object has just the points and a count of zero.
            if (availableCount > 0 && minLat != null && maxLat != null && minLng != null && maxLng != null) {
                put("location_bounds", JSONObject().apply {
                    put("min_lat", minLat)
                    put("max_lat", maxLat)
                    put("min_lng", minLng)
                    put("max_lng", maxLng)
                })
            }
        }
    }

    /**
     * Supplies the location sealed with each segment.
     */
    private fun bestTrackLocation(): Location? = lastLocation

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shortens a hash for display to its first 16 characters plus "...". A null or blank value
     * shows "-", and a value of 16 characters or fewer is shown unchanged.
     */
    private fun shortHash(value: String?): String {
        val v = value.orEmpty()
        return if (v.length <= 16) v.ifBlank { "-" } else "${v.take(16)}..."
    }

    /**
     * One sampled location or a recorded absence of one. The coordinate fields are null when
     * status is "unavailable", and reason is null when status is "available".
     */
    private data class TrackPoint(
        val role: String,
        val sampledAt: String,
        val elapsedMs: Long?,
        val status: String,
        val reason: String?,
        val lat: Double?,
        val lng: Double?,
        val accuracyM: Float?,
        val provider: String?,
        val locationTimeMs: Long?
    )

    companion object {
        /**
         * Target segment length; actual segments also include startup and finalize time.
         */
        private const val SEGMENT_DURATION_MS = 10_000L
        private const val LOCATION_UPDATE_MS = 2_000L
        /**
         * Spacing of track samples within a segment, separate from the 2 000 ms rate that keeps
         * lastLocation fresh.
         */
        private const val LOCATION_SAMPLE_MS = 5_000L
        private const val LOCATION_TRACK_SCHEMA = "shotiq.mobilcam.location_track.v1"
    }
}
