package me.quameren.shotiq.hub;

import org.json.JSONObject;

/**
 * The core of the signed evidence payload (shotiq_sig.payload). The caller adds the device and
 * camera context and signs the JCS form of the result.
 */
public final class EvidencePayloadBuilder {
    private EvidencePayloadBuilder() {}

    public static JSONObject buildPayload(
            String missionId,
            String assetType,
            String captureNonce,
            String sessionId,
            String capturedAt,
            String hashOriginal
    ) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("mission_id", missionId == null ? JSONObject.NULL : missionId);
        payload.put("asset_type", assetType == null ? JSONObject.NULL : assetType);
        payload.put("capture_nonce", captureNonce == null ? JSONObject.NULL : captureNonce);
        payload.put("session_id", sessionId == null ? JSONObject.NULL : sessionId);
        payload.put("captured_at", capturedAt == null ? JSONObject.NULL : capturedAt);
        payload.put("hash_original", hashOriginal == null ? JSONObject.NULL : hashOriginal);
        return payload;
    }
}
