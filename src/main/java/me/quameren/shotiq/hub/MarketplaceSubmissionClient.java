/*
 * Submits a sealed, Mission-linked photo to the marketplace and tracks each submission's state in
 * a small JSON file per original id. submit first calls submission_prepare with the canonicalized
 * metadata and seal record. It then uploads the raw photo using the returned token and verifies
 * the identity the server echoes back. status pulls server-side submission and purchase lists,
 * tags each item with a purchase summary and persists it through remember. describe only reads the
 * stored file, so its text reflects the last submit or status call and is checked against the
 * current account and device registration.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceSubmissionClient {
    /**
     * Upload size cap of 20 × 1024 × 1024 = 20,971,520 bytes; submit rejects originals that are
     * larger or empty.
     */
    private static final long LIMIT = 20L * 1024L * 1024L;
    /**
     * Shared client for the photo upload only. Redirects are not followed, so a 3xx reply goes
     * through the status/JSON checks and fails there. callTimeout caps the whole upload at 120 s
     * regardless of the read and write timeouts.
     */
    private static final OkHttpClient HTTP =
            new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .callTimeout(120, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
    /**
     * Per-photo state file under mission_submissions, named by HashUtil.sha256HexOfText of the id
     * plus ".json". describe, remember and submit all resolve the same path for one original id.
     */
    private static File stateFile(Context c, String id) throws Exception {
        return new File(new File(MarketplaceAnchorConfig.root(c), "mission_submissions"),
                HashUtil.sha256HexOfText(id) + ".json");
    }
    static String describe(Context c, String id) {
        try {
            JSONObject st = MarketplaceAnchorConfig.read(stateFile(c, id));
            // Any state other than SUBMITTED (UPLOADING, UNKNOWN / RETRY_REQUIRED) is shown as-is
            // with its stored issue text; a missing state key reads as NOT_SUBMITTED.
            if (!"SUBMITTED".equals(st.optString("state")))
                return "Submission: " + st.optString("state", "NOT_SUBMITTED")
                        + " · " + st.optString("issue");
            JSONObject reg = MarketplaceAnchorConfig.registration(c);
            // A SUBMITTED record is shown only while the registration it was saved under is still
            // current; otherwise the user is sent to refresh.
            if (!reg.getString("account_id").equals(st.optString("account_id"))
                    || !reg.getString("device_id").equals(st.optString("device_id")))
                return "Submission: account/device changed · refresh server status";
            JSONObject item = st.getJSONObject("item");
            JSONObject r = item.optJSONObject("review");
            // transaction_summary exists only after status has run; a record saved by submit alone
            // falls back to this prompt.
            String tx = st.getJSONObject("item").optString(
                    "transaction_summary",
                    "Purchase status not refreshed. Open Mission → License approval / reward.");
            String observation = r == null ? "Client observation: not yet recorded at last refresh" :
                    "Client observation saved: " + r.getJSONObject("request")
                            .getString("consideration");
            return "Submitted · Server verified integrity / Receipt / Mission linkage\n"
                    + observation + "\n"
                    + tx;
        } catch (Exception x) {
            // Any read or parse failure, including a missing state file or a missing review
            // request, collapses into this single status line.
            return "Submission: NOT_SUBMITTED / server status not refreshed";
        }
    }
    /**
     * Makes two server calls per refresh: the submission list, then the purchase for the mission.
     * Each item in r's items array is mutated in place and saved, so the returned object carries
     * the added transaction_summary fields.
     */
    static JSONObject status(Context c, String mid) throws Exception {
        JSONObject r = MarketplaceMissionClient.callAt(c,
                "/api/device/submissions", "submission_status",
                new JSONObject().put("mission_id", mid));
        JSONArray a = r.getJSONArray("items");
        JSONObject tx = MarketplaceMissionClient.callAt(c,
                "/api/device/transactions", "transaction_status",
                new JSONObject().put("mission_id", mid)).optJSONObject("purchase");
        for (int i = 0; i < a.length(); i++) {
            JSONObject item = a.getJSONObject(i);
            boolean bought = false;
            // An item counts as bought only if its id appears in purchase.item_ids. With no
            // purchase object, every item gets the "not completed" summary.
            if (tx != null) {
                JSONArray ids = tx.getJSONArray("item_ids");
                for (int j = 0; j < ids.length(); j++)
                    if (item.getString("id").equals(ids.getString(j))) bought = true;
            }
            item.put("transaction_summary", bought
                    ? "Purchased (SIMULATED) · License / delivery ready · Supplier payable, NOT PAID"
                    : tx == null ? "Purchase not completed at last refresh"
                    : "Not purchased · No Client Original download");
            remember(c, item);
        }
        return r;
    }
    /**
     * Overwrites the state file keyed by the item's original_id with SUBMITTED plus the current
     * account and device ids, which describe later compares against.
     */
    private static void remember(Context c, JSONObject item)
            throws Exception {
        JSONObject reg = MarketplaceAnchorConfig.registration(c);
        MarketplaceAnchorConfig.write(stateFile(c, item.getString("original_id")),
                new JSONObject()
                        .put("state", "SUBMITTED")
                        .put("account_id", reg.getString("account_id"))
                        .put("device_id", reg.getString("device_id"))
                        .put("item", item));
    }
    /**
     * Order matters: local checks, then prepare, then an UPLOADING marker, then the upload, then
     * identity checks. Any failure after the marker is written leaves a retry state on disk
     * instead of SUBMITTED.
     */
    static JSONObject submit(Context c, String id) throws Exception {
        MobilCamVaultStore.SealedEvidence e =
                MobilCamVaultStore.getSealedEvidence(c, id);
        JSONObject meta = MarketplaceAnchorConfig.read(e.metaFile);
        JSONObject seal = MarketplaceAnchorConfig.read(e.sealFile);
        JSONObject mctx = meta.optJSONObject("marketplace_mission");
        if (mctx == null) throw new IllegalStateException("Only Mission-linked photos can be submitted in this step.");
        // Accepts 1 to 20,971,520 bytes; a zero-length or missing original (length 0) is rejected
        // as well.
        if (e.originalFile.length() <= 0 || e.originalFile.length() > LIMIT)
            throw new IllegalStateException("Photo must be 20 MiB or smaller.");
        MarketplaceAnchorStore.requireSubmissionReady(c, id);
        String hash = seal.getString("vault_record_hash");
        // Copies the seal by reparsing its JSON text so the hash can be removed from the copy
        // while the hash itself is sent separately as seal_hash.
        JSONObject record = new JSONObject(seal.toString());
        record.remove("vault_record_hash");
        JSONObject params = new JSONObject()
                .put("mission_id", mctx.getString("mission_id"))
                .put("original_id", id)
                .put("meta_utf8_b64url", MarketplaceAnchorProtocol.b64(JcsCanonicalizer.canonicalize(meta)
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .put("record_utf8_b64url", MarketplaceAnchorProtocol.b64(
                        JcsCanonicalizer.canonicalize(record)
                                .getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .put("seal_hash", hash).put("agreed_private_submission", true);
        JSONObject prep = MarketplaceMissionClient.callAt(c,
                "/api/device/submissions", "submission_prepare", params);
        // If the server already holds this photo, its item is stored and returned without
        // uploading again.
        if (prep.optBoolean("already_submitted")) {
            remember(c, prep.getJSONObject("item"));
            return prep.getJSONObject("item");
        }
        // Written before the upload so an interrupted or failed attempt never looks submitted.
        MarketplaceAnchorConfig.write(stateFile(c, id), new JSONObject()
                .put("state", "UPLOADING").put("issue", "No success assumed until Platform confirms."));
        try {
            Request req = new Request.Builder().url(
                    "https://marketplace.example/api/device/submissions/upload")
                    .header("Origin", "https://marketplace.example")
                    .header("X-MP-Upload-Token", prep.getString("upload_token"))
                    .post(RequestBody.create(e.originalFile, MediaType.parse("image/jpeg")))
                    .build();
            try (Response r = HTTP.newCall(req).execute()) {
                if (r.body() == null) throw new IllegalStateException("Empty submission response. Refresh server status to recover.");
                // Reads at most 1 MiB of the response before parsing it as JSON.
                byte[] raw = MarketplaceAnchorStore.boundedRead(r.body().byteStream(), 1024 * 1024);
                JSONObject resp = new JSONObject(new String(raw,
                        java.nio.charset.StandardCharsets.UTF_8));
                // Both a 200 status and submitted=true are required; otherwise the server's detail
                // text is surfaced.
                if (r.code() != 200 || !resp.optBoolean("submitted"))
                    throw new IllegalStateException("HTTP " + r.code() + " · "
                            + resp.optString("detail", "Submission not confirmed"));
                JSONObject item = resp.getJSONObject("item");
                // The returned item must name this original id and the mission from the photo's
                // metadata before it is saved.
                if (!id.equals(item.getString("original_id"))
                        || !mctx.getString("mission_id").equals(item.getString("mission_id")))
                    throw new IllegalStateException("Wrong submission identity returned.");
                remember(c, item); return item;
            }
        } catch (Exception x) {
            // Also reached when remember fails after a confirmed upload. The state then shows
            // retry, and the exception is rethrown to the caller.
            MarketplaceAnchorConfig.write(stateFile(c, id), new JSONObject()
                    .put("state", "UNKNOWN / RETRY_REQUIRED")
                    .put("issue", "Refresh server status or submit the same photo again. No duplicate purchase."));
            throw x;
        }
    }
}
