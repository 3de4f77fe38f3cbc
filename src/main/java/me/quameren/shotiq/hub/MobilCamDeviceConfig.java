package me.quameren.shotiq.hub;

import android.content.Context;

/**
 * Device identity.
 *
 * vehicle_id is always empty; the device id comes from the operator store, with a fixed
 * fallback when it cannot be read.
 */
public final class MobilCamDeviceConfig {
    public static final String DEFAULT_VEHICLE_ID = "vehicle_demo_001";
    public static final String DEFAULT_DEVICE_ID = "mobilcam_device_001";

    private MobilCamDeviceConfig() {
    }

    public static String vehicleId(Context context) {
        return "";
    }

    /**
     * The stored id is trimmed; a blank id or any exception, including a failure to persist a new
     * id, yields DEFAULT_DEVICE_ID.
     */
    public static String deviceId(Context context) {
        try {
            String fromLogin = MobilCamOperatorStore.getOrCreateDeviceId(context);
            return !trim(fromLogin).isEmpty() ? trim(fromLogin) : DEFAULT_DEVICE_ID;
        } catch (Exception ignored) {
            return DEFAULT_DEVICE_ID;
        }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
