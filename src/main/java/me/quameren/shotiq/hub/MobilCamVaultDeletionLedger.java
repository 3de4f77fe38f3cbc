/*
 * Keeps an append-only, hash-chained record of vault deletions under the vault root, one JSON
 * tombstone per line. appendBatch reads the last line's tombstone_hash, or "GENESIS" if there is
 * none, and links each new tombstone to the one before it. It builds the whole batch in memory and
 * writes it with a single append followed by an fsync. count reports how many lines the file
 * holds.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public final class MobilCamVaultDeletionLedger {
    private static final String LEDGER_DIR = "deletion_ledger";
    private static final String LEDGER_FILE = "vault_deletions.jsonl";

    private MobilCamVaultDeletionLedger() {}

    /**
     * Resolves to <vault root>/deletion_ledger/vault_deletions.jsonl. Both the reader and the
     * writer use this path.
     */
    public static File getLedgerFile(Context ctx) {
        return new File(new File(MobilCamVaultStore.getVaultRoot(ctx), LEDGER_DIR), LEDGER_FILE);
    }

    /**
     * Pairs deletedRows with deletedBytes by index. A missing size is recorded as 0 and a negative
     * size is clamped to 0. An empty or null row list returns before any directory or file is
     * created.
     */
    public static synchronized void appendBatch(
            Context ctx,
            String deletionBatchId,
            List<JSONObject> deletedRows,
            List<Long> deletedBytes
    ) throws Exception {
        if (deletedRows == null || deletedRows.isEmpty()) return;
        File ledger = getLedgerFile(ctx);
        File parent = ledger.getParentFile();
        // Checks exists() again after mkdirs() fails, so a directory created in the meantime by
        // another caller does not cause an error.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IllegalStateException("failed to create deletion ledger dir");
        }

        MobilCamOperatorStore.OperatorIdentity identity = MobilCamOperatorStore.get(ctx);
        // Reads the chain link before any tombstone is built, so the first tombstone of the batch
        // points at the last line already on disk.
        String previous = readLastTombstoneHash(ledger);
        // Takes a single timestamp for the whole batch, so every tombstone in it shares the same
        // deleted_at.
        String deletedAt = utcNow();
        StringBuilder batch = new StringBuilder();

        for (int i = 0; i < deletedRows.size(); i++) {
            JSONObject row = deletedRows.get(i);
            JSONObject tombstone = new JSONObject();
            tombstone.put("schema_version", "shotiq.vault.deletion_tombstone.v1");
            tombstone.put("tombstone_id", "delete_" + UUID.randomUUID().toString().replace("-", ""));
            tombstone.put("deletion_batch_id", deletionBatchId);
            tombstone.put("deleted_at", deletedAt);
            tombstone.put("operator_id", identity.operatorId);
            tombstone.put("device_id", identity.deviceId);
            tombstone.put("evidence_id", row.optString("evidence_id", ""));
            tombstone.put("asset_sha256", row.optString("asset_sha256", ""));
            tombstone.put("meta_hash", row.optString("meta_hash", ""));
            tombstone.put("vault_record_hash", row.optString("vault_record_hash", ""));
            tombstone.put("deleted_bytes", i < deletedBytes.size() ? Math.max(0L, deletedBytes.get(i)) : 0L);
            tombstone.put("deletion_reason", "user_selected_local_storage_cleanup");
            tombstone.put("original_deleted", true);
            tombstone.put("index_removed", true);
            tombstone.put("previous_tombstone_hash", previous);
            // Hashes the JSON text before tombstone_hash is added, so the hash covers every other
            // field, including the link to the previous tombstone.
            byte[] tombstoneBytes = tombstone.toString().getBytes(StandardCharsets.UTF_8);
            String tombstoneHash = sha256(tombstoneBytes);
            tombstone.put("tombstone_hash", tombstoneHash);
            // Chains within the batch. If the ledger ends with hash H, the first new tombstone
            // stores H and the second stores the first one's hash.
            previous = tombstoneHash;
            batch.append(tombstone.toString()).append('\n');
        }

        // Opens the file in append mode and writes the whole batch at once. The sync means that
        // when this returns, the caller can rely on the lines having reached storage.
        try (FileOutputStream fos = new FileOutputStream(ledger, true)) {
            fos.write(batch.toString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
            fos.getFD().sync();
        }
    }

    /**
     * Counts raw lines, blank ones included. If reading fails, it returns the number counted up to
     * that point.
     */
    public static int count(Context ctx) {
        File ledger = getLedgerFile(ctx);
        if (!ledger.exists()) return 0;
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(ledger), StandardCharsets.UTF_8))) {
            while (reader.readLine() != null) count++;
        } catch (Exception ignored) {
        }
        return count;
    }

    private static String readLastTombstoneHash(File ledger) {
        if (!ledger.exists()) return "GENESIS";
        String last = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(ledger), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Skips whitespace-only lines, so the chain continues from the last line that has
                // content.
                if (!line.trim().isEmpty()) last = line;
            }
            if (last != null) {
                // A last line that lacks tombstone_hash or does not parse as JSON restarts the
                // chain at "GENESIS".
                return new JSONObject(last).optString("tombstone_hash", "GENESIS");
            }
        } catch (Exception ignored) {
        }
        return "GENESIS";
    }

    private static String utcNow() {
        // Creates a new formatter on every call, because SimpleDateFormat instances must not be
        // shared across threads. The output is UTC with millisecond precision and a literal Z.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    private static String sha256(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(data);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // Writes two lowercase hex digits per byte, giving a 64-character string for SHA-256.
        for (byte b : digest) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }
}
