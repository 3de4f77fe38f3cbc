/*
 * Turns one captured asset file plus its capture details into a set of sealed evidence JSON
 * documents. build hashes the asset and assembles a metadata object. It canonicalizes that object
 * with JcsCanonicalizer, then hashes and signs the canonical text with a keystore key. From those
 * values it derives a vault record, whose canonical hash ties the seal, local verify and index row
 * together. The vault record, seal, local verify and index row all carry the same evidence id,
 * asset hash, meta hash and sealed_at value, so each can be cross-checked against the others.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public final class MobilCamSealBuilder {

    /**
     * Schema tags for schema_version: META_SCHEMA goes on the metadata, SEAL_SCHEMA on the vault
     * record and its seal copy, and VERIFY_SCHEMA on the local verify document.
     */
    public static final String META_SCHEMA = "shotiq.mobilcam.meta.v1";
    public static final String SEAL_SCHEMA = "shotiq.mobilcam.seal.v1";
    public static final String VERIFY_SCHEMA = "shotiq.mobilcam.local_verify.v1";

    private MobilCamSealBuilder() {}

    /**
     * Result of build. The string fields repeat values already embedded in the JSON documents, so
     * callers can read them without parsing. locationTrackJson is the caller's own input object,
     * not a copy, and locationTrackHash is null when no track was given.
     */
    public static final class SealDocuments {
        public String evidenceId;
        public String assetSha256;
        public String metaHash;
        public String deviceSignature;
        public String keyId;
        public String sealedAt;

        public JSONObject metaJson;
        public JSONObject localVerifyJson;
        public JSONObject sealJson;
        public JSONObject locationTrackJson;
        public String locationTrackHash;
        public JSONObject indexRowJson;

        /**
         * SHA-256 hex of the canonical vault record, taken before vault_record_hash is added, so
         * the hash never covers itself.
         */
        public String vaultRecordHash;
    }

    /**
     * Capture details filled in by the caller. Null fields are left out of the documents unless
     * build substitutes a default: the vehicle and device ids come from MobilCamDeviceConfig, and
     * there are fallbacks for capture time, asset type, content id, file name, byte size, camera
     * type and model, recording mode and location reason. Wherever valueOr is used, a blank string
     * counts as missing.
     */
    public static final class EvidenceMetaInput {
        public String vehicleId;
        public String deviceId;
        public String missionId;
        public JSONObject marketplaceMission;
        public String sessionId;
        public String captureId;
        public String captureNonce;
        public String contentId;
        /**
         * Defaults to image. A value equal to video ignoring case, or a non-null durationMs, makes
         * build emit the video block.
         */
        public String assetType = "image";
        public Integer segmentNo;
        public String segmentTimeStart;
        public String segmentTimeEnd;
        public Long segmentDurationTargetMs;
        public String segmentEndReason;
        public Boolean segmentEndedEarly;
        public Long locationTrackIntervalTargetMs;
        /**
         * Optional track object. It is hashed in canonical form, and its location_bounds child, if
         * present, is copied into the index row.
         */
        public JSONObject locationTrackJson;

        public String capturedAt;
        public String mimeType;
        public Long assetBytes;
        public Integer width;
        public Integer height;
        public Double aspectRatio;
        public Long durationMs;
        public Boolean videoRemux;
        public String videoCodec;
        public String recordingMode;
        public String originalFileName;
        public File sourceFile;

        public String cameraType;
        public String cameraModel;
        public String lens;
        public String lensFacing;
        public String lensLabel;
        public String cameraId;
        public String externalCameraUid;
        public String cameraTransport;
        public String software;
        public String frameMode;
        public Boolean frameApplied;
        public Double frameTargetAspect;

        /**
         * locationStatus and locationReason are read only when lat or lng is missing, to choose
         * the unavailable reason.
         */
        public String locationStatus;
        public String locationReason;
        public Double lat;
        public Double lng;
        public Float accuracyM;
        public String locationProvider;
        public Long locationTimeMs;
    }

    /**
     * Throws IllegalArgumentException on null input or a missing sealed file, and hashing or
     * signing failures propagate, so no partial SealDocuments is returned. Order matters here:
     * meta must be complete before it is canonicalized, hashed and signed, and the vault record
     * must be complete before its hash is taken, because later edits would not be covered.
     */
    public static SealDocuments build(Context context, EvidenceMetaInput input, File sealedAssetFile) throws Exception {
        if (input == null) throw new IllegalArgumentException("input is null");
        if (sealedAssetFile == null || !sealedAssetFile.exists()) {
            throw new IllegalArgumentException("sealed asset not found");
        }

        // Built from the trimmed caller capturedAt or, when that is blank, the current time; see
        // buildEvidenceId.
        String evidenceId = buildEvidenceId(input.capturedAt);
        String vehicleId = valueOr(input.vehicleId, MobilCamDeviceConfig.vehicleId(context));
        String deviceId = valueOr(input.deviceId, MobilCamDeviceConfig.deviceId(context));
        String capturedAt = valueOr(input.capturedAt, nowIsoUtc());
        // Taken once, so every document built below carries the same sealed_at.
        String sealedAt = nowIsoUtc();

        // Hash of the bytes of sealedAssetFile as it is on disk now.
        String assetSha256 = HashUtil.sha256HexOfFile(sealedAssetFile);

        JSONObject meta = new JSONObject();
        meta.put("schema_version", META_SCHEMA);
        meta.put("evidence_id", evidenceId);
        meta.put("content_id", valueOr(input.contentId, evidenceId));
        meta.put("vehicle_id", vehicleId);
        meta.put("device_id", deviceId);
        meta.put("asset_type", valueOr(input.assetType, "image"));
        meta.put("captured_at", capturedAt);
        // Embedded as returned by MarketplaceTrustedTime.evidence, so it becomes part of the
        // signed canonical text.
        meta.put("trusted_time_context", MarketplaceTrustedTime.evidence(context));
        meta.put("asset_sha256", assetSha256);
        meta.put("original_file_name", valueOr(input.originalFileName, sealedAssetFile.getName()));
        putIfNotNull(meta, "mime_type", input.mimeType);
        // Falls back to the sealed file's length when the caller gave none, so asset_bytes is
        // always present.
        putIfNotNull(meta, "asset_bytes", input.assetBytes == null ? sealedAssetFile.length() : input.assetBytes);
        putIfNotNull(meta, "width", input.width);
        putIfNotNull(meta, "height", input.height);
        putIfNotNull(meta, "aspect_ratio", input.aspectRatio);
        putIfNotNull(meta, "mission_id", input.missionId);
        putIfNotNull(meta, "marketplace_mission", input.marketplaceMission);
        putIfNotNull(meta, "session_id", input.sessionId);
        putIfNotNull(meta, "capture_id", input.captureId);
        putIfNotNull(meta, "capture_nonce", input.captureNonce);
        String locationTrackHash = null;
        JSONObject locationTrackBounds = null;
        // The track is canonicalized before hashing so the hash does not depend on key order. The
        // same hash can then appear in the meta video block, the vault record, local verify and
        // the index row.
        if (input.locationTrackJson != null) {
            String canonicalLocationTrack = JcsCanonicalizer.canonicalize(input.locationTrackJson);
            locationTrackHash = HashUtil.sha256HexOfText(canonicalLocationTrack);
            locationTrackBounds = input.locationTrackJson.optJSONObject("location_bounds");
        }
        // Entered for video assets or whenever a duration is given. For example, assetType Video
        // with a null durationMs qualifies, and so does assetType image with durationMs 5000. The
        // container is always written as mp4.
        if ("video".equalsIgnoreCase(valueOr(input.assetType, "")) || input.durationMs != null) {
            JSONObject video = new JSONObject();
            putIfNotNull(video, "duration_ms", input.durationMs);
            video.put("container", "mp4");
            video.put("recording_mode", valueOr(input.recordingMode, "manual_short_clip"));
            putIfNotNull(video, "segment_no", input.segmentNo);
            putIfNotNull(video, "segment_time_start", input.segmentTimeStart);
            putIfNotNull(video, "segment_time_end", input.segmentTimeEnd);
            putIfNotNull(video, "segment_duration_target_ms", input.segmentDurationTargetMs);
            putIfNotNull(video, "segment_end_reason", input.segmentEndReason);
            putIfNotNull(video, "segment_ended_early", input.segmentEndedEarly);
            putIfNotNull(video, "location_track_interval_target_ms", input.locationTrackIntervalTargetMs);
            putIfNotNull(video, "codec", input.videoCodec);
            putIfNotNull(video, "remux_without_reencode", input.videoRemux);
            // The track is not embedded in meta; it is referenced by file name and hash. When this
            // block is skipped, meta carries no track reference even if a track was given.
            if (locationTrackHash != null) {
                JSONObject locationTrackRef = new JSONObject();
                locationTrackRef.put("ref", "location_track.json");
                locationTrackRef.put("sha256", locationTrackHash);
                putIfNotNull(locationTrackRef, "track_interval_target_ms", input.locationTrackIntervalTargetMs);
                video.put("location_track", locationTrackRef);
            }
            meta.put("video", video);
        }

        JSONObject location = new JSONObject();
        // Both coordinates are required, so a lat with a null lng is reported as unavailable.
        boolean hasLocation = input.lat != null && input.lng != null;
        if (hasLocation) {
            location.put("status", "available");
            location.put("lat", input.lat);
            location.put("lng", input.lng);
            putIfNotNull(location, "accuracy_m", input.accuracyM);
            putIfNotNull(location, "provider", input.locationProvider);
            putIfNotNull(location, "location_time_ms", input.locationTimeMs);
        } else {
            location.put("status", "unavailable");
            // The reason falls through locationReason, then locationStatus, then the fixed text
            // last_location_null. The index row repeats this same chain.
            location.put("reason", valueOr(input.locationReason, valueOr(input.locationStatus, "last_location_null")));
        }
        meta.put("location", location);

        JSONObject camera = new JSONObject();
        camera.put("camera_type", valueOr(input.cameraType, "mobile_camerax"));
        camera.put("camera_model", valueOr(input.cameraModel, Build.MODEL));
        putIfNotNull(camera, "lens", input.lens);
        putIfNotNull(camera, "lens_facing", input.lensFacing);
        putIfNotNull(camera, "lens_label", input.lensLabel);
        putIfNotNull(camera, "camera_id", input.cameraId);
        putIfNotNull(camera, "external_camera_uid", input.externalCameraUid);
        putIfNotNull(camera, "transport", input.cameraTransport);
        putIfNotNull(camera, "software", input.software);
        meta.put("capture_device", camera);
        JSONObject frame = new JSONObject();
        putIfNotNull(frame, "frame_mode", input.frameMode);
        putIfNotNull(frame, "frame_applied", input.frameApplied);
        putIfNotNull(frame, "frame_target_aspect", input.frameTargetAspect);
        // capture_frame is omitted entirely when no frame field was set, rather than written as an
        // empty object.
        if (frame.length() > 0) meta.put("capture_frame", frame);

        // Both the meta hash and the signature are taken over this canonical text, so a verifier
        // must canonicalize the meta JSON the same way to check either one.
        String canonicalMeta = JcsCanonicalizer.canonicalize(meta);
        String metaHash = HashUtil.sha256HexOfText(canonicalMeta);

        KeystoreSigner signer = new KeystoreSigner();
        signer.ensureKeyExists();
        byte[] sig = signer.signSha256WithEcdsa(canonicalMeta.getBytes(StandardCharsets.UTF_8));
        // URL-safe Base64 with no padding and no line breaks. The same string is stored in the
        // vault record, the local verify signature block and SealDocuments.
        String sigB64u = Base64.encodeToString(sig, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        JSONObject vaultRecord = new JSONObject();
        vaultRecord.put("schema_version", SEAL_SCHEMA);
        vaultRecord.put("evidence_id", evidenceId);
        vaultRecord.put("vehicle_id", vehicleId);
        vaultRecord.put("device_id", deviceId);
        vaultRecord.put("asset_sha256", assetSha256);
        vaultRecord.put("meta_hash", metaHash);
        putIfNotNull(vaultRecord, "location_track_hash", locationTrackHash);
        vaultRecord.put("device_signature", sigB64u);
        vaultRecord.put("sealed_at", sealedAt);
        vaultRecord.put("seal_status", "sealed");

        // Hashed before vault_record_hash exists. To recheck it, a verifier drops that key from
        // the seal and canonicalizes the remaining fields.
        String vaultRecordHash = HashUtil.sha256HexOfText(JcsCanonicalizer.canonicalize(vaultRecord));

        JSONObject signature = new JSONObject();
        signature.put("kid", signer.getKeyId());
        // alg is fixed to ES256 to match the ECDSA-over-SHA-256 signing call above.
        signature.put("alg", "ES256");
        signature.put("sig", sigB64u);

        JSONObject localVerify = new JSONObject();
        localVerify.put("schema_version", VERIFY_SCHEMA);
        localVerify.put("evidence_id", evidenceId);
        localVerify.put("asset_sha256", assetSha256);
        localVerify.put("meta_hash", metaHash);
        putIfNotNull(localVerify, "location_track_hash", locationTrackHash);
        localVerify.put("device_signature", signature);
        localVerify.put("vault_record_hash", vaultRecordHash);
        localVerify.put("sealed_at", sealedAt);
        localVerify.put("seal_status", "sealed");

        // Copied through its string form, so the added vault_record_hash lands only in seal and
        // vaultRecord stays exactly as it was hashed.
        JSONObject seal = new JSONObject(vaultRecord.toString());
        seal.put("vault_record_hash", vaultRecordHash);

        JSONObject indexRow = new JSONObject();
        indexRow.put("evidence_id", evidenceId);
        indexRow.put("vehicle_id", vehicleId);
        indexRow.put("device_id", deviceId);
        indexRow.put("asset_type", valueOr(input.assetType, "image"));
        indexRow.put("captured_at", capturedAt);
        indexRow.put("location_status", hasLocation ? "available" : "unavailable");
        // Set only when location is unavailable, using the same fallback chain as meta. lat, lng
        // and accuracy below are simply omitted when null.
        putIfNotNull(indexRow, "location_reason", hasLocation ? null : valueOr(input.locationReason, valueOr(input.locationStatus, "last_location_null")));
        putIfNotNull(indexRow, "lat", input.lat);
        putIfNotNull(indexRow, "lng", input.lng);
        putIfNotNull(indexRow, "accuracy_m", input.accuracyM);
        putIfNotNull(indexRow, "duration_ms", input.durationMs);
        putIfNotNull(indexRow, "recording_mode", input.recordingMode);
        putIfNotNull(indexRow, "session_id", input.sessionId);
        putIfNotNull(indexRow, "capture_id", input.captureId);
        putIfNotNull(indexRow, "content_id", valueOr(input.contentId, evidenceId));
        putIfNotNull(indexRow, "segment_no", input.segmentNo);
        putIfNotNull(indexRow, "time_start", input.segmentTimeStart);
        putIfNotNull(indexRow, "time_end", input.segmentTimeEnd);
        putIfNotNull(indexRow, "segment_duration_target_ms", input.segmentDurationTargetMs);
        putIfNotNull(indexRow, "segment_end_reason", input.segmentEndReason);
        putIfNotNull(indexRow, "segment_ended_early", input.segmentEndedEarly);
        putIfNotNull(indexRow, "location_track_interval_target_ms", input.locationTrackIntervalTargetMs);
        putIfNotNull(indexRow, "location_track_hash", locationTrackHash);
        if (locationTrackBounds != null) indexRow.put("location_bounds", locationTrackBounds);
        indexRow.put("asset_sha256", assetSha256);
        indexRow.put("meta_hash", metaHash);
        indexRow.put("vault_record_hash", vaultRecordHash);
        // Relative vault path keyed by evidence id. upload_status starts as local_only.
        indexRow.put("vault_path", "evidence/" + evidenceId);
        indexRow.put("upload_status", "local_only");
        indexRow.put("sealed_at", sealedAt);

        SealDocuments out = new SealDocuments();
        out.evidenceId = evidenceId;
        out.assetSha256 = assetSha256;
        out.metaHash = metaHash;
        out.deviceSignature = sigB64u;
        out.keyId = signer.getKeyId();
        out.sealedAt = sealedAt;
        out.vaultRecordHash = vaultRecordHash;
        out.metaJson = meta;
        out.localVerifyJson = localVerify;
        out.sealJson = seal;
        out.locationTrackJson = input.locationTrackJson;
        out.locationTrackHash = locationTrackHash;
        out.indexRowJson = indexRow;
        return out;
    }

    /**
     * Millisecond UTC timestamp in the pattern yyyy-MM-ddTHH:mm:ss.SSS followed by a literal Z. A
     * new formatter is made per call because SimpleDateFormat instances are not thread-safe to
     * share.
     */
    public static String nowIsoUtc() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Removes colons, hyphens, dots and Z and turns T into an underscore, so
     * yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyyMMdd_HHmmssSSS. It then appends the first 8 hex
     * characters of a random UUID, so two captures in the same millisecond still get distinct ids
     * unless those 8 characters coincide.
     */
    private static String buildEvidenceId(String capturedAt) {
        String base = valueOr(capturedAt, nowIsoUtc())
                .replace(":", "")
                .replace("-", "")
                .replace(".", "")
                .replace("T", "_")
                .replace("Z", "");
        return "ev_" + base + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Keeps optional keys absent instead of writing them as JSON null.
     */
    private static void putIfNotNull(JSONObject obj, String key, Object value) throws Exception {
        if (value != null) obj.put(key, value);
    }

    /**
     * Trims v and returns it if anything remains; a null or whitespace-only v yields the fallback,
     * and a null fallback yields an empty string. For example, "  abc " gives abc, and "   " with
     * fallback image gives image.
     */
    private static String valueOr(String v, String fallback) {
        String trimmed = v == null ? "" : v.trim();
        if (!trimmed.isEmpty()) return trimmed;
        return fallback == null ? "" : fallback;
    }
}
