/*
 * Bridges a native peer-to-peer device library to Java. The static initializer loads ZGP2PComm,
 * the native declarations expose its commands, and the public static Callback_ and CallBack_
 * methods pass events to one process-wide Listener. Device status, record status and video events
 * go straight to the listener. Camera status, media-parameter, search, config and player-status
 * events become text messages that are logged and passed to onNativeDiagnostic, and the remaining
 * callbacks have empty bodies that drop their data. Callers register with setListener; until a
 * listener is set, every event except the logged ones is lost.
 */
package com.zenvonia.p2pComm;

import android.util.Log;

public final class nvcP2PComm {
    public static boolean m_bInitOK = false;
    public static boolean m_bNeedResetNetwork = false;
    public static boolean m_bUpdateIPAddr = false;
    public static int m_nCurrLocalIPAddr = 0;
    public static int m_nDecodeMode = 1;
    private static final String TAG = "ExternalP2P";

    static {
        // Runs once when the class is first used, before any native method can be called; if the
        // library cannot be found, loadLibrary throws UnsatisfiedLinkError and class
        // initialization fails.
        System.loadLibrary("ZGP2PComm");
    }

    /**
     * Methods run on whichever thread calls the static callback methods, since those methods
     * invoke the listener directly without switching threads.
     */
    public interface Listener {
        void onDeviceStatusChanged(long handle, int status);
        void onVideoFrame(long handle, int streamType, int frameRate, int videoStandard, int videoType, int dataLength);
        void onRecordStatusChanged(long handle, String path, int status);
        void onNativeDiagnostic(String message);
    }

    /**
     * Volatile so a listener set on one thread is seen by callbacks running on another; null means
     * forwarded events are dropped.
     */
    private static volatile Listener listener;

    private nvcP2PComm() {}

    public static void setListener(Listener value) {
        listener = value;
    }

    public static void Callback_OnP2PDeviceStatusChanged(long deviceHandle, int status) {
        // Reads the field once into a local, so a concurrent setListener(null) between the null
        // check and the call cannot cause a NullPointerException; every forwarding method uses the
        // same pattern.
        Listener target = listener;
        if (target != null) target.onDeviceStatusChanged(deviceHandle, status);
    }

    public static void Callback_OnP2PDevRecordStatusChanged(long deviceHandle, String path, int status) {
        Listener target = listener;
        if (target != null) target.onRecordStatusChanged(deviceHandle, path, status);
    }

    public static void Callback_OnCamDeviceStatusChanged(int deviceId, int status) {
        notifyDiagnostic("camera_status device=" + deviceId + " status=" + status);
    }

    public static void Callback_OnP2PDevMediaParamsChanged(long handle) {
        notifyDiagnostic("media_params_changed handle=" + handle);
    }

    public static void Callback_OnP2PDevRecvVideoData(long deviceHandle, int streamType, int frameRate, int videoStandard, int videoType, int length, int timestamp, byte[] data, byte[] params1, byte[] params2) {
        Listener target = listener;
        // Only stream metadata and the length reach the listener; the timestamp and the data,
        // params1 and params2 arrays are not passed on, so listeners never see frame bytes.
        if (target != null) target.onVideoFrame(deviceHandle, streamType, frameRate, videoStandard, videoType, length);
    }

    public static void Callback_OnP2PDevRecvAudioData(long deviceHandle, int channel, int length, byte[] data) {}
    public static void Callback_OnRecvP2PDevImageFrame(long deviceHandle, int frameIndex, int width, int height, int imageType, int quality, int length, int timestamp, int extra, byte[] data) {}
    /**
     * Only the uid and result code are reported; status, channel, frame rate, resolution, media
     * type and auth model are dropped.
     */
    public static void Callback_OnRecvP2PDevSehResult(String uid, int status, int channel, int frameRate, int resolution, int mediaType, int authModel, int result) {
        notifyDiagnostic("search_result uid=" + uid + " result=" + result);
    }
    public static void Callback_OnP2PDevRecvOtherData(long deviceHandle, int dataType, byte[] data) {}
    public static void CallBack_OnRecvP2PDevConfigData(long handle, int dataType) {
        notifyDiagnostic("config_data handle=" + handle + " type=" + dataType);
    }
    public static void CallBack_OnP2PDevDownloadEvent(long handle, int type, String path, int current, int total) {}
    public static void CallBack_OnRecvCloudPlayerFrameData(long handle, int streamType, byte[] data, int dataLength, int width, int height, byte[] sps, byte[] pps, int frameType, int timestamp, int value1, int value2) {}
    public static void CallBack_OnRecvP2PPlayerFrameData(int handle, int deviceId, byte[] data, int frameLength, int frameIndex, int width, byte[] videoData, byte[] audioData, int audioLength, int channelCount) {}
    public static void CallBack_OnRecvP2PPlayerStatueChanged(int handle, int code) {
        notifyDiagnostic("player_status player=" + handle + " status=" + code);
    }
    public static void CallBack_OnRecvP2PSDCardPlayFrame(long handle, int player, int streamType, byte[] data, int dataLength, int width, int height, byte[] sps, byte[] pps, int frameType, int timestamp) {}

    /**
     * Logs at debug level under the ExternalP2P tag even when no listener is registered, then
     * forwards the same text.
     */
    private static void notifyDiagnostic(String message) {
        Log.d(TAG, message);
        Listener target = listener;
        if (target != null) target.onNativeDiagnostic(message);
    }

    /**
     * Signatures only; argument meaning and return codes are defined by the native implementation
     * in the library loaded above.
     */
    public static native int InitP2PServer(String licenseInfo, String authToken, String sehServer, String authInfo, short port, int localIpAddress);
    public static native void DestoryP2PComm();
    public static native long AddNewP2PDevice(String uid, String user, String password);
    public static native int StartSehP2PDeviceStatus();
    public static native int setH264DecoderMode(int mode);
    public static native long setP2PDevParam(long deviceParam, long paramType, long value);
    public static native int StopP2PDeviceAVMedia(long deviceHandle);
    public static native int recordP2PDeviceStartWithType(long deviceHandle, String fileName, int bFullName, int recordType);
    public static native int recordP2PDeviceStop(long deviceHandle);
    public static native int getP2PDeviceStatus(long deviceHandle);
    public static native int getP2PDeviceLastError(long deviceHandle);
    public static native int resetP2PDeviceLastError(long deviceHandle);
    public static native int reqP2PDeviceAVMedia(long deviceHandle, int streamCount);
    public static native int getRecordStatus(long deviceHandle);
    public static native int closeDeviceConnection(long deviceHandle);
}
