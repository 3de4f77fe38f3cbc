/*
 * Carries the metadata for one capture upload and converts it into a JSON object with snake_case
 * keys. Every field is set once in the constructor and never changed, and toJson reads them in a
 * fixed order. Most nullable fields are written as explicit JSON null, so their keys are always
 * present, while the primitive reviq user id is always written as a number.
 */
package me.quameren.shotiq.hub;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPayload {
    public final String missionId;
    public final String captureId;
    public final String assetType;
    public final String capturedAt;
    public final String tmt;
    public final String authId;
    public final String hashOriginal;
    public final String hashOverlay;
    public final Double locationLat;
    public final Double locationLng;
    public final Float locationAccuracyM;
    public final Long assetBytes;
    public final Integer imageWidth;
    public final Integer imageHeight;
    public final Double imageAspectRatio;
    public final String mimeType;
    public final String captureFrameMode;
    public final Boolean captureFrameApplied;
    public final Double captureFrameTargetAspect;
    /**
     * A primitive, so it cannot be null and is always serialized.
     */
    public final long reviqUserId;

    /**
     * Takes twenty arguments in field order and stores them without validation, so any range
     * rules, such as valid coordinates, must be enforced by the caller.
     */
    public UploadPayload(
            String missionId,
            String captureId,
            String assetType,
            String capturedAt,
            String tmt,
            String authId,
            String hashOriginal,
            String hashOverlay,
            Double locationLat,
            Double locationLng,
            Float locationAccuracyM,
            Long assetBytes,
            Integer imageWidth,
            Integer imageHeight,
            Double imageAspectRatio,
            String mimeType,
            String captureFrameMode,
            Boolean captureFrameApplied,
            Double captureFrameTargetAspect,
            long reviqUserId
    ) {
        this.missionId = missionId;
        this.captureId = captureId;
        this.assetType = assetType;
        this.capturedAt = capturedAt;
        this.tmt = tmt;
        this.authId = authId;
        this.hashOriginal = hashOriginal;
        this.hashOverlay = hashOverlay;
        this.locationLat = locationLat;
        this.locationLng = locationLng;
        this.locationAccuracyM = locationAccuracyM;
        this.assetBytes = assetBytes;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageAspectRatio = imageAspectRatio;
        this.mimeType = mimeType;
        this.captureFrameMode = captureFrameMode;
        this.captureFrameApplied = captureFrameApplied;
        this.captureFrameTargetAspect = captureFrameTargetAspect;
        this.reviqUserId = reviqUserId;
    }

    /**
     * Throws JSONException when a number is NaN or infinite, for example a non-finite aspect ratio
     * or coordinate.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // The first seven strings are passed as they are, and org.json's put removes the key for a
        // null value, so a null among them leaves its key out instead of writing JSON null.
        o.put("mission_id", missionId);
        o.put("capture_id", captureId);
        o.put("asset_type", assetType);
        o.put("captured_at", capturedAt);
        o.put("tmt", tmt);
        o.put("auth_id", authId);
        o.put("hash_original", hashOriginal);
        o.put("hash_overlay", hashOverlay == null ? JSONObject.NULL : hashOverlay);
        o.put("location_lat", locationLat == null ? JSONObject.NULL : locationLat);
        o.put("location_lng", locationLng == null ? JSONObject.NULL : locationLng);
        o.put("location_accuracy_m", locationAccuracyM == null ? JSONObject.NULL : locationAccuracyM);
        // The same byte count goes under three keys, which are all set or all null together.
        if (assetBytes == null) {
            o.put("asset_bytes", JSONObject.NULL);
            o.put("file_size_bytes", JSONObject.NULL);
            o.put("content_length_bytes", JSONObject.NULL);
        } else {
            o.put("asset_bytes", assetBytes);
            o.put("file_size_bytes", assetBytes);
            o.put("content_length_bytes", assetBytes);
        }
        o.put("image_width", imageWidth == null ? JSONObject.NULL : imageWidth);
        o.put("image_height", imageHeight == null ? JSONObject.NULL : imageHeight);
        o.put("image_aspect_ratio", imageAspectRatio == null ? JSONObject.NULL : imageAspectRatio);
        o.put("mime_type", mimeType == null ? JSONObject.NULL : mimeType);
        o.put("capture_frame_mode", captureFrameMode == null ? JSONObject.NULL : captureFrameMode);
        o.put("capture_frame_applied", captureFrameApplied == null ? JSONObject.NULL : captureFrameApplied);
        o.put("capture_frame_target_aspect", captureFrameTargetAspect == null ? JSONObject.NULL : captureFrameTargetAspect);
        // Written as a JSON number, so a value of 0 is sent as 0, not null.
        o.put("reviq_user_id", reviqUserId);
        return o;
    }
}
