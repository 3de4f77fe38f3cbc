/*
 * Queues sealed evidence records for an external anchor request and drives each one to ANCHORED or
 * BLOCKED. afterSeal copies the record's seed JSON into an outbox file, schedules a unique
 * network-bound WorkManager job, and also runs attempt at once on a single-thread executor.
 * attempt re-checks local integrity and the device key, signs the request, posts it to the
 * configured gateway, and verifies and stores the returned Ed25519 receipt. attempt, recheck,
 * requireSubmissionReady and deleteLocal each hold the per-id monitor from LOCKS, so work on one
 * record never overlaps in those paths. describe and requireSubmissionReady read the outbox and
 * receipt files that attempt writes.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONObject;

/**
 * Durable outbox of anchor requests, sent through unique WorkManager jobs.
 * Per-record work is serialized through one lock object per evidence id.
 */
public final class MarketplaceAnchorStore {
    /**
     * Runs immediate attempts, retries and rechecks one at a time, off the caller's thread, in the
     * order they are submitted.
     */
    private static final ExecutorService IMMEDIATE = Executors.newSingleThreadExecutor();
    /**
     * computeIfAbsent hands every caller for the same evidence id the same monitor object, so the
     * synchronized blocks on it serialize per record.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * Redirects are off, so a 3xx from the gateway is not followed; attempt then stores it as a
     * non-permanent HTTP_ error and asks for a retry.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
    private MarketplaceAnchorStore() { }

    /**
     * Deletes the selected local records, then cancels their pending work and marks their
     * outbox entries as blocked on a best-effort basis. Locks are taken in sorted id order.
     */
    static MobilCamVaultStore.DeletionResult deleteLocal(Context ctx, List<String> ids)
            throws Exception {
        // The TreeSet drops duplicates and sorts the ids, so two deletions that share ids take
        // their monitors in the same order and cannot deadlock each other. A null id makes the
        // TreeSet throw.
        List<String> ordered = new ArrayList<>(new TreeSet<>(ids));
        return deleteLocked(ctx, ordered, 0);
    }

    /**
     * Each level locks ids[index] and recurses, so by the base case every selected id's monitor is
     * held. For example, ["b","a"] becomes ["a","b"]: lock a, lock b, then delete. The recursion
     * depth equals the number of ids.
     */
    private static MobilCamVaultStore.DeletionResult deleteLocked(
            final Context ctx, final List<String> ids, final int index) throws Exception {
        if (index >= ids.size()) {
            // Local deletion happens first, and its result is what the caller gets back; the
            // outbox cleanup below can only log on failure and never changes that result.
            MobilCamVaultStore.DeletionResult result =
                    MobilCamVaultStore.deleteSelectedEvidence(ctx, ids);
            for (String id : ids) {
                // The same unique name that schedule uses, so any queued or backing-off job for
                // this record is dropped.
                WorkManager.getInstance(ctx).cancelUniqueWork("marketplace-anchor-" + id);
                try {
                    File outbox = entryFile(ctx, id);
                    if (outbox.isFile()) {
                        JSONObject entry = MarketplaceAnchorConfig.read(outbox);
                        // BLOCKED makes a later attempt return at once and keeps resumePending
                        // from rescheduling the entry.
                        entry.put("state", "BLOCKED").put("last_error", "LOCAL_DELETED_BY_USER");
                        MarketplaceAnchorConfig.write(outbox, entry);
                    }
                } catch (Exception ignored) {
                    Log.w("MarketplaceAnchor", "Deleted local record; outbox cleanup pending");
                }
            }
            return result;
        }
        synchronized (LOCKS.computeIfAbsent(ids.get(index), ignored -> new Object())) {
            return deleteLocked(ctx, ids, index + 1);
        }
    }

    /**
     * The file name is the hex SHA-256 of the id, so the id text never becomes a path component
     * and every id maps to a fixed-length name.
     */
    private static File entryFile(Context ctx, String id) throws Exception {
        return new File(new File(MarketplaceAnchorConfig.root(ctx), "outbox"),
                HashUtil.sha256HexOfText(id) + ".json");
    }
    private static File receiptFile(Context ctx, String id) throws Exception {
        return new File(MobilCamVaultStore.getSealedEvidence(ctx, id).evidenceDir, "external_receipt.json");
    }

    /**
     * Makes a shallow copy of the top-level keys only; nested objects stay as JSON values.
     * canonical and requireMatch receive these maps.
     */
    static Map<String, Object> flat(JSONObject value) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> it = value.keys();
        while (it.hasNext()) { String k = it.next(); map.put(k, value.get(k)); }
        return map;
    }

    /**
     * Builds the entry shape that attempt reads: request_base holds the fields that are signed and
     * sent, and config is a snapshot, so later config edits do not reach an entry that is already
     * queued. Each call gets a fresh random request_id.
     */
    static JSONObject createEntry(Context ctx, String id, String sealHash) throws Exception {
        JSONObject config = MarketplaceAnchorConfig.load(ctx), reg = MarketplaceAnchorConfig.registration(ctx);
        JSONObject base = new JSONObject().put("schema_version", "shotiq.marketplace.anchor-request.v1")
                .put("action", "anchor").put("account_id", config.getString("account_id"))
                .put("device_id", reg.getString("device_id")).put("key_id", reg.getString("key_id"))
                .put("original_id", id).put("seal_hash", sealHash).put("request_id", UUID.randomUUID().toString());
        return new JSONObject().put("request_base", base).put("config", config)
                .put("public_key_spki_b64url", reg.getString("public_key_spki_b64url"))
                .put("state", "PENDING").put("last_error", "").put("queued_at", Instant.now().toString());
    }

    /**
     * The application context is kept because the lambdas below outlive the caller.
     */
    public static void afterSeal(Context context, MobilCamVaultStore.SealedEvidence sealed) {
        Context ctx = context.getApplicationContext();
        try {
            File seed = new File(sealed.evidenceDir, "marketplace_anchor_seed.json");
            JSONObject entry = MarketplaceAnchorConfig.read(seed);
            MarketplaceAnchorConfig.write(entryFile(ctx, sealed.evidenceId), entry);
            schedule(ctx, sealed.evidenceId);
            // The worker job and this immediate run can both reach attempt. The per-id lock
            // serializes them, and whichever runs second finds the receipt file and only
            // re-verifies it instead of sending again.
            IMMEDIATE.execute(() -> attempt(ctx, sealed.evidenceId));
        } catch (Exception error) {
            // Only the exception's class name is logged.
            Log.e("MarketplaceAnchor", "Hash enqueue incomplete: " + error.getClass().getSimpleName());
        }
    }

    /**
     * KEEP leaves an existing job with the same name in place. A retry result backs off
     * exponentially from 30 seconds, and the job waits for a connected network.
     */
    private static void schedule(Context ctx, String id) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MarketplaceAnchorWorker.class)
                .setInputData(new Data.Builder().putString("evidence_id", id).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build();
        WorkManager.getInstance(ctx).enqueueUniqueWork("marketplace-anchor-" + id, ExistingWorkPolicy.KEEP, work);
    }

    /**
     * Runs two passes. First it recreates a missing outbox entry from the seed in each evidence
     * directory whose name does not start with "staging_", using the directory name as the id.
     * Then it reschedules every PENDING entry; BLOCKED and ANCHORED entries are skipped. A failure
     * on one file is ignored so the rest still run.
     */
    public static void resumePending(Context ctx) {
        File[] records = MobilCamVaultStore.getEvidenceRoot(ctx).listFiles(f ->
                f.isDirectory() && !f.getName().startsWith("staging_"));
        if (records != null) for (File record : records) {
            try {
                File target = entryFile(ctx, record.getName()), seed = new File(record, "marketplace_anchor_seed.json");
                if (!target.exists() && seed.exists()) MarketplaceAnchorConfig.write(target, MarketplaceAnchorConfig.read(seed));
            } catch (Exception ignored) { }
        }
        // listFiles returns null when the outbox directory does not exist, and the method then
        // just returns.
        File[] entries = new File(MarketplaceAnchorConfig.root(ctx), "outbox").listFiles((d, n) -> n.endsWith(".json"));
        if (entries == null) return;
        for (File f : entries) try {
            JSONObject e = MarketplaceAnchorConfig.read(f);
            if ("PENDING".equals(e.optString("state")))
                schedule(ctx, e.getJSONObject("request_base").getString("original_id"));
        } catch (Exception ignored) { }
    }

    /**
     * Forces the state back to PENDING, even from BLOCKED, then schedules the job and runs attempt
     * at once on the shared executor. Any failure, such as a missing outbox file, is silently
     * dropped.
     */
    public static void retry(Context context, String id) {
        Context ctx = context.getApplicationContext();
        IMMEDIATE.execute(() -> { try {
            JSONObject e = MarketplaceAnchorConfig.read(entryFile(ctx, id));
            e.put("state", "PENDING"); MarketplaceAnchorConfig.write(entryFile(ctx, id), e);
            schedule(ctx, id); attempt(ctx, id);
        } catch (Exception ignored) { } });
    }

    /** Returns true when the record needs no further retry (anchored or blocked). */
    static boolean attempt(Context ctx, String id) {
        // Held for the whole attempt, including the HTTP call, so a second attempt, a recheck or a
        // deletion of the same id waits until this one finishes.
        synchronized (LOCKS.computeIfAbsent(id, ignored -> new Object())) {
            JSONObject entry = null;
            try {
                entry = MarketplaceAnchorConfig.read(entryFile(ctx, id));
                if ("BLOCKED".equals(entry.optString("state"))) return true;
                File receiptFile = receiptFile(ctx, id);
                // If a receipt is already stored, nothing is sent again; it is only re-verified.
                // If that check throws, the outer catch marks the entry PENDING and returns false.
                if (receiptFile.exists()) {
                    verifyReceipt(ctx, id, entry, MarketplaceAnchorConfig.read(receiptFile));
                    entry.put("state", "ANCHORED");
                    MarketplaceAnchorConfig.write(entryFile(ctx, id), entry);
                    return true;
                }
                // Local tampering is treated as permanent: the entry is BLOCKED and no retry is
                // requested.
                try { verifyIntegrity(ctx, id, entry); }
                catch (Exception error) {
                    entry.put("state", "BLOCKED")
                            .put("last_error", "LOCAL_INTEGRITY_FAILED").put("integrity", "FAILED");
                    MarketplaceAnchorConfig.write(entryFile(ctx, id), entry); return true;
                }
                entry.put("integrity", "PASSED").put("integrity_checked_at", Instant.now().toString());
                MarketplaceAnchorConfig.write(entryFile(ctx, id), entry);
                // A deep copy through toString, so issued_at and signature never get saved into
                // the stored request_base.
                JSONObject requestJson = new JSONObject(entry.getJSONObject("request_base").toString());
                // A new epoch-second timestamp on each attempt, placed before signing so it is
                // covered by the signature.
                requestJson.put("issued_at", Instant.now().getEpochSecond());
                KeystoreSigner signer = new KeystoreSigner();
                signer.ensureKeyExists();
                // The key id is the SHA-256 hex of the current public key's SPKI bytes. If it
                // differs from the one recorded at queue time, the device key has changed and the
                // entry is blocked for good.
                String currentKeyId = HashUtil.sha256HexOfBytes(
                        MarketplaceAnchorProtocol.unb64(signer.getPublicKeySpkiBase64Url()));
                if (!currentKeyId.equals(requestJson.getString("key_id"))) {
                    entry.put("state", "BLOCKED").put("last_error", "DEVICE_KEY_CHANGED");
                    MarketplaceAnchorConfig.write(entryFile(ctx, id), entry); return true;
                }
                // The signature covers the canonical form of all top-level fields present before
                // "signature" itself is added.
                byte[] signed = MarketplaceAnchorProtocol.canonical(flat(requestJson));
                requestJson.put("signature", MarketplaceAnchorProtocol.b64(signer.signSha256WithEcdsa(signed)));
                String gateway = entry.getJSONObject("config").getString("gateway_url");
                // If validation throws, the outer catch stores PENDING and returns false, so the
                // job is retried.
                MarketplaceAnchorConfig.validate(entry.getJSONObject("config"));
                try (Response response = HTTP.newCall(new Request.Builder()
                        .url(gateway + "/api/v1/vault/anchors")
                        .post(RequestBody.create(requestJson.toString().getBytes(StandardCharsets.UTF_8),
                                MediaType.get("application/json"))).build()).execute()) {
                    if (response.code() == 200) {
                        if (response.body() == null) throw new IllegalStateException("Empty response");
                        // The body is capped at 16 KiB; a larger body throws and ends in the
                        // PENDING path.
                        byte[] data = boundedRead(response.body().byteStream(), 16 * 1024);
                        JSONObject result = new JSONObject(new String(data, StandardCharsets.UTF_8));
                        JSONObject receipt = result.getJSONObject("receipt");
                        // A missing receipt object throws before the ok flag is checked; both
                        // cases fall to the outer catch as retryable.
                        if (!result.optBoolean("ok", false)) throw new IllegalArgumentException("Receipt response not successful");
                        // A receipt that fails verification is permanent: the entry is BLOCKED and
                        // the receipt is not written.
                        try { verifyReceipt(ctx, id, entry, receipt); }
                        catch (Exception error) {
                            entry.put("state", "BLOCKED")
                                    .put("last_error", "RECEIPT_VERIFICATION_FAILED");
                            MarketplaceAnchorConfig.write(entryFile(ctx, id), entry);
                            return true;
                        }
                        // After the write, the receipt is re-read and verified so that what is on
                        // disk is what passed. If that throws, the outer catch stores PENDING and
                        // the next attempt takes the receipt-exists branch.
                        MarketplaceAnchorConfig.write(receiptFile, receipt);
                        verifyReceipt(ctx, id, entry, MarketplaceAnchorConfig.read(receiptFile));
                        entry.put("state", "ANCHORED").put("last_error", "");
                        MarketplaceAnchorConfig.write(entryFile(ctx, id), entry);
                        return true;
                    }
                    // Only 400, 409 and 422 block the entry. Any other non-200 code, such as 500
                    // or 302, stays PENDING and returns false, so WorkManager retries it.
                    boolean permanent = response.code() == 409 || response.code() == 400 || response.code() == 422;
                    entry.put("state", permanent ? "BLOCKED" : "PENDING")
                            .put("last_error", "HTTP_" + response.code());
                    MarketplaceAnchorConfig.write(entryFile(ctx, id), entry); return permanent;
                }
            } catch (Exception error) {
                try {
                    // entry is null when the outbox file itself could not be read, and then there
                    // is nothing to update.
                    if (entry != null) { entry.put("state", "PENDING").put("last_error", "SEND_OR_PERSISTENCE_INCOMPLETE");
                        MarketplaceAnchorConfig.write(entryFile(ctx, id), entry); }
                } catch (Exception ignored) { }
                return false;
            }
        }
    }

    /**
     * Reads until end of stream and throws as soon as the total would pass limit, so exactly limit
     * bytes are allowed. With a limit of 16384 and full 1024-byte reads, the seventeenth read that
     * returns any data throws.
     */
    static byte[] boundedRead(final InputStream stream, final int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024]; int n;
        while ((n = stream.read(buffer)) != -1) {
            if (out.size() + n > limit) throw new IllegalArgumentException("Response too large");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Checks that the seal on disk still has the hash that was requested and that the config is
     * valid. It then checks, through requireMatch, that the payload matches request_base and the
     * pinned key id. Last, it requires a 64-byte Ed25519 signature over the canonical payload,
     * made by the pinned receipt key.
     */
    private static void verifyReceipt(Context ctx, String id, JSONObject entry, JSONObject receipt) throws Exception {
        JSONObject expectedBase = entry.getJSONObject("request_base");
        JSONObject seal = MarketplaceAnchorConfig.read(MobilCamVaultStore.getSealedEvidence(ctx, id).sealFile);
        if (!expectedBase.getString("seal_hash").equals(seal.getString("vault_record_hash")))
            throw new IllegalArgumentException("Seal hash changed");
        JSONObject pin = entry.getJSONObject("config").getJSONObject("receipt_public_key");
        MarketplaceAnchorConfig.validate(entry.getJSONObject("config"));
        Map<String, Object> payload = flat(receipt.getJSONObject("payload"));
        MarketplaceAnchorProtocol.requireMatch(payload, flat(expectedBase), pin.getString("key_id"));
        byte[] publicKey = MarketplaceAnchorProtocol.unb64(pin.getString("public_key_b64url"));
        byte[] signature = MarketplaceAnchorProtocol.unb64(receipt.getString("signature"));
        byte[] canonical = MarketplaceAnchorProtocol.canonical(payload);
        if (signature.length != 64 || !Ed25519.verify(
                signature, 0, publicKey, 0, canonical, 0, canonical.length))
            throw new IllegalArgumentException("Invalid Receipt signature");
    }


    /**
     * Checks a chain in this order: the seal's stored hash equals the queued seal_hash; that hash
     * re-derives from the JCS form of the seal without its own field; the original file and
     * canonical metadata match their recorded SHA-256 values; the stored device key matches
     * key_id; and the device's ECDSA signature over the canonical metadata verifies. Any mismatch
     * throws.
     */
    private static void verifyIntegrity(Context ctx, String id, JSONObject entry) throws Exception {
        MobilCamVaultStore.SealedEvidence local = MobilCamVaultStore.getSealedEvidence(ctx, id);
        JSONObject seal = MarketplaceAnchorConfig.read(local.sealFile);
        String expectedSealHash = entry.getJSONObject("request_base").getString("seal_hash");
        if (!expectedSealHash.equals(seal.getString("vault_record_hash")))
            throw new IllegalArgumentException("Seal changed");
        // The hash is computed over the seal record without its own hash field, so the field is
        // removed from a copy before hashing.
        JSONObject unsigned = new JSONObject(seal.toString());
        unsigned.remove("vault_record_hash");
        if (!expectedSealHash.equals(HashUtil.sha256HexOfText(JcsCanonicalizer.canonicalize(unsigned))))
            throw new IllegalArgumentException("Seal record changed");
        if (!seal.getString("asset_sha256").equals(HashUtil.sha256HexOfFile(local.originalFile)))
            throw new IllegalArgumentException("Original changed");
        JSONObject metadata = MarketplaceAnchorConfig.read(local.metaFile);
        String canonicalMeta = JcsCanonicalizer.canonicalize(metadata);
        if (!seal.getString("meta_hash").equals(HashUtil.sha256HexOfText(canonicalMeta)))
            throw new IllegalArgumentException("Metadata changed");
        byte[] publicKey = MarketplaceAnchorProtocol.unb64(entry.getString("public_key_spki_b64url"));
        if (!HashUtil.sha256HexOfBytes(publicKey).equals(entry.getJSONObject("request_base").getString("key_id")))
            throw new IllegalArgumentException("Device public key changed");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(canonicalMeta.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(MarketplaceAnchorProtocol.unb64(seal.getString("device_signature"))))
            throw new IllegalArgumentException("Local metadata signature invalid");
        // The track is only checked when the seal records its hash. If it is recorded but the
        // record has no track file, the check fails.
        if (seal.has("location_track_hash")) {
            if (local.locationTrackFile == null || !seal.getString("location_track_hash").equals(
                    HashUtil.sha256HexOfText(JcsCanonicalizer.canonicalize(
                            MarketplaceAnchorConfig.read(local.locationTrackFile)))))
                throw new IllegalArgumentException("Location track changed");
        }
    }

    /** Reloads + verifies the persisted receipt while holding the per-photo lock. */
    static JSONObject requireSubmissionReady(Context ctx, String id) throws Exception {
        // Throws on any failed check. On top of integrity and the receipt, it requires that the
        // current registration's account, device and key ids equal the ones the request was made
        // with.
        synchronized (LOCKS.computeIfAbsent(id, ignored -> new Object())) {
            JSONObject entry = MarketplaceAnchorConfig.read(entryFile(ctx, id));
            verifyIntegrity(ctx, id, entry);
            JSONObject receipt = MarketplaceAnchorConfig.read(receiptFile(ctx, id));
            verifyReceipt(ctx, id, entry, receipt);
            JSONObject reg = MarketplaceAnchorConfig.registration(ctx);
            JSONObject base = entry.getJSONObject("request_base");
            for (String field : new String[]{"account_id", "device_id", "key_id"})
                if (!reg.getString(field).equals(base.getString(field)))
                    throw new IllegalStateException("Photo belongs to another account/device/key.");
            return receipt;
        }
    }

    /** Re-checks one record's local integrity, stores the result, then runs onDone. */
    public static void recheck(Context context, String id, Runnable onDone) {
        Context ctx = context.getApplicationContext();
        IMMEDIATE.execute(() -> {
            // The integrity result is stored as PASSED or FAILED but never changes state, so a
            // FAILED recheck does not block the entry.
            synchronized (LOCKS.computeIfAbsent(id, ignored -> new Object())) {
                try {
                    JSONObject entry = MarketplaceAnchorConfig.read(entryFile(ctx, id));
                    try { verifyIntegrity(ctx, id, entry); entry.put("integrity", "PASSED"); }
                    catch (Exception ignored) { entry.put("integrity", "FAILED"); }
                    entry.put("integrity_checked_at", Instant.now().toString());
                    MarketplaceAnchorConfig.write(entryFile(ctx, id), entry);
                } catch (Exception ignored) { }
            }
            // Runs on the executor thread, outside the lock, even when the outbox read or write
            // failed.
            onDone.run();
        });
    }

    /**
     * Reads without the per-id lock. The text says "verified" only when verifyReceipt passes on
     * the stored receipt; otherwise it reports the anchor as pending.
     */
    public static String describe(Context ctx, String id) {
        try {
            JSONObject entry = MarketplaceAnchorConfig.read(entryFile(ctx, id));
            String proven = "External anchor pending / unverified";
            try {
                verifyReceipt(ctx, id, entry, MarketplaceAnchorConfig.read(receiptFile(ctx, id)));
                proven = "Externally anchored (verified Receipt)\nPlatform received at: " +
                        MarketplaceAnchorConfig.read(receiptFile(ctx, id)).getJSONObject("payload")
                                .getString("received_at");
            } catch (Exception ignored) { }
            // optString falls back only when a key is absent, so a last_error stored as "" shows
            // as empty rather than "-".
            return proven + "\nLast issue: " + entry.optString("last_error", "-") +
                    "\nIntegrity at last check: " + entry.optString("integrity", "NOT_CHECKED") +
                    "\nChecked at: " + entry.optString("integrity_checked_at", "-") +
                    "\nOrder / angle correspondence: NOT_CHECKED\nContent accuracy: NOT_VERIFIED" +
                    "\nCapture / supply / usage permission: NOT_CONFIRMED";
        } catch (Exception ignored) {
            // Any failure to read or parse the outbox entry gives this fixed text.
            return "External anchor NOT_COMPLETED (no valid outbox record)\n" +
                    "Integrity: NOT_CHECKED\nOrder / angle: NOT_CHECKED\nContent accuracy: NOT_VERIFIED\nPermissions: NOT_CONFIRMED";
        }
    }
}
