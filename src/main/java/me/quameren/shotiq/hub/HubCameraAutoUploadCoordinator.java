/*
 * Drains the camera draft queue to the upload platform in the background once a persisted request
 * flag is set. A caller invokes checkAndUploadIfRequested, which hands runUpload to a single
 * worker thread. runUpload registers a signing key and opens one platform session. It then
 * repeatedly reloads the draft, uploads the first item whose file exists, and removes that item
 * from the stored draft on success. Each upload carries metadata built from the item, device and
 * package info, plus an ECDSA signature over a canonicalized payload. Failures keep files and
 * draft, back off, and renew the session every third consecutive failed round until a cap pauses
 * the run; the preferences flag and the static running flag are the state shared between calls.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Static-only, so every caller shares one runner, one worker thread and one running flag.
 */
public final class HubCameraAutoUploadCoordinator {
    private static final String TAG = "HubCameraUpload";
    private static final String PREF_AIREC_UPLOAD = "shotiq_airec_upload";
    private static final String KEY_UPLOAD_REQUESTED = "upload_requested";
    private static final String KEY_UPLOAD_REASON = "upload_reason";
    /**
     * Pause after each successful upload before the draft is read again; ten items spend about 22
     * s just in these pauses.
     */
    private static final long ITEM_SUCCESS_INTERVAL_MS = 2200L;
    /**
     * Wait after a round in which all three attempts for the head item failed. It comes on top of
     * the 1.5 s, 3 s and 4.5 s retry sleeps inside the round, so one failed round sleeps about 19
     * s.
     */
    private static final long TRANSIENT_FAILURE_BACKOFF_MS = 10_000L;
    /**
     * Cap on consecutive failed rounds, reset by any success. 24 failures in a row, about 24 × 19
     * s ≈ 7.6 minutes of sleeping plus network time, pause the run with the draft kept.
     */
    private static final int MAX_EMPTY_OR_FAILED_ROUNDS = 24;
    /**
     * Sent unchanged as reviq_user_id in every item's metadata, alongside reviq_mode false.
     */
    private static final long DEFAULT_REVIQ_USER_ID = 1001L;

    /**
     * A single worker thread, so queued runs execute one at a time in submission order; this class
     * never shuts it down.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set when a run is queued and reset only in runUpload's finally block; volatile so the
     * worker's reset is visible to the calling thread.
     */
    private static volatile boolean running = false;

    private HubCameraAutoUploadCoordinator() {}

    /**
     * Called on the executor thread, not the main thread, once a queued run ends, whether it
     * finished, paused or threw.
     */
    public interface UploadListener {
        /**
         * remainingCount is the draft size read after the run, or -1 if the draft could not be
         * loaded.
         */
        void onUploadFinished(int remainingCount);
    }

    /**
     * Overload without a completion callback.
     */
    public static boolean checkAndUploadIfRequested(Context context) {
        return checkAndUploadIfRequested(context, null);
    }

    /**
     * Returns true only when a run was actually queued. It returns false for a null context, no
     * pending request, or a run already in progress. The application context is taken so the
     * background work holds no activity reference.
     */
    public static boolean checkAndUploadIfRequested(Context context, UploadListener listener) {
        if (context == null) return false;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREF_AIREC_UPLOAD, Context.MODE_PRIVATE);
        boolean requested = prefs.getBoolean(KEY_UPLOAD_REQUESTED, false);
        if (!requested) return false;
        // Only the in-memory flag blocks a second run: a persisted flag left set by a process the
        // system killed mid-run would otherwise block every later run.
        if (running) return false;

        running = true;

        // The upload runs off the caller's thread; any exception from the listener is swallowed so
        // it cannot escape into the executor.
        EXECUTOR.execute(() -> {
            try {
                runUpload(app);
            } finally {
                if (listener != null) {
                    try {
                        listener.onUploadFinished(countDraftItems(app));
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        return true;
    }

    /**
     * Drives one whole batch. The draft is reloaded each round rather than iterated in memory, so
     * the head item always reflects the previous removal. The request flag is cleared only when
     * the queue ends empty. Early returns, the paused ending and most exception endings leave it
     * set, so a later call tries again.
     */
    private static void runUpload(Context app) {
        int successCount = 0;
        String lastFailureMessage = "";
        int initialItemCount = 0;
        int emptyOrFailedRounds = 0;

        try {
            SharedPreferences prefs = app.getSharedPreferences(PREF_AIREC_UPLOAD, Context.MODE_PRIVATE);
            // Used only in log output; defaults to camera_exit when no reason was stored.
            String reason = prefs.getString(KEY_UPLOAD_REASON, "camera_exit");

            DraftStore.DraftState initialState = DraftStore.load(app);
            // A null state or null item list counts as zero items.
            initialItemCount = (initialState != null && initialState.items != null) ? initialState.items.size() : 0;
            // With nothing to send, the request is dropped so it stops triggering runs.
            if (initialItemCount <= 0) {
                clearUploadRequest(app);
                toast(app, "Upload対象がありません");
                return;
            }

            ShotiqIdentityStore.Identity identity = ShotiqIdentityStore.get(app);
            String reporterId = identity == null ? "" : safe(identity.reporterId);
            String ownerKey = identity == null ? "" : safe(identity.ownerKey);
            // Without a reporter id no session can be started; the request flag stays set for a
            // later attempt.
            if (reporterId.isEmpty()) {
                lastFailureMessage = "reporter_id missing";
                toast(app, "Camera Upload failed: reporter_id missing");
                return;
            }
            // An empty owner key falls back to the reporter id, so both values are non-empty from
            // here on.
            if (ownerKey.isEmpty()) ownerKey = reporterId;

            UploadClient client = new UploadClient(ApiConfig.getApiBaseUrl(app));
            KeystoreSigner signer = new KeystoreSigner();
            // The key must exist before its id and public key are read and registered; every item
            // signature below uses this same key.
            signer.ensureKeyExists();
            UploadClient.UploadResult keyResult = client.registerKey(
                    signer.getKeyId(),
                    signer.getPublicKeySpkiBase64Url()
            );
            // A null or failed registration ends the run before any session is opened; the draft
            // is untouched.
            if (keyResult == null || !keyResult.ok) {
                lastFailureMessage = (keyResult == null) ? "key register failed" : keyResult.message;
                toast(app, "Camera Upload key failed: " + lastFailureMessage);
                return;
            }

            // Start one fresh platform session for this camera exit batch.
            PlatformSession sharedSession = startFreshPlatformSession(client, reporterId);
            if (sharedSession == null) {
                lastFailureMessage = "platform session init failed";
                toast(app, "Camera Upload failed: session init");
                return;
            }

            Log.i(TAG, "AUTO_UPLOAD_QUEUE_START mission_id=" + sharedSession.missionId +
                    " session_id=" + sharedSession.sessionId + " initial_items=" + initialItemCount);
            toast(app, "Auto uploading " + initialItemCount + " item(s)...");

            // Only consecutive failed rounds are counted, so successful rounds continue until the
            // draft is empty.
            while (emptyOrFailedRounds < MAX_EMPTY_OR_FAILED_ROUNDS) {
                // Reloaded every round so the count and head item reflect the removal done after
                // the previous success.
                DraftStore.DraftState state = DraftStore.load(app);
                int itemCount = (state != null && state.items != null) ? state.items.size() : 0;

                if (itemCount <= 0) {
                    DraftStore.clear(app);
                    clearUploadRequest(app);
                    toast(app, "Camera Upload success");
                    Log.i(TAG, "AUTO_UPLOAD_QUEUE_DONE reason=" + reason +
                            " initial=" + initialItemCount + " success=" + successCount);
                    return;
                }

                // Items whose file is gone are skipped, not removed; they stay in the stored draft
                // until the queue is cleared.
                DraftStore.CapturedItem item = firstExistingItem(state);
                if (item == null) {
                    // No remaining draft item has a file on disk; the queue is treated as finished.
                    DraftStore.clear(app);
                    clearUploadRequest(app);
                    toast(app, "Camera Upload success");
                    Log.i(TAG, "AUTO_UPLOAD_QUEUE_DONE_NO_FILES reason=" + reason +
                            " initial=" + initialItemCount + " success=" + successCount);
                    return;
                }

                // Resolved once per round and shared by the metadata build and the success log.
                String assetType = resolveAssetType(item);
                UploadClient.UploadResult uploadResult = uploadItemWithRetries(
                        app,
                        client,
                        signer,
                        state,
                        item,
                        assetType,
                        sharedSession,
                        reporterId,
                        ownerKey,
                        itemCount
                );

                // Success resets the failure counter, so the 24-round cap applies only to an
                // unbroken run of failures.
                if (uploadResult != null && uploadResult.ok) {
                    successCount++;
                    emptyOrFailedRounds = 0;
                    logUploadSuccess(successCount, initialItemCount, item, assetType, uploadResult);
                    // If removal fails it throws, and the outer catch ends the run with the draft
                    // kept.
                    int afterRemove = removeUploadedItemFromDraft(app, item);
                    Log.i(TAG, "AUTO_UPLOAD_DRAFT_REMOVE success=" + successCount +
                            " remaining_after_remove=" + afterRemove +
                            " file=" + item.file.getName());
                    sleepQuietly(ITEM_SUCCESS_INTERVAL_MS);
                    continue;
                }

                // Only the latest message is kept; it feeds the pause log or the final not-cleared
                // log.
                lastFailureMessage = uploadResult == null ? "upload failed" : uploadResult.message;
                emptyOrFailedRounds++;
                Log.w(TAG, "AUTO_UPLOAD_TRANSIENT_FAILURE round=" + emptyOrFailedRounds +
                        "/" + MAX_EMPTY_OR_FAILED_ROUNDS +
                        " success=" + successCount +
                        " remaining=" + itemCount +
                        " msg=" + lastFailureMessage);

                // Do not delete file/draft on API failure. Refresh session periodically, then retry the same head item.
                if (emptyOrFailedRounds % 3 == 0) {
                    // Runs on failed rounds 3, 6, 9 and so on, up to eight times before the cap.
                    // If a refresh fails, the previous session stays in use.
                    PlatformSession refreshed = startFreshPlatformSession(client, reporterId);
                    if (refreshed != null) {
                        sharedSession = refreshed;
                        Log.i(TAG, "AUTO_UPLOAD_SESSION_REFRESHED mission_id=" +
                                sharedSession.missionId + " session_id=" + sharedSession.sessionId);
                    }
                }
                // Backoff follows every failed round, including one that just refreshed the
                // session.
                sleepQuietly(TRANSIENT_FAILURE_BACKOFF_MS);
            }

            // Reached only after 24 consecutive failed rounds; the request flag stays set.
            toast(app, "Camera Upload paused. Remaining items kept.");
            Log.w(TAG, "AUTO_UPLOAD_QUEUE_PAUSED initial=" + initialItemCount +
                    " success=" + successCount +
                    " remaining=" + countDraftItems(app) +
                    " last=" + lastFailureMessage);

        } catch (Exception e) {
            // The message may be null; it only feeds the final log.
            lastFailureMessage = e.getMessage();
            Log.e(TAG, "AUTO_UPLOAD exception; draft kept", e);
            toast(app, "Camera Upload error. Draft kept.");
        } finally {
            // Runs after every ending, early returns included. Draft and request are cleared here
            // only when at least one item went up and nothing remains; a run that uploaded nothing
            // clears nothing in this block.
            int remaining = countDraftItems(app);
            if (remaining <= 0 && successCount > 0) {
                DraftStore.clear(app);
                clearUploadRequest(app);
            } else {
                Log.w(TAG, "AUTO_UPLOAD not fully cleared; remaining=" + remaining +
                        " initial=" + initialItemCount + " success=" + successCount + " reason=" + lastFailureMessage);
            }
            // Reset last, so a new run can be queued only after this run's cleanup is done.
            running = false;
        }
    }

    /**
     * Tries one item up to three times within a round against one session, rebuilding and
     * re-signing the metadata for each attempt. It returns the first successful result, otherwise
     * the last result, which may be null. Exceptions from signing or the client propagate to
     * runUpload.
     */
    private static UploadClient.UploadResult uploadItemWithRetries(
            Context app,
            UploadClient client,
            KeystoreSigner signer,
            DraftStore.DraftState st,
            DraftStore.CapturedItem item,
            String assetType,
            PlatformSession sharedSession,
            String reporterId,
            String ownerKey,
            int draftRemainingBeforeUpload
    ) throws Exception {
        UploadClient.UploadResult last = null;
        // Returns a failed result instead of dereferencing a null session.
        if (sharedSession == null) {
            return new UploadClient.UploadResult(false, "platform session missing", 0, null);
        }

        for (int attempt = 1; attempt <= 3; attempt++) {
            Log.i(TAG, "AUTO_UPLOAD_ITEM_START remaining=" + draftRemainingBeforeUpload +
                    " attempt=" + attempt +
                    " mission_id=" + sharedSession.missionId +
                    " session_id=" + sharedSession.sessionId +
                    " file=" + item.file.getName());

            // Built fresh for each attempt. When the item stores no capture id or nonce, new
            // random ones are generated every time, so attempts for the same item can carry
            // different identifiers.
            JSONObject meta = buildMetaWithSignature(
                    app,
                    signer,
                    st,
                    item,
                    assetType,
                    sharedSession.missionId,
                    sharedSession.sessionId,
                    sharedSession.sessionNonce,
                    reporterId,
                    ownerKey
            );
            last = client.uploadSingle(item.file, meta);
            if (last != null && last.ok) return last;

            String msg = last == null ? "null result" : last.message;
            Log.w(TAG, "AUTO_UPLOAD_ITEM_RETRY attempt=" + attempt + "/3 file=" +
                    item.file.getName() + " msg=" + msg);
            // Linear backoff of 1.5 s, 3 s, then 4.5 s; the last sleep happens even after the
            // final attempt, before returning.
            sleepQuietly(1500L * attempt);
        }
        return last;
    }

    /**
     * Logging only; a null response body or missing fields log as empty strings.
     */
    private static void logUploadSuccess(
            int successCount,
            int initialItemCount,
            DraftStore.CapturedItem item,
            String assetType,
            UploadClient.UploadResult result
    ) {
        JSONObject body = result.bodyJsonOrNull;
        String receiptId = (body != null) ? body.optString("receipt_id", "") : "";
        String verifyUrl = (body != null) ? body.optString("verify_url", "") : "";
        String responseAtid = (body != null) ? body.optString("atid", "") : "";

        Log.i(TAG, "Upload OK idx=" + successCount + "/" + initialItemCount +
                " type=" + assetType + " file=" + item.file.getName());
        Log.i(TAG, "SB_VERIFY_UPLOAD_OK idx=" + successCount + "/" + initialItemCount);
        Log.i(TAG, "SB_VERIFY_ASSET_TYPE=" + assetType);
        Log.i(TAG, "SB_VERIFY_FILE=" + item.file.getName());
        Log.i(TAG, "SB_VERIFY_ATID=" + safe(item.atid));
        Log.i(TAG, "SB_VERIFY_RESPONSE_ATID=" + safe(responseAtid));
        Log.i(TAG, "SB_VERIFY_RECEIPT_ID=" + safe(receiptId));
        Log.i(TAG, "SB_VERIFY_URL=" + safe(verifyUrl));
    }

    /**
     * Returns the first item in draft order whose file exists, or null when none does or the state
     * is empty.
     */
    private static DraftStore.CapturedItem firstExistingItem(DraftStore.DraftState st) {
        if (st == null || st.items == null) return null;
        for (DraftStore.CapturedItem it : st.items) {
            if (it != null && it.file != null && it.file.exists()) return it;
        }
        return null;
    }

    /**
     * Returns -1 instead of throwing on a load failure, so the finally block and the listener call
     * cannot be broken by a load error.
     */
    private static int countDraftItems(Context app) {
        try {
            DraftStore.DraftState st = DraftStore.load(app);
            return (st != null && st.items != null) ? st.items.size() : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Rewrites the stored draft without the uploaded item and returns how many items remain.
     * Mission, session, nonce and atid seed are carried over unchanged. Only the first matching
     * item is dropped, so a duplicate entry stays for a later round.
     */
    private static int removeUploadedItemFromDraft(Context app, DraftStore.CapturedItem uploaded) {
        try {
            DraftStore.DraftState st = DraftStore.load(app);
            // With nothing left to remove from, the draft is cleared and 0 reported.
            if (st == null || st.items == null || st.items.isEmpty()) {
                DraftStore.clear(app);
                return 0;
            }

            // A new state is filled, leaving the loaded one untouched.
            DraftStore.DraftState next = new DraftStore.DraftState();
            next.missionId = st.missionId;
            next.sessionId = st.sessionId;
            next.sessionNonce = st.sessionNonce;
            next.atidSeed = st.atidSeed;

            boolean removed = false;
            for (DraftStore.CapturedItem it : st.items) {
                if (!removed && sameDraftItem(it, uploaded)) {
                    removed = true;
                    continue;
                }
                next.items.add(it);
            }

            // An empty result clears the draft instead of saving an empty list.
            if (next.items.isEmpty()) {
                DraftStore.clear(app);
                return 0;
            }
            // A failed save becomes an exception so the catch below stops the run.
            if (!DraftStore.save(app, next)) throw new java.io.IOException("draft save failed");
            return next.items.size();
        } catch (Exception e) {
            // On failure the stored draft is left as it was, and the run ends: the uploaded item
            // would otherwise stay at the head and be uploaded again and again.
            Log.e(TAG, "removeUploadedItemFromDraft failed", e);
            throw new IllegalStateException("uploaded item not removed from the draft", e);
        }
    }

    /**
     * Checks identifiers in order: content id, then absolute file path, then the original hash
     * compared case-insensitively. Each test needs a non-empty value on a. Two items with
     * different content ids but the same path still match, because a content-id mismatch falls
     * through to the path test.
     */
    private static boolean sameDraftItem(DraftStore.CapturedItem a, DraftStore.CapturedItem b) {
        if (a == null || b == null) return false;
        String aCid = safe(a.contentId);
        String bCid = safe(b.contentId);
        if (!aCid.isEmpty() && aCid.equals(bCid)) return true;

        String aPath = (a.file == null) ? "" : safe(a.file.getAbsolutePath());
        String bPath = (b.file == null) ? "" : safe(b.file.getAbsolutePath());
        if (!aPath.isEmpty() && aPath.equals(bPath)) return true;

        String aHash = safe(a.hashOriginal);
        String bHash = safe(b.hashOriginal);
        return !aHash.isEmpty() && aHash.equalsIgnoreCase(bHash);
    }

    /**
     * Negative durations become zero. On interrupt the flag is restored, and every later sleep in
     * this run then returns at once, so the loop continues without delays.
     */
    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(Math.max(0L, ms));
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Holds the three values of a started session; each attempt's metadata and signature payload
     * take them from here.
     */
    private static final class PlatformSession {
        final String missionId;
        final String sessionId;
        final String sessionNonce;
        PlatformSession(String missionId, String sessionId, String sessionNonce) {
            this.missionId = missionId;
            this.sessionId = sessionId;
            this.sessionNonce = sessionNonce;
        }
    }

    /**
     * Fetches the latest mission, then starts a session on it with the fixed argument 3600 and the
     * reporter id. It returns null on any failure, including a result missing its mission id,
     * session id or nonce, and logs why; it does not throw.
     */
    private static PlatformSession startFreshPlatformSession(UploadClient client, String reporterId) {
        try {
            UploadClient.LatestMissionResult missionResult = client.getLatestMission();
            if (missionResult == null || !missionResult.ok || safe(missionResult.missionId).isEmpty()) {
                String msg = (missionResult == null) ? "mission result null" : missionResult.message;
                Log.w(TAG, "AUTO_UPLOAD_SESSION_INIT mission failed: " + msg);
                return null;
            }

            UploadClient.SessionStartResult sessionResult = client.startSession(
                    missionResult.missionId,
                    3600,
                    null,
                    reporterId,
                    false
            );
            if (sessionResult == null || !sessionResult.ok || sessionResult.session == null ||
                    safe(sessionResult.session.sessionId).isEmpty() ||
                    safe(sessionResult.session.sessionNonce).isEmpty()) {
                String msg = (sessionResult == null) ? "session result null" : sessionResult.message;
                Log.w(TAG, "AUTO_UPLOAD_SESSION_INIT session failed: " + msg +
                        " mission_id=" + missionResult.missionId);
                return null;
            }

            return new PlatformSession(
                    missionResult.missionId,
                    sessionResult.session.sessionId,
                    sessionResult.session.sessionNonce
            );
        } catch (Exception e) {
            Log.e(TAG, "AUTO_UPLOAD_SESSION_INIT exception", e);
            return null;
        }
    }

    /**
     * Builds one item's upload metadata and signs it. Absent item values are written as explicit
     * JSON nulls, so keys are present even without data. The signed payload is a subset: the
     * builder's core fields plus those device and camera keys that are non-null in meta.
     */
    private static JSONObject buildMetaWithSignature(
            Context app,
            KeystoreSigner signer,
            DraftStore.DraftState st,
            DraftStore.CapturedItem item,
            String assetType,
            String missionId,
            String sessionId,
            String sessionNonce,
            String reporterId,
            String ownerKey
    ) throws Exception {
        JSONObject meta = new JSONObject();

        // The generated prefix follows the resolved asset type: aud- for audio, cap- otherwise.
        String captureId = safe(item.captureId);
        if (captureId.isEmpty()) captureId = ("audio".equals(assetType) ? "aud-" : "cap-") + UUID.randomUUID();

        String captureNonce = safe(item.captureNonce);
        if (captureNonce.isEmpty()) captureNonce = UUID.randomUUID().toString();

        String capturedAt = safe(item.capturedAtIso);

        meta.put("mission_id", missionId);
        meta.put("capture_id", captureId);
        meta.put("capture_id_str", captureId);
        meta.put("capture_nonce", captureNonce);
        meta.put("asset_type", assetType);
        meta.put("source_module", "SHOTIQ_Camera");
        // tmt repeats the capture nonce.
        meta.put("tmt", captureNonce);

        meta.put("session_id", sessionId);
        meta.put("session_nonce", sessionNonce);

        meta.put("captured_at", capturedAt);
        meta.put("reporter_id", reporterId);
        meta.put("owner_key", ownerKey);
        // Both fields repeat the reporter id.
        meta.put("external_user_id", reporterId);
        meta.put("user_mail", reporterId);

        meta.put("integrity_token", PlayIntegrityClientStub.getVerdictJwsOrStub(app));
        meta.put("hash_original", safe(item.hashOriginal));

        meta.put("atid", item.atid == null ? JSONObject.NULL : item.atid);
        meta.put("location_lat", item.locationLat == null ? JSONObject.NULL : item.locationLat);
        meta.put("location_lng", item.locationLng == null ? JSONObject.NULL : item.locationLng);
        meta.put("location_accuracy_m", item.locationAccuracyM == null ? JSONObject.NULL : item.locationAccuracyM);
        meta.put("location_time_ms", item.locationTimeMs == null ? JSONObject.NULL : item.locationTimeMs);
        meta.put("location_provider", item.locationProvider == null ? JSONObject.NULL : item.locationProvider);

        Long assetBytes = item.assetBytes;
        // A stored size wins; otherwise the current file length is used. The three size keys
        // always carry the same value.
        if (assetBytes == null && item.file != null && item.file.exists()) assetBytes = item.file.length();
        if (assetBytes == null) {
            meta.put("asset_bytes", JSONObject.NULL);
            meta.put("file_size_bytes", JSONObject.NULL);
            meta.put("content_length_bytes", JSONObject.NULL);
        } else {
            meta.put("asset_bytes", assetBytes);
            meta.put("file_size_bytes", assetBytes);
            meta.put("content_length_bytes", assetBytes);
        }

        meta.put("image_width", item.imageWidth == null ? JSONObject.NULL : item.imageWidth);
        meta.put("image_height", item.imageHeight == null ? JSONObject.NULL : item.imageHeight);
        meta.put("image_aspect_ratio", item.imageAspectRatio == null ? JSONObject.NULL : item.imageAspectRatio);

        String mimeType = safe(item.mimeType);
        // An empty mime type is guessed from the file name; if still empty, it is sent as null.
        if (mimeType.isEmpty() && item.file != null) mimeType = MimeUtil.guessMime(item.file.getName());
        if (mimeType.isEmpty()) meta.put("mime_type", JSONObject.NULL);
        else meta.put("mime_type", mimeType);

        meta.put("capture_frame_mode", item.captureFrameMode == null ? JSONObject.NULL : item.captureFrameMode);
        meta.put("capture_frame_applied", item.captureFrameApplied == null ? JSONObject.NULL : item.captureFrameApplied);
        meta.put("capture_frame_target_aspect", item.captureFrameTargetAspect == null ? JSONObject.NULL : item.captureFrameTargetAspect);

        putDeviceAndCameraMeta(app, meta, item);

        JSONObject payload = EvidencePayloadBuilder.buildPayload(
                missionId,
                assetType,
                captureNonce,
                sessionId,
                capturedAt,
                safe(item.hashOriginal)
        );
        // Called only after putDeviceAndCameraMeta has filled meta, since the payload copies
        // values from it.
        putSignaturePayloadContext(payload, meta);

        // The payload is canonicalized before signing, so the signed bytes can be reproduced from
        // the payload object sent beside them. The signature is then encoded as base64url without
        // padding or line breaks.
        String payloadC14n = JcsCanonicalizer.canonicalize(payload);
        byte[] sig = signer.signSha256WithEcdsa(payloadC14n.getBytes(StandardCharsets.UTF_8));
        String sigB64Url = Base64.encodeToString(sig, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        JSONObject shotiqSig = new JSONObject();
        shotiqSig.put("kid", signer.getKeyId());
        shotiqSig.put("alg", "ES256");
        shotiqSig.put("payload", payload);
        shotiqSig.put("sig", sigB64Url);
        // The block carries the key id, algorithm label, the payload object itself and the encoded
        // signature.
        meta.put("shotiq_sig", shotiqSig);

        meta.put("reviq_user_id", DEFAULT_REVIQ_USER_ID);
        meta.put("reviq_mode", false);
        return meta;
    }

    /**
     * Chooses audio or image in priority order: the stored type text, then the mime type, then an
     * aud- content id, then the file extension. Anything else, including a null item, is image.
     * Type camera_audio is audio because the audio test runs first, and an empty type with file
     * clip.M4A is audio after lowercasing.
     */
    private static String resolveAssetType(DraftStore.CapturedItem item) {
        if (item == null) return "image";
        String raw = safe(item.assetType).toLowerCase(Locale.US);
        if (raw.contains("audio") || raw.equals("record") || raw.equals("recorder")) return "audio";
        if (raw.contains("image") || raw.contains("photo") || raw.contains("camera")) return "image";
        String mime = safe(item.mimeType).toLowerCase(Locale.US);
        if (mime.startsWith("audio/")) return "audio";
        if (item.contentId != null && item.contentId.startsWith("aud-")) return "audio";
        if (item.file != null) {
            String name = item.file.getName().toLowerCase(Locale.US);
            if (name.endsWith(".wav") || name.endsWith(".m4a") || name.endsWith(".aac") ||
                    name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".opus")) return "audio";
        }
        return "image";
    }

    /**
     * Lens values fall back in a chain. With no facing the code uses BACK; with no label it uses
     * back for BACK or the lowercased facing; with no combined lens it builds FACING_LABEL. An
     * item with only FRONT yields label front and lens FRONT_FRONT. Camera model falls back to the
     * device model.
     */
    private static void putDeviceAndCameraMeta(Context app, JSONObject meta, DraftStore.CapturedItem item) throws Exception {
        String lensFacing = safe(item == null ? null : item.cameraLensFacing);
        if (lensFacing.isEmpty()) lensFacing = "BACK";
        String lensLabel = safe(item == null ? null : item.cameraLensLabel);
        if (lensLabel.isEmpty()) lensLabel = "BACK".equals(lensFacing) ? "back" : lensFacing.toLowerCase(Locale.US);
        String cameraLens = safe(item == null ? null : item.cameraLens);
        if (cameraLens.isEmpty()) cameraLens = lensFacing + "_" + lensLabel.toUpperCase(Locale.US);
        String appVersion = appVersionName(app);
        long appVersionCode = appVersionCode(app);
        String software = safe(item == null ? null : item.software);
        // The version name appears in the software string only when it could be read.
        if (software.isEmpty()) software = appVersion.isEmpty() ? "SHOTIQ-Hub / CameraX" : "SHOTIQ-Hub " + appVersion + " / CameraX";

        meta.put("camera_type", firstNonEmpty(item == null ? null : item.cameraType, "mobile_camerax"));
        meta.put("camera_model", firstNonEmpty(item == null ? null : item.cameraModel, Build.MODEL));
        meta.put("camera_lens", cameraLens);
        meta.put("camera_lens_facing", lensFacing);
        meta.put("camera_lens_label", lensLabel);
        putNullableString(meta, "camera_id", item == null ? null : item.cameraId);
        meta.put("software", software);

        meta.put("device_manufacturer", safe(Build.MANUFACTURER));
        meta.put("device_brand", safe(Build.BRAND));
        meta.put("device_model", safe(Build.MODEL));
        meta.put("device_product", safe(Build.PRODUCT));
        meta.put("device_hardware", safe(Build.HARDWARE));
        meta.put("android_sdk", Build.VERSION.SDK_INT);
        meta.put("android_release", safe(Build.VERSION.RELEASE));
        meta.put("app_package_name", safe(app.getPackageName()));
        if (appVersion.isEmpty()) meta.put("app_version_name", JSONObject.NULL);
        else meta.put("app_version_name", appVersion);
        meta.put("app_version_code", appVersionCode);
        meta.put("camerax_lens_facing", lensFacing);
        meta.put("read_method", "SHOTIQ-Hub CameraX meta v2");
        meta.put("read_method_detail", "CameraActivity DraftStore -> HubCameraAutoUploadCoordinator -> Platform upload");
    }

    /**
     * Copies the listed meta keys into the signed payload and skips absent or null ones. So
     * camera_id or app_version_name sent as null appear in meta but not in the payload. Location,
     * size and image fields are not added by this step.
     */
    private static void putSignaturePayloadContext(JSONObject payload, JSONObject meta) throws Exception {
        String[] keys = new String[] {
                "camera_type",
                "camera_model",
                "camera_lens",
                "camera_lens_facing",
                "camera_lens_label",
                "camera_id",
                "software",
                "device_manufacturer",
                "device_brand",
                "device_model",
                "device_product",
                "device_hardware",
                "android_sdk",
                "android_release",
                "app_package_name",
                "app_version_name",
                "app_version_code",
                "camerax_lens_facing",
                "read_method"
        };
        for (String key : keys) {
            if (!meta.has(key) || meta.isNull(key)) continue;
            payload.put(key, meta.get(key));
        }
    }

    /**
     * Blank or whitespace-only values are stored as JSON null.
     */
    private static void putNullableString(JSONObject obj, String key, String value) throws Exception {
        String v = safe(value);
        if (v.isEmpty()) obj.put(key, JSONObject.NULL);
        else obj.put(key, v);
    }

    /**
     * A blank or null value takes the trimmed fallback.
     */
    private static String firstNonEmpty(String value, String fallback) {
        String v = safe(value);
        return v.isEmpty() ? safe(fallback) : v;
    }

    /**
     * Empty string when package info cannot be read.
     */
    private static String appVersionName(Context app) {
        try {
            PackageManager pm = app.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            return safe(pi == null ? null : pi.versionName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the long version code from Android P onward and the older int field before it; 0 when
     * unavailable.
     */
    private static long appVersionCode(Context app) {
        try {
            PackageManager pm = app.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            if (pi == null) return 0L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Clears the flag and removes the reason together; apply updates the in-memory preferences at
     * once and writes to disk asynchronously.
     */
    private static void clearUploadRequest(Context app) {
        app.getSharedPreferences(PREF_AIREC_UPLOAD, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_UPLOAD_REQUESTED, false)
                .remove(KEY_UPLOAD_REASON)
                .apply();
    }

    /**
     * Posted to the main looper because callers run on the executor thread, which has no looper
     * for a Toast.
     */
    private static void toast(Context app, String message) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * Trims as well as mapping null to empty, so whitespace-only values count as missing wherever
     * they are checked.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
