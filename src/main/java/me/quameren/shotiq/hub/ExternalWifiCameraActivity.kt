/*
 * Drives one external camera through a lazily created ExternalWifiCameraManager: connect builds
 * the manager on first use and calls its connect, and the manager's callbacks then update
 * connection, record and frame state. The record button is enabled once the camera reports online.
 * The record button toggles on whether recordingFile is set. Stopping checks the clip, then builds
 * an EvidenceMetaInput and passes it to MobilCamVaultStore.sealEvidence. The temporary clip is
 * deleted only after sealing succeeds. Fields written by the click handlers (connectedUid,
 * recordingCapturedAt, recordingStartMs) are read again at stop and seal time.
 */
package me.quameren.shotiq.hub

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.UUID

/**
 * SHOTIQ MobilCam external Wi-Fi (P2P) camera
 *
 * Connects to the camera by UID, user and password, records an MP4 on the camera stream and, on
 * STOP, seals the clip into the local Evidence Vault as video evidence.
 */
class ExternalWifiCameraActivity : AppCompatActivity(), ExternalWifiCameraManager.Callback {

    private lateinit var uidInput: EditText
    private lateinit var userInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var connectionText: TextView
    private lateinit var statusText: TextView
    private lateinit var connectButton: Button
    private lateinit var recordButton: Button

    /**
     * Null until the first connect; until then toggleRecording does nothing. Once created, the
     * same manager is reused for every later connect.
     */
    private var cameraManager: ExternalWifiCameraManager? = null
    /**
     * Set only after manager.connect returns without throwing. It is stored trimmed and reused in
     * the status text and in the sealed metadata.
     */
    private var connectedUid: String = ""
    private var connectionLabel: String = ExternalWifiCameraManager.statusLabel(0)
    /**
     * Used only for display, where 0 shows idle and any other value shows recording.
     */
    private var recordStatus: Int = 0
    private var frameCount: Long = 0L

    /**
     * A non-null value means a recording is in progress; toggleRecording branches on it.
     */
    private var recordingFile: File? = null
    private var recordingCapturedAt: String = ""
    /**
     * A monotonic clock is used for the duration, so wall-clock changes during a recording do not
     * skew it; recordingCapturedAt holds the wall-clock time.
     */
    private var recordingStartMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_wifi_camera)
        MobilCamSystemBars.apply(this)

        uidInput = findViewById(R.id.externalCameraUid)
        userInput = findViewById(R.id.externalCameraUser)
        passwordInput = findViewById(R.id.externalCameraPassword)
        connectionText = findViewById(R.id.externalCameraConnectionText)
        statusText = findViewById(R.id.externalCameraStatusText)
        connectButton = findViewById(R.id.btnExternalCameraConnect)
        recordButton = findViewById(R.id.btnExternalCameraRecord)

        findViewById<Button>(R.id.btnExternalCameraClose).setOnClickListener { finish() }
        connectButton.setOnClickListener { connect() }
        recordButton.setOnClickListener { toggleRecording() }
        // Stays disabled until onConnectionStatus reports STATUS_ONLINE.
        recordButton.isEnabled = false
        renderConnection()
        statusText.text = "Enter the camera UID, user and password, then tap Connect."
    }

    override fun onDestroy() {
        cameraManager?.disconnect()
        super.onDestroy()
    }

    private fun connect() {
        // Empty fields become empty strings. The UID, user and password go to the manager exactly
        // as typed; only the stored and displayed UID is trimmed.
        val uid = uidInput.text?.toString().orEmpty()
        val user = userInput.text?.toString().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        try {
            // The manager loads the camera SDK on first use, so a missing library shows here as an
            // error instead of closing the screen.
            val manager = cameraManager ?: ExternalWifiCameraManager(this, this).also { cameraManager = it }
            statusText.text = "Connecting to ${uid.trim()}..."
            manager.connect(uid, user, password)
            connectedUid = uid.trim()
        } catch (error: Throwable) {
            statusText.text = "Connect failed: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun toggleRecording() {
        val manager = cameraManager ?: return
        if (recordingFile == null) startRecording(manager) else stopRecording(manager)
    }

    private fun startRecording(manager: ExternalWifiCameraManager) {
        // The name comes from the current time in milliseconds, as external_<millis>.mp4, under a
        // subfolder of the cache dir.
        val file = File(File(cacheDir, "external_camera_clips"), "external_${System.currentTimeMillis()}.mp4")
        try {
            val result = manager.startMp4(file)
            // A non-zero result counts as failure; no state changes, so the button stays in start
            // mode.
            if (result != 0) {
                statusText.text = "Record start failed: $result (last error ${manager.lastError()})"
                return
            }
            // Recording state is set only after a successful start. capturedAt and the start time
            // are therefore taken just after startMp4 returns.
            recordingFile = file
            recordingCapturedAt = MobilCamSealBuilder.nowIsoUtc()
            recordingStartMs = SystemClock.elapsedRealtime()
            recordButton.text = "STOP Record"
            statusText.text = "Recording MP4 from $connectedUid..."
        } catch (error: Exception) {
            statusText.text = "Record start failed: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun stopRecording(manager: ExternalWifiCameraManager) {
        val file = recordingFile ?: return
        // Cleared before stopMp4, so even a failed stop returns the screen to start mode and the
        // next tap starts a fresh clip.
        recordingFile = null
        recordButton.text = "START Record"
        val result = manager.stopMp4()
        // Measured from just after startMp4 returned to just after stopMp4 returned. For example,
        // a start at 10000 ms and a stop at 25500 ms of elapsed time give 15500 ms.
        val durationMs = SystemClock.elapsedRealtime() - recordingStartMs
        // A missing or empty file counts as failure even when stopMp4 returned 0; in that case
        // nothing is sealed.
        if (result != 0 || !file.exists() || file.length() == 0L) {
            statusText.text = "Record stop failed: $result (last error ${manager.lastError()})"
            return
        }
        sealExternalVideo(file, durationMs)
    }

    private fun sealExternalVideo(videoFile: File, durationMs: Long) {
        try {
            val identity = ShotiqIdentityStore.get(this)
            val input = MobilCamSealBuilder.EvidenceMetaInput().apply {
                sourceFile = videoFile
                originalFileName = "original.mp4"
                assetType = "video"
                capturedAt = recordingCapturedAt
                missionId = "mobilcam-moving-evidence-vault"
                // Each clip gets a fresh random nonce of its own.
                captureNonce = UUID.randomUUID().toString()
                // A blank owner key is replaced by a fixed vehicle id.
                vehicleId = identity.ownerKey.ifBlank { "vehicle_demo_001" }
                deviceId = MobilCamDeviceConfig.deviceId(this@ExternalWifiCameraActivity)
                assetBytes = videoFile.length()
                this.durationMs = durationMs
                mimeType = "video/mp4"
                cameraType = "external_wifi_camera"
                cameraModel = "ZGP2P Wi-Fi Camera"
                externalCameraUid = connectedUid
                cameraTransport = "wifi_p2p"
                videoCodec = "h264"
                // The camera writes the MP4 from its own H.264 stream; nothing is re-encoded.
                videoRemux = true
                software = "SHOTIQ-VaultCam 1.0 / External Wi-Fi Camera"
            }
            val sealed = MobilCamVaultStore.sealEvidence(this, input)
            statusText.text = buildString {
                append("Sealed external clip OK\n")
                append(sealed.evidenceId).append('\n')
                append("duration: ").append(durationMs).append(" ms / camera: ").append(connectedUid).append('\n')
                // Only the first 16 hex characters of the hash are shown.
                append("sha256: ").append(sealed.assetSha256.take(16)).append("...")
            }
            Toast.makeText(this, "External clip sealed into Local Vault.", Toast.LENGTH_SHORT).show()
            // Reached only after sealing succeeded; if sealEvidence throws, the clip stays in the
            // cache dir. The delete result is ignored.
            videoFile.delete()
        } catch (error: Exception) {
            statusText.text = "External clip seal failed: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun renderConnection() {
        connectionText.text = buildString {
            append("Camera : ").append(connectedUid.ifBlank { "-" }).append('\n')
            append("Status : ").append(connectionLabel).append('\n')
            append("Record : ").append(if (recordStatus == 0) "idle" else "recording").append('\n')
            append("Frames : ").append(frameCount)
        }
    }

    // Manager callbacks come from the camera SDK's threads as well as the caller's; views are
    // only touched on the UI thread.

    override fun onConnectionStatus(status: Int, label: String) {
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            connectionLabel = label
            // Enabled while a recording runs even if the connection is no longer online, so the
            // user can still stop and seal the clip.
            recordButton.isEnabled = status == ExternalWifiCameraManager.STATUS_ONLINE || recordingFile != null
            if (status == ExternalWifiCameraManager.STATUS_ONLINE) {
                statusText.text = "Camera online. Tap START Record."
            } else if (status == 5 || status == 6) {
                statusText.text = "Camera $label (last error ${cameraManager?.lastError() ?: 0})"
            }
            renderConnection()
        }
    }

    /**
     * path is not used; only the status value is kept for display.
     */
    override fun onRecordStatus(path: String?, status: Int) {
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            recordStatus = status
            renderConnection()
        }
    }

    override fun onVideoFrameCount(frameCount: Long, frameRate: Int, videoStandard: Int) {
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            this.frameCount = frameCount
            renderConnection()
        }
    }

    /**
     * Logs straight from the calling thread, since no view is touched.
     */
    override fun onDiagnostic(message: String) {
        Log.d("ExternalWifiCamera", message)
    }
}
