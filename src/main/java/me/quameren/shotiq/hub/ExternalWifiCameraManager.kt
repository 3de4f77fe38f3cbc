/*
 * Wraps a native peer-to-peer camera SDK so that one Wi-Fi camera at a time can be connected,
 * streamed and recorded to MP4. The SDK is set up once per process through a shared flag. connect
 * then creates a native handle that requestVideo, startMp4, stopMp4 and the status getters all
 * need, and disconnect tears it down and sets it back to 0. Public methods lock on the instance,
 * while SDK listener callbacks arrive without the lock and are forwarded to Callback only when
 * their handle matches the current one.
 */
package me.quameren.shotiq.hub

import android.content.Context
import android.net.wifi.WifiManager
import com.zenvonia.p2pComm.nvcP2PComm
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class ExternalWifiCameraManager(
    context: Context,
    private val callback: Callback
) : nvcP2PComm.Listener {
    companion object {
        const val MEDIA_VIDEO_ONLY = 1
        const val RECORD_TYPE_MP4_H264 = 2
        const val STATUS_ONLINE = 4

        /**
         * Shared by every instance in the process, so native setup runs once. A setup that throws
         * resets it, which lets a later call retry.
         */
        private val nativeInitialized = AtomicBoolean(false)

        /**
         * Maps a native status code to a log label, and any code without a case still gets one: 9
         * gives "status_9".
         */
        fun statusLabel(status: Int): String = when (status) {
            0 -> "idle"
            1 -> "connecting"
            2 -> "login"
            3 -> "authenticating"
            STATUS_ONLINE -> "online"
            5 -> "offline"
            6 -> "error"
            else -> "status_$status"
        }
    }

    interface Callback {
        fun onConnectionStatus(status: Int, label: String)
        fun onRecordStatus(path: String?, status: Int)
        fun onVideoFrameCount(frameCount: Long, frameRate: Int, videoStandard: Int)
        fun onDiagnostic(message: String)
    }

    private val appContext = context.applicationContext
    // Volatile: the native SDK's callbacks read these on its own thread, without the lock.
    @Volatile private var handle: Long = 0L
    private var mediaRequested = false
    @Volatile private var frameCount = 0L

    init {
        nvcP2PComm.setListener(this)
    }

    @Synchronized
    fun initialize(): Int {
        // The listener is set again on every call, so the instance that last called initialize
        // receives the SDK events.
        nvcP2PComm.setListener(this)
        // Once setup has run, later calls return 0 without calling InitP2PServer, so the native
        // result is only reported the first time.
        if (!nativeInitialized.compareAndSet(false, true)) return 0
        return try {
            val localIp = currentWifiIpAddress()
            val result = nvcP2PComm.InitP2PServer(
                "47.105.85.47",
                "ipcl0usa.ismartol.com",
                "ipcl1usa.ismartol.com",
                "ipcl1qd.ismartol.com",
                10101,
                localIp
            )
            // The same local address passed to InitP2PServer is stored on the SDK. It is 0 when no
            // Wi-Fi info is available.
            nvcP2PComm.m_nCurrLocalIPAddr = localIp
            nvcP2PComm.setP2PDevParam(0, 7, 1)
            nvcP2PComm.setH264DecoderMode(1)
            nvcP2PComm.StartSehP2PDeviceStatus()
            nvcP2PComm.m_bInitOK = true
            // toUInt keeps the hex unsigned, so an address whose int value is -1 prints as
            // ffffffff.
            callback.onDiagnostic("native_init result=$result local_ip=0x${localIp.toUInt().toString(16)}")
            result
        } catch (error: Throwable) {
            // Clears both flags before rethrowing, so the SDK is not left marked as ready after a
            // failed setup.
            nativeInitialized.set(false)
            nvcP2PComm.m_bInitOK = false
            throw error
        }
    }

    @Synchronized
    fun connect(uid: String, user: String, password: String): Long {
        require(uid.isNotBlank()) { "Camera UID is required" }
        initialize()
        if (handle != 0L) {
            // Reconnecting replaces the old handle. disconnect stops its recording and media first
            // and reports status 0.
            disconnect()
        }
        frameCount = 0L
        // Cleared so that requestVideo asks the new handle for media instead of returning early.
        mediaRequested = false
        handle = nvcP2PComm.AddNewP2PDevice(uid.trim(), user.trim(), password)
        check(handle != 0L) { "Native SDK could not create the camera connection" }
        callback.onConnectionStatus(currentStatus(), statusLabel(currentStatus()))
        return handle
    }

    @Synchronized
    fun requestVideo(): Int {
        require(handle != 0L) { "Camera is not connected" }
        if (mediaRequested) return 0
        val result = nvcP2PComm.reqP2PDeviceAVMedia(handle, MEDIA_VIDEO_ONLY)
        // Only a result of 0 sets the flag, so a failed request is tried again on the next call.
        mediaRequested = result == 0
        callback.onDiagnostic("request_video result=$result handle=$handle")
        return result
    }

    @Synchronized
    fun startMp4(file: File): Int {
        require(handle != 0L) { "Camera is not connected" }
        require(currentStatus() == STATUS_ONLINE) { "Camera is not online" }
        if (!mediaRequested) {
            // The nested call works because synchronized locks are reentrant on the same instance.
            val requestResult = requestVideo()
            require(requestResult == 0) { "Video request failed: $requestResult" }
        }
        // mkdirs returns false if the directory appeared in the meantime, so exists is checked
        // again before failing.
        file.parentFile?.let { if (!it.exists() && !it.mkdirs() && !it.exists()) error("Cannot create segment directory") }
        val result = nvcP2PComm.recordP2PDeviceStartWithType(
            handle,
            file.absolutePath,
            RECORD_TYPE_MP4_H264,
            0
        )
        callback.onDiagnostic("record_start result=$result path=${file.absolutePath}")
        return result
    }

    @Synchronized
    fun stopMp4(): Int {
        // Returns -1 when there is no connection, instead of calling the SDK with handle 0.
        if (handle == 0L) return -1
        val result = nvcP2PComm.recordP2PDeviceStop(handle)
        callback.onDiagnostic("record_stop result=$result handle=$handle")
        return result
    }

    @Synchronized
    fun recordStatus(): Int = if (handle == 0L) 0 else nvcP2PComm.getRecordStatus(handle)

    @Synchronized
    fun currentStatus(): Int = if (handle == 0L) 0 else nvcP2PComm.getP2PDeviceStatus(handle)

    @Synchronized
    fun lastError(): Int = if (handle == 0L) 0 else nvcP2PComm.getP2PDeviceLastError(handle)

    @Synchronized
    fun disconnect() {
        if (handle == 0L) return
        // Each teardown step is wrapped on its own, so one failure neither skips the others nor
        // prevents the handle reset.
        runCatching { nvcP2PComm.recordP2PDeviceStop(handle) }
        runCatching { nvcP2PComm.StopP2PDeviceAVMedia(handle) }
        runCatching { nvcP2PComm.closeDeviceConnection(handle) }
        handle = 0L
        mediaRequested = false
        callback.onConnectionStatus(0, statusLabel(0))
    }

    val isOnline: Boolean
        get() = currentStatus() == STATUS_ONLINE

    override fun onDeviceStatusChanged(handle: Long, status: Int) {
        // Drops events for an earlier handle, such as ones still arriving after a reconnect.
        if (handle != this.handle) return
        callback.onConnectionStatus(status, statusLabel(status))
    }

    override fun onRecordStatusChanged(handle: Long, path: String?, status: Int) {
        if (handle != this.handle) return
        callback.onRecordStatus(path, status)
    }

    override fun onVideoFrame(
        handle: Long,
        streamType: Int,
        frameRate: Int,
        videoStandard: Int,
        videoType: Int,
        dataLength: Int
    ) {
        if (handle != this.handle) return
        frameCount++
        // Report the first frame, then only every 24th one
        if (frameCount == 1L || frameCount % 24L == 0L) {
            callback.onVideoFrameCount(frameCount, frameRate, videoStandard)
        }
    }

    override fun onNativeDiagnostic(message: String) {
        callback.onDiagnostic(message)
    }

    private fun currentWifiIpAddress(): Int {
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Returns 0 when the service or its connection info is unavailable.
        return wifiManager?.connectionInfo?.ipAddress ?: 0
    }
}
