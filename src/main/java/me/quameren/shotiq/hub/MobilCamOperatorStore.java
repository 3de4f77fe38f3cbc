/*
 * Stores the operator's login fields and a generated device id in one private SharedPreferences
 * file. saveLogin and clearLogin touch only the login fields, so the device id survives logout.
 * get reads everything back, using empty strings for missing values. The device id is created
 * once; later calls return the stored value.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Operator identity store.
 *
 * Keeps the device-side login state and a persistent generated device id.
 */
public final class MobilCamOperatorStore {
    private static final String PREF = "shotiq_vaultcam_operator_identity";
    private static final String KEY_OPERATOR_ID = "operator_id";
    private static final String KEY_EMAIL_ADD = "email_add";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LAST_LOGIN_AT = "last_login_at";

    private MobilCamOperatorStore() {
    }

    /**
     * Calls getOrCreateDeviceId, so reading the identity may write a new device id and throws if
     * that write fails.
     */
    public static OperatorIdentity get(Context context) {
        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return new OperatorIdentity(
                pref.getString(KEY_OPERATOR_ID, ""),
                pref.getString(KEY_EMAIL_ADD, ""),
                getOrCreateDeviceId(context),
                pref.getString(KEY_LAST_LOGIN_AT, "")
        );
    }

    public static void clearLogin(Context context) {
        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        pref.edit()
                .remove(KEY_OPERATOR_ID)
                .remove(KEY_EMAIL_ADD)
                .remove(KEY_LAST_LOGIN_AT)
                .apply();
    }

    /**
     * Values are trimmed and null becomes an empty string; apply writes asynchronously. The device
     * id is created here if it is not stored yet.
     */
    public static void saveLogin(Context context, String operatorId, String emailAdd, String lastLoginAt) {
        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        pref.edit()
                .putString(KEY_OPERATOR_ID, safe(operatorId))
                .putString(KEY_EMAIL_ADD, safe(emailAdd))
                .putString(KEY_LAST_LOGIN_AT, safe(lastLoginAt))
                .apply();
        getOrCreateDeviceId(context);
    }

    /**
     * synchronized so two first calls cannot store different ids. commit is used rather than apply
     * so a failed write throws instead of returning an id that would change on the next call. A
     * new id is "vaultcam_device_" plus the first 16 hex digits of a random UUID with dashes
     * removed.
     */
    public static synchronized String getOrCreateDeviceId(Context context) {
        SharedPreferences pref = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String deviceId = pref.getString(KEY_DEVICE_ID, "");
        // A stored id is returned trimmed; only a missing or blank value produces a new one.
        if (deviceId != null && !deviceId.trim().isEmpty()) return deviceId.trim();

        deviceId = "vaultcam_device_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        boolean saved = pref.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        if (!saved) throw new IllegalStateException("Device identity persistence failed");
        return deviceId;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    public static final class OperatorIdentity {
        public final String operatorId;
        public final String emailAdd;
        public final String deviceId;
        public final String lastLoginAt;

        OperatorIdentity(String operatorId, String emailAdd, String deviceId, String lastLoginAt) {
            this.operatorId = operatorId == null ? "" : operatorId;
            this.emailAdd = emailAdd == null ? "" : emailAdd;
            this.deviceId = deviceId == null ? "" : deviceId;
            this.lastLoginAt = lastLoginAt == null ? "" : lastLoginAt;
        }

        /**
         * Both operator id and email must be non-blank; a device id alone does not count as logged
         * in.
         */
        public boolean isLoggedIn() {
            return !operatorId.trim().isEmpty() && !emailAdd.trim().isEmpty();
        }
    }
}
