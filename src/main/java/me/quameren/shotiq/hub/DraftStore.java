/*
 * Keeps the draft as one JSON object whose keys are mission_id, session_id, session_nonce,
 * atid_seed and an items array. save builds that object from a DraftState, calling toJson on each
 * nested CapturedItem, and writes it. load parses it back, calling fromJson per entry, and clear
 * deletes the file. The typed read helpers at the bottom map both a missing key and a JSON null to
 * a Java null, which is how optional capture fields round-trip. The nested CapturedItem is a
 * separate type from the package-level CapturedItem and has its own field set, such as the camera
 * and location-provider fields.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The camera draft: one persisted session (mission, session, nonce, ATID seed) and its captures,
 * oldest first, kept as JSON under the app's files dir so captures survive leaving the screen and
 * a restart. load gives null when no draft is saved. Every access locks on the class, since the UI
 * thread, the camera executors and the upload coordinator all use it.
 */
public final class DraftStore {
    /**
     * The temporary file used by save is this name plus ".tmp" in the same files dir, so the
     * rename stays within one directory.
     */
    private static final String FILE_NAME = "camera_draft.json";

    private DraftStore() {}

    /**
     * A plain mutable holder with public fields. items starts empty, but callers may replace it,
     * even with null; save tolerates a null list and null entries.
     */
    public static class DraftState {
        public String missionId;
        public String sessionId;
        public String sessionNonce;
        public String atidSeed;
        public List<CapturedItem> items = new ArrayList<>();

        public DraftState() {}
    }

    /**
     * The persisted form of a capture. All fields are final except assetType, which fromJson sets
     * after construction because no constructor takes it.
     */
    public static class CapturedItem {
        public final String contentId;
        public final File file;
        public final String hashOriginal;
        public final String capturedAtIso;
        public final String captureId;
        public final String captureNonce;
        public final String atid;
        public final Double locationLat;
        public final Double locationLng;
        public final Float locationAccuracyM;
        public final Long locationTimeMs;
        public final String locationProvider;
        public final Long assetBytes;
        public final Integer imageWidth;
        public final Integer imageHeight;
        public final Double imageAspectRatio;
        public final String mimeType;
        public final String captureFrameMode;
        public final Boolean captureFrameApplied;
        public final Double captureFrameTargetAspect;
        public final String cameraType;
        public final String cameraModel;
        public final String cameraLens;
        public final String cameraLensFacing;
        public final String cameraLensLabel;
        public final String cameraId;
        public final String software;
        /** Set only when the saved draft names it; readers otherwise infer it from mime, id or file name. */
        public String assetType;

        /**
         * Sets all 15 trailing metadata fields, from assetBytes to software, to null by delegating
         * to the full constructor; assetType also stays null.
         */
        public CapturedItem(
                String contentId,
                File file,
                String hashOriginal,
                String capturedAtIso,
                String captureId,
                String captureNonce,
                String atid,
                Double locationLat,
                Double locationLng,
                Float locationAccuracyM,
                Long locationTimeMs,
                String locationProvider
        ) {
            this(contentId, file, hashOriginal, capturedAtIso, captureId, captureNonce, atid, locationLat, locationLng, locationAccuracyM, locationTimeMs, locationProvider,
                    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        }

        /**
         * Assigns every argument unchanged, with no validation, so null is allowed for each field.
         */
        public CapturedItem(
                String contentId,
                File file,
                String hashOriginal,
                String capturedAtIso,
                String captureId,
                String captureNonce,
                String atid,
                Double locationLat,
                Double locationLng,
                Float locationAccuracyM,
                Long locationTimeMs,
                String locationProvider,
                Long assetBytes,
                Integer imageWidth,
                Integer imageHeight,
                Double imageAspectRatio,
                String mimeType,
                String captureFrameMode,
                Boolean captureFrameApplied,
                Double captureFrameTargetAspect,
                String cameraType,
                String cameraModel,
                String cameraLens,
                String cameraLensFacing,
                String cameraLensLabel,
                String cameraId,
                String software
        ) {
            this.contentId = contentId;
            this.file = file;
            this.hashOriginal = hashOriginal;
            this.capturedAtIso = capturedAtIso;
            this.captureId = captureId;
            this.captureNonce = captureNonce;
            this.atid = atid;
            this.locationLat = locationLat;
            this.locationLng = locationLng;
            this.locationAccuracyM = locationAccuracyM;
            this.locationTimeMs = locationTimeMs;
            this.locationProvider = locationProvider;
            this.assetBytes = assetBytes;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.imageAspectRatio = imageAspectRatio;
            this.mimeType = mimeType;
            this.captureFrameMode = captureFrameMode;
            this.captureFrameApplied = captureFrameApplied;
            this.captureFrameTargetAspect = captureFrameTargetAspect;
            this.cameraType = cameraType;
            this.cameraModel = cameraModel;
            this.cameraLens = cameraLens;
            this.cameraLensFacing = cameraLensFacing;
            this.cameraLensLabel = cameraLensLabel;
            this.cameraId = cameraId;
            this.software = software;
        }

        /**
         * On the platform's org.json, put with a null value stores no key, so null fields are
         * simply absent from the file. On reading, fromJson's helpers treat an absent key as null
         * again. Any exception raised here reaches save, which then returns false.
         */
        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("content_id", contentId);
            // Only the absolute path is kept. fromJson rebuilds a File from it without checking
            // that the file still exists.
            o.put("file", file == null ? null : file.getAbsolutePath());
            o.put("hash_original", hashOriginal);
            o.put("captured_at", capturedAtIso);
            o.put("capture_id", captureId);
            o.put("capture_nonce", captureNonce);
            o.put("atid", atid);
            o.put("location_lat", locationLat);
            o.put("location_lng", locationLng);
            o.put("location_accuracy_m", locationAccuracyM);
            o.put("location_time_ms", locationTimeMs);
            o.put("location_provider", locationProvider);
            o.put("asset_bytes", assetBytes);
            o.put("image_width", imageWidth);
            o.put("image_height", imageHeight);
            o.put("image_aspect_ratio", imageAspectRatio);
            o.put("mime_type", mimeType);
            o.put("capture_frame_mode", captureFrameMode);
            o.put("capture_frame_applied", captureFrameApplied);
            o.put("capture_frame_target_aspect", captureFrameTargetAspect);
            o.put("camera_type", cameraType);
            o.put("camera_model", cameraModel);
            o.put("camera_lens", cameraLens);
            o.put("camera_lens_facing", cameraLensFacing);
            o.put("camera_lens_label", cameraLensLabel);
            o.put("camera_id", cameraId);
            o.put("software", software);
            o.put("asset_type", assetType);
            return o;
        }

        /**
         * The helpers use opt* getters, so a value of the wrong type never throws. Instead it
         * becomes that getter's default: for example, "image_width": "abc" reads as 0, and a
         * non-numeric latitude reads as NaN.
         */
        static CapturedItem fromJson(JSONObject o) {
            CapturedItem item = new CapturedItem(
                    str(o, "content_id"),
                    file(o, "file"),
                    str(o, "hash_original"),
                    str(o, "captured_at"),
                    str(o, "capture_id"),
                    str(o, "capture_nonce"),
                    str(o, "atid"),
                    dbl(o, "location_lat"),
                    dbl(o, "location_lng"),
                    flt(o, "location_accuracy_m"),
                    lng(o, "location_time_ms"),
                    str(o, "location_provider"),
                    lng(o, "asset_bytes"),
                    integer(o, "image_width"),
                    integer(o, "image_height"),
                    dbl(o, "image_aspect_ratio"),
                    str(o, "mime_type"),
                    str(o, "capture_frame_mode"),
                    bool(o, "capture_frame_applied"),
                    dbl(o, "capture_frame_target_aspect"),
                    str(o, "camera_type"),
                    str(o, "camera_model"),
                    str(o, "camera_lens"),
                    str(o, "camera_lens_facing"),
                    str(o, "camera_lens_label"),
                    str(o, "camera_id"),
                    str(o, "software"));
            item.assetType = str(o, "asset_type");
            return item;
        }
    }

    /**
     * Returns null both when no file exists and when the file cannot be read or parsed. Callers
     * cannot tell a corrupt draft from a missing one, and a corrupt file is left in place.
     */
    public static synchronized DraftState load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // isFile is also false for a directory with this name, which is treated like no draft.
        if (!file.isFile()) return null;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            DraftState state = new DraftState();
            state.missionId = str(o, "mission_id");
            state.sessionId = str(o, "session_id");
            state.sessionNonce = str(o, "session_nonce");
            state.atidSeed = str(o, "atid_seed");
            JSONArray items = o.optJSONArray("items");
            // A missing or non-array "items" value gives an empty list rather than null.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not JSON objects are dropped, so the list can be shorter than
                // the saved array and later indices shift down.
                if (item != null) state.items.add(CapturedItem.fromJson(item));
            }
            return state;
        } catch (Exception e) {
            return null;
        }
    }

    /** Written to a temporary file first and renamed, so a reader never sees half a draft. Returns false when it was not written. */
    public static synchronized boolean save(Context context, DraftState state) {
        // A null state writes nothing and leaves any existing draft untouched.
        if (state == null) return false;
        try {
            JSONObject o = new JSONObject();
            o.put("mission_id", state.missionId);
            o.put("session_id", state.sessionId);
            o.put("session_nonce", state.sessionNonce);
            o.put("atid_seed", state.atidSeed);
            JSONArray items = new JSONArray();
            // A null list is saved as an empty "items" array. Null entries are skipped, so a later
            // load returns fewer items than the list held.
            if (state.items != null) for (CapturedItem item : state.items) if (item != null) items.put(item.toJson());
            o.put("items", items);
            File file = new File(context.getFilesDir(), FILE_NAME);
            File temp = new File(context.getFilesDir(), FILE_NAME + ".tmp");
            // Opening with append set to false truncates any temp file left by an earlier failed
            // save.
            try (FileOutputStream out = new FileOutputStream(temp, false)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                // Forces the bytes to storage before the rename, so the renamed file holds the
                // full JSON and not a partly flushed one.
                out.getFD().sync();
            }
            // renameTo reports failure only by returning false. Throwing here routes that case
            // through the same log-and-return-false path; the previous draft file stays as it was.
            if (!temp.renameTo(file)) throw new java.io.IOException("draft rename failed");
            return true;
        } catch (Exception e) {
            // Failures are logged and swallowed; the boolean result is the only signal to the
            // caller.
            android.util.Log.e("DraftStore", "save failed", e);
            return false;
        }
    }

    public static synchronized void clear(Context context) {
        // The delete result is ignored, so clearing when no draft exists is not an error. Only the
        // draft file is removed; a leftover .tmp is overwritten by the next save.
        new File(context.getFilesDir(), FILE_NAME).delete();
    }

    /**
     * isNull is true for a missing key as well as JSON null. optString turns non-string values
     * into text, so a stored number 42 reads back as "42".
     */
    private static String str(JSONObject o, String key) { return o.isNull(key) ? null : o.optString(key); }
    private static File file(JSONObject o, String key) { return o.isNull(key) ? null : new File(o.optString(key)); }
    private static Double dbl(JSONObject o, String key) { return o.isNull(key) ? null : o.optDouble(key); }
    /**
     * Read as a double and narrowed, so the value is rounded to the nearest float.
     */
    private static Float flt(JSONObject o, String key) { return o.isNull(key) ? null : (float) o.optDouble(key); }
    private static Long lng(JSONObject o, String key) { return o.isNull(key) ? null : o.optLong(key); }
    private static Integer integer(JSONObject o, String key) { return o.isNull(key) ? null : o.optInt(key); }
    /**
     * optBoolean also accepts the strings "true" and "false". Any other non-boolean value reads as
     * false.
     */
    private static Boolean bool(JSONObject o, String key) { return o.isNull(key) ? null : o.optBoolean(key); }
}
