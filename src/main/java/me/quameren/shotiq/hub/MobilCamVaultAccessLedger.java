/*
 * Keeps an append-only JSON Lines log of vault access events under the vault root, chained by
 * hashes. Each append method builds one event and links it to the event_hash of the last non-blank
 * line, or to GENESIS. It then hashes the event's own text and appends it as a single line. All
 * three appenders lock the same class monitor, so within this process reading the last hash and
 * writing the next line never interleave with another append. The read helpers parse line by line
 * and log errors instead of throwing them.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public final class MobilCamVaultAccessLedger {

    private static final String TAG = "VaultAccessLedger";
    /**
     * The ledger lives at vault root, then access_ledger, then vault_access.jsonl.
     */
    private static final String LEDGER_DIR = "access_ledger";
    private static final String LEDGER_FILE = "vault_access.jsonl";

    private MobilCamVaultAccessLedger() {}

    public static File getLedgerFile(Context context) {
        return new File(new File(MobilCamVaultStore.getVaultRoot(context), LEDGER_DIR), LEDGER_FILE);
    }

    /**
     * Records that thumbnails of recordCount sealed records were shown; a negative count is stored
     * as 0, so -3 becomes 0. Returns the written event, or null after logging when any step
     * throws.
     */
    public static JSONObject appendThumbnailView(Context context, int recordCount) {
        synchronized (MobilCamVaultAccessLedger.class) {
            try {
                File file = getLedgerFile(context);
                File parent = file.getParentFile();
                // mkdirs returns false if the directory appeared in the meantime, so existence is
                // checked again before this is treated as an error.
                if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                    throw new IllegalStateException("failed to create access ledger dir");
                }
                MobilCamOperatorStore.OperatorIdentity identity = MobilCamOperatorStore.get(context);
                // Read before the event is built, so the new line points at the current tail of
                // the chain.
                String previousHash = readLastEventHash(file);
                String eventId = "vault_view_" + UUID.randomUUID().toString().replace("-", "");
                String accessedAt = utcNow();
                JSONObject core = new JSONObject();
                core.put("schema_version", "shotiq.vault.access.v1");
                core.put("event_id", eventId);
                core.put("event_type", "sealed_vault_thumbnail_view");
                core.put("accessed_at", accessedAt);
                core.put("operator_id", identity.operatorId);
                core.put("device_id", identity.deviceId);
                core.put("record_count", Math.max(0, recordCount));
                core.put("access_mode", "read_only_thumbnail_only");
                core.put("original_access", false);
                core.put("copy_share_delete", false);
                core.put("previous_event_hash", previousHash);

                // event_hash covers the event's JSON text as toString produced it before
                // event_hash was added, previous_event_hash included, so altering an earlier line
                // breaks the next line's link. To recompute it, remove event_hash and serialize
                // with the same key order.
                String eventHash = sha256(core.toString().getBytes(StandardCharsets.UTF_8));
                core.put("event_hash", eventHash);

                // Opened in append mode; the trailing newline keeps one event per line for the
                // readers below.
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write((core.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                return core;
            } catch (Exception e) {
                Log.w(TAG, "append failed", e);
                return null;
            }
        }
    }

    /**
     * Records an operator's request concerning one piece of sealed evidence, with null arguments
     * stored as empty strings. Chaining, locking and the null-on-failure return work as in
     * appendThumbnailView.
     */
    public static JSONObject appendSelfRequest(Context context, String evidenceId, String reasonCode,
            String reasonText, String selfRequestId) {
        synchronized (MobilCamVaultAccessLedger.class) {
            try {
                File file = getLedgerFile(context);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                    throw new IllegalStateException("failed to create access ledger dir");
                }
                MobilCamOperatorStore.OperatorIdentity identity = MobilCamOperatorStore.get(context);
                JSONObject core = new JSONObject();
                core.put("schema_version", "shotiq.vault.access.v1");
                core.put("event_id", "self_request_" + UUID.randomUUID().toString().replace("-", ""));
                core.put("event_type", "sealed_vault_self_request");
                core.put("accessed_at", utcNow());
                core.put("operator_id", identity.operatorId);
                core.put("device_id", identity.deviceId);
                core.put("evidence_id", evidenceId == null ? "" : evidenceId);
                core.put("reason_code", reasonCode == null ? "" : reasonCode);
                core.put("reason_text", reasonText == null ? "" : reasonText);
                core.put("self_request_id", selfRequestId == null ? "" : selfRequestId);
                core.put("delivery_mode", "platform_verify_url_only");
                core.put("original_direct_export", false);
                core.put("previous_event_hash", readLastEventHash(file));
                core.put("event_hash", sha256(core.toString().getBytes(StandardCharsets.UTF_8)));
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write((core.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                return core;
            } catch (Exception e) {
                Log.w(TAG, "append self request failed", e);
                return null;
            }
        }
    }

    /**
     * static synchronized locks the same class monitor as the synchronized blocks above. Returns
     * null both when an issued event already exists for this self request id and when appending
     * fails, so the result alone does not tell the two cases apart.
     */
    public static synchronized JSONObject appendVerifyUrlIssued(Context context, String selfRequestId,
            String receiptId, String verifyUrl) {
        try {
            File file = getLedgerFile(context);
            // A null selfRequestId is matched as the empty string. containsEvent answers false
            // when it cannot read the file, and in that case the event is appended.
            if (containsEvent(file, "verify_url_issued", selfRequestId)) return null;
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                throw new IllegalStateException("failed to create access ledger dir");
            }
            MobilCamOperatorStore.OperatorIdentity identity = MobilCamOperatorStore.get(context);
            JSONObject core = new JSONObject();
            core.put("schema_version", "shotiq.vault.access.v1");
            core.put("event_id", "verify_url_" + UUID.randomUUID().toString().replace("-", ""));
            core.put("event_type", "verify_url_issued");
            core.put("accessed_at", utcNow());
            core.put("operator_id", identity.operatorId);
            core.put("device_id", identity.deviceId);
            core.put("self_request_id", selfRequestId == null ? "" : selfRequestId);
            core.put("receipt_id", receiptId == null ? "" : receiptId);
            core.put("verify_url", verifyUrl == null ? "" : verifyUrl);
            core.put("delivery_mode", "platform_verify_url_only");
            core.put("previous_event_hash", readLastEventHash(file));
            core.put("event_hash", sha256(core.toString().getBytes(StandardCharsets.UTF_8)));
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((core.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return core;
        } catch (Exception e) {
            Log.w(TAG, "append verify url failed", e);
            return null;
        }
    }

    /**
     * Returns events in file order, skipping blank lines; a missing file gives an empty list. A
     * line that fails to parse ends the read, so the error is logged and only the events before it
     * are returned.
     */
    public static List<JSONObject> readAll(Context context) {
        List<JSONObject> events = new ArrayList<>();
        File file = getLedgerFile(context);
        if (!file.exists()) return events;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                events.add(new JSONObject(line));
            }
        } catch (Exception e) {
            Log.w(TAG, "read all failed", e);
        }
        return events;
    }

    /**
     * Matches on event_type and self_request_id. optString returns an empty string for a missing
     * key, so events without self_request_id match a null or empty id.
     */
    private static boolean containsEvent(File file, String eventType, String selfRequestId) {
        if (!file.exists()) return false;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject item = new JSONObject(line);
                if (eventType.equals(item.optString("event_type"))
                        && (selfRequestId == null ? "" : selfRequestId).equals(item.optString("self_request_id"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "contains event failed", e);
        }
        return false;
    }

    /**
     * Counts every line, blank ones included, unlike readAll, which skips them. Returns 0 for a
     * missing file and the lines counted so far if reading fails.
     */
    public static int count(Context context) {
        File file = getLedgerFile(context);
        if (!file.exists()) return 0;
        int count = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            while (br.readLine() != null) count++;
        } catch (Exception e) {
            Log.w(TAG, "count failed", e);
        }
        return count;
    }

    /**
     * Scans the whole file and keeps the last non-blank line. GENESIS is returned for a missing or
     * all-blank file, for a last line without event_hash, and for any read or parse error, so a
     * damaged tail restarts the chain at GENESIS.
     */
    private static String readLastEventHash(File file) {
        if (!file.exists()) return "GENESIS";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String last = null;
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty()) last = line;
            }
            if (last != null) return new JSONObject(last).optString("event_hash", "GENESIS");
        } catch (Exception e) {
            Log.w(TAG, "read previous hash failed", e);
        }
        return "GENESIS";
    }

    /**
     * Same UTC millisecond format as MobilCamSealBuilder.nowIsoUtc, with a fresh formatter per
     * call.
     */
    private static String utcNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * Lowercase hex, two digits per byte, so the result is always 64 characters. A byte of -1
     * formats as ff because the formatter treats a Byte as unsigned.
     */
    private static String sha256(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder(digest.length * 2);
        for (byte b : digest) out.append(String.format(Locale.US, "%02x", b));
        return out.toString();
    }
}
