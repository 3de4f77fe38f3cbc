/*
 * Manages an evidence vault in app-internal storage. Sealing copies the source into a randomly
 * named staging folder and writes the builder's documents there. It then renames the folder to its
 * evidence id, so a complete folder appears in a single step, and only afterwards appends the
 * index row. Lookup resolves a folder from a sanitized id and checks that its required files are
 * present. Deletion moves the selected folders into a staging area, removes their index rows and
 * writes ledger tombstones. If any step fails, it restores the index and moves the folders back.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class MobilCamVaultStore {

    private static final String VAULT_DIR = "mobilcam_vault";
    private static final String EVIDENCE_DIR = "evidence";

    private MobilCamVaultStore() {}

    /**
     * The vault lives in app-internal storage.
     */
    public static File getVaultRoot(Context ctx) {
        // The vault root also holds the deletion ledger and the deletion staging area.
        return new File(ctx.getFilesDir(), VAULT_DIR);
    }

    public static File getEvidenceRoot(Context ctx) {
        return new File(getVaultRoot(ctx), EVIDENCE_DIR);
    }

    public static synchronized SealedEvidence sealEvidence(
            Context ctx,
            MobilCamSealBuilder.EvidenceMetaInput input
    ) throws Exception {
        if (input == null || input.sourceFile == null || !input.sourceFile.exists()) {
            throw new IllegalArgumentException("source evidence file not found");
        }
        // Sets the mission on input before build is called, and build receives this same input
        // object.
        input.marketplaceMission = MarketplaceMissionCaptureStore.forSeal(ctx, input);

        File evidenceRoot = getEvidenceRoot(ctx);
        if (!evidenceRoot.exists() && !evidenceRoot.mkdirs() && !evidenceRoot.exists()) {
            throw new IllegalStateException("failed to create evidence root: " + evidenceRoot);
        }

        String originalFileName = normalizeOriginalName(input.originalFileName);
        // Uses a random staging name, so concurrent seals, or staging folders left behind earlier,
        // do not collide.
        File staging = new File(evidenceRoot, "staging_" + UUID.randomUUID().toString());
        if (!staging.mkdirs() && !staging.exists()) {
            throw new IllegalStateException("failed to create staging dir: " + staging);
        }

        File stagingOriginal = new File(staging, originalFileName);
        copyFile(input.sourceFile, stagingOriginal);

        MobilCamSealBuilder.SealDocuments docs = MobilCamSealBuilder.build(ctx, input, stagingOriginal);
        // The folder name comes from the builder's evidenceId. An existing folder with that name
        // is never overwritten.
        File finalDir = new File(evidenceRoot, docs.evidenceId);
        if (finalDir.exists()) {
            throw new IllegalStateException("evidence dir already exists: " + finalDir);
        }

        writeJson(new File(staging, "meta.json"), docs.metaJson.toString(2));
        writeJson(new File(staging, "local_verify.json"), docs.localVerifyJson.toString(2));
        writeJson(new File(staging, "seal.json"), docs.sealJson.toString(2));
        if (docs.locationTrackJson != null) {
            writeJson(new File(staging, "location_track.json"), docs.locationTrackJson.toString(2));
        }
        // Writes the anchor seed inside staging, so it is published together with the other
        // documents.
        if (MarketplaceAnchorConfig.ready(ctx)) {
            JSONObject anchor = MarketplaceAnchorStore.createEntry(ctx, docs.evidenceId, docs.vaultRecordHash);
            MarketplaceAnchorConfig.write(new File(staging, "marketplace_anchor_seed.json"), anchor);
        }

        // If the rename fails, the staging folder stays in place and nothing is indexed.
        if (!staging.renameTo(finalDir)) {
            throw new IllegalStateException("failed to publish complete sealed folder");
        }

        SealedEvidence out = new SealedEvidence();
        out.evidenceId = docs.evidenceId;
        out.evidenceDir = finalDir;
        out.originalFile = new File(finalDir, originalFileName);
        out.metaFile = new File(finalDir, "meta.json");
        out.localVerifyFile = new File(finalDir, "local_verify.json");
        out.sealFile = new File(finalDir, "seal.json");
        out.locationTrackFile = docs.locationTrackJson == null
                ? null
                : new File(finalDir, "location_track.json");
        out.assetSha256 = docs.assetSha256;
        out.metaHash = docs.metaHash;
        out.vaultRecordHash = docs.vaultRecordHash;

        // Appends to the index only after the folder is published, so the new row refers to a
        // folder that already exists.
        MobilCamIndexStore.append(ctx, docs.indexRowJson);
        MarketplaceAnchorStore.afterSeal(ctx, out);
        // Counts the mission only when one was attached to this seal.
        if (input.marketplaceMission != null) {
            MarketplaceMissionCaptureStore.count(ctx, input.missionId);
        }
        return out;
    }

    public static SealedEvidence getSealedEvidence(Context ctx, String evidenceId) throws Exception {
        String safeEvidenceId = sanitizeEvidenceId(evidenceId);
        if (safeEvidenceId.isEmpty()) {
            throw new IllegalArgumentException("missing evidence_id");
        }

        // Canonical paths resolve symlinks and "." segments. Appending the separator requires the
        // folder to be strictly inside root. For example, the id "." resolves to root itself and
        // is rejected, and a sibling folder such as "evidence2" does not pass the prefix test.
        File root = getEvidenceRoot(ctx).getCanonicalFile();
        File dir = new File(root, safeEvidenceId).getCanonicalFile();
        if (!dir.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IllegalArgumentException("unsafe evidence_id");
        }
        if (!dir.exists() || !dir.isDirectory()) {
            throw new IllegalStateException("evidence dir not found: " + safeEvidenceId);
        }

        // meta.json, local_verify.json and seal.json must each exist and be non-empty.
        // location_track.json is optional and becomes null when it is absent or empty.
        File metaFile = requireFile(new File(dir, "meta.json"), "meta.json");
        File localVerifyFile = requireFile(new File(dir, "local_verify.json"), "local_verify.json");
        File sealFile = requireFile(new File(dir, "seal.json"), "seal.json");
        File locationTrackFile = optionalFile(new File(dir, "location_track.json"));
        File originalFile = findOriginalFile(dir);
        if (originalFile == null) {
            throw new IllegalStateException("original evidence file not found: " + safeEvidenceId);
        }

        SealedEvidence out = new SealedEvidence();
        out.evidenceId = safeEvidenceId;
        out.evidenceDir = dir;
        out.originalFile = originalFile;
        out.metaFile = metaFile;
        out.localVerifyFile = localVerifyFile;
        out.sealFile = sealFile;
        out.locationTrackFile = locationTrackFile;
        return out;
    }

    /**
     * Reports the count from the index, not from the folders on disk.
     */
    public static int count(Context ctx) {
        return MobilCamIndexStore.count(ctx);
    }

    /**
     * Runs in this order: select rows, stage folders, remove index rows, append ledger, purge
     * staging. Every step before the purge is undone if a later step throws.
     */
    public static synchronized DeletionResult deleteSelectedEvidence(
            Context ctx,
            Collection<String> evidenceIds
    ) throws Exception {
        // Blank ids are dropped, invalid ids throw, and duplicates collapse in the set.
        Set<String> requested = new HashSet<>();
        if (evidenceIds != null) {
            for (String id : evidenceIds) {
                String safe = sanitizeEvidenceId(id);
                if (!safe.isEmpty()) requested.add(safe);
            }
        }
        if (requested.isEmpty()) {
            throw new IllegalArgumentException("no sealed evidence selected");
        }

        // Holds the MobilCamIndexStore class monitor across the whole sequence from reading the
        // index to removing rows.
        synchronized (MobilCamIndexStore.class) {
            List<JSONObject> currentRows = MobilCamIndexStore.readAll(ctx);
            List<JSONObject> selectedRows = new ArrayList<>();
            for (JSONObject row : currentRows) {
                String evidenceId = row.optString("evidence_id", "").trim();
                if (requested.contains(evidenceId)) selectedRows.add(row);
            }
            // Every requested id must match exactly one index row. For example, asking for 3 ids
            // when one of them is already gone gives 2 against 3, and the call throws before any
            // folder is moved.
            if (selectedRows.size() != requested.size()) {
                throw new IllegalStateException("one or more selected records are no longer in Local Vault");
            }

            String batchId = "delete-batch-" + UUID.randomUUID();
            // The staging area lives under the vault root next to the evidence folders, and
            // renameTo moves each folder into it.
            File staging = new File(getVaultRoot(ctx), "delete_staging/" + batchId);
            if (!staging.mkdirs() && !staging.exists()) {
                throw new IllegalStateException("failed to create deletion staging area");
            }

            List<File> originalDirs = new ArrayList<>();
            List<File> stagingDirs = new ArrayList<>();
            List<Long> deletedBytes = new ArrayList<>();
            boolean indexChanged = false;
            Exception failure = null;

            try {
                File evidenceRoot = getEvidenceRoot(ctx).getCanonicalFile();
                for (JSONObject row : selectedRows) {
                    String evidenceId = sanitizeEvidenceId(row.optString("evidence_id", ""));
                    File original = new File(evidenceRoot, evidenceId).getCanonicalFile();
                    if (!original.getPath().startsWith(evidenceRoot.getPath() + File.separator)) {
                        throw new IllegalArgumentException("unsafe evidence path");
                    }
                    File moved = new File(staging, evidenceId);
                    // Measures the size before the move. A folder that is already missing counts
                    // as 0 bytes, is not renamed, but is still recorded.
                    long size = directoryBytes(original);
                    if (original.exists() && !original.renameTo(moved)) {
                        throw new IllegalStateException("failed to stage evidence: " + evidenceId);
                    }
                    // These three lists stay parallel by index. The rollback uses the first two
                    // and the ledger uses the sizes.
                    originalDirs.add(original);
                    stagingDirs.add(moved);
                    deletedBytes.add(size);
                }

                List<JSONObject> removed = MobilCamIndexStore.removeEvidenceIds(ctx, requested);
                if (removed.size() != selectedRows.size()) {
                    throw new IllegalStateException("sealed index changed during deletion");
                }
                // Tells the rollback that the full row list read at the start must be written
                // back.
                indexChanged = true;

                // Runs only after the index rows are removed. The sizes line up with selectedRows.
                MobilCamVaultDeletionLedger.appendBatch(ctx, batchId, selectedRows, deletedBytes);

                DeletionResult result = new DeletionResult();
                result.deletedCount = selectedRows.size();
                result.deletionBatchId = batchId;
                // Sums the sizes. For example, folders of 1200 and 800 bytes give deletedBytes
                // 2000.
                for (int i = 0; i < selectedRows.size(); i++) {
                    result.evidenceIds.add(selectedRows.get(i).optString("evidence_id", ""));
                    result.deletedBytes += deletedBytes.get(i);
                }

                // Purges the staged folders only after the ledger is written. The shared
                // delete_staging parent is removed once it is empty.
                deleteQuietly(staging);
                File stagingParent = staging.getParentFile();
                if (stagingParent != null) {
                    File[] children = stagingParent.listFiles();
                    if (children != null && children.length == 0) stagingParent.delete();
                }
                return result;
            } catch (Exception e) {
                failure = e;
            }

            // Roll back: restore the index and move staged folders back into place.
            if (indexChanged) {
                try {
                    MobilCamIndexStore.replaceAll(ctx, currentRows);
                } catch (Exception ignored) {
                }
            }
            for (int i = 0; i < stagingDirs.size(); i++) {
                File staged = stagingDirs.get(i);
                File original = originalDirs.get(i);
                // Moves a folder back only when it is still in staging and its original path is
                // free.
                if (staged.exists() && !original.exists()) staged.renameTo(original);
            }
            deleteQuietly(staging);
            // Rethrows the original error after the rollback, whether or not the restore steps
            // succeeded.
            throw failure;
        }
    }

    /**
     * Returns "" for null or blank input and throws for anything else that does not match. Ids may
     * have 1 to 160 characters from letters, digits, '.', '_' and '-', with no "..". For example,
     * "a.b" passes and "a..b" is rejected.
     */
    private static String sanitizeEvidenceId(String evidenceId) {
        String value = evidenceId == null ? "" : evidenceId.trim();
        if (value.isEmpty()) return "";
        if (!value.matches("[A-Za-z0-9._-]{1,160}")) {
            throw new IllegalArgumentException("invalid evidence_id");
        }
        if (value.contains("..")) {
            throw new IllegalArgumentException("invalid evidence_id");
        }
        return value;
    }

    private static File requireFile(File f, String name) {
        // A zero-length file is treated the same as a missing one.
        if (f == null || !f.exists() || !f.isFile() || f.length() <= 0L) {
            throw new IllegalStateException(name + " not found or empty");
        }
        return f;
    }

    private static File optionalFile(File f) {
        return f != null && f.exists() && f.isFile() && f.length() > 0L ? f : null;
    }

    /**
     * Exact names win first. After that, any non-empty .jpg, .jpeg or .mp4 is used, as the seal
     * keeps the original's own name (normalizeOriginalName).
     * listFiles() order is unspecified, so among several matches the one chosen is arbitrary.
     */
    private static File findOriginalFile(File dir) {
        String[] preferred = new String[] {
                "original.jpg",
                "original.jpeg",
                "original.mp4"
        };
        for (String name : preferred) {
            File f = new File(dir, name);
            if (f.exists() && f.isFile() && f.length() > 0L) return f;
        }

        File[] children = dir.listFiles();
        if (children == null) return null;
        for (File f : children) {
            if (f == null || !f.isFile() || f.length() <= 0L) continue;
            String name = f.getName().toLowerCase();
            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".mp4")) {
                return f;
            }
        }
        return null;
    }

    /**
     * Replaces path separators with underscores and keeps only names ending in .jpg, .jpeg or
     * .mp4, ignoring case. For example, "dir/clip.MP4" becomes "dir_clip.MP4", while "photo.png"
     * and a blank name both become "original.jpg".
     */
    private static String normalizeOriginalName(String originalFileName) {
        String name = originalFileName == null ? "" : originalFileName.trim();
        if (name.isEmpty()) return "original.jpg";
        name = name.replace("/", "_").replace("\\", "_");
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".mp4")) return name;
        return "original.jpg";
    }

    /**
     * Creates any missing parent directories, overwrites dst, copies in 64 KiB chunks and syncs
     * before closing.
     */
    private static void copyFile(File src, File dst) throws Exception {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IllegalStateException("failed to create parent dir: " + parent);
        }
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            out.flush();
            out.getFD().sync();
        }
    }

    /**
     * Replaces the file's contents, adds a trailing newline and syncs, so each document is on
     * storage before the folder is renamed.
     */
    private static void writeJson(File file, String json) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            fos.flush();
            fos.getFD().sync();
        }
    }

    /**
     * Deletes depth-first, children before their parent, because a directory can only be deleted
     * once it is empty. Failures are ignored.
     */
    private static void deleteQuietly(File target) {
        if (target == null || !target.exists()) return;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) deleteQuietly(child);
            }
        }
        try {
            target.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sums file lengths recursively. A directory whose listing fails contributes 0.
     */
    private static long directoryBytes(File target) {
        if (target == null || !target.exists()) return 0L;
        if (target.isFile()) return Math.max(0, target.length());
        long total = 0;
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) total += directoryBytes(child);
        }
        return total;
    }

    /**
     * The hash fields are filled only by sealEvidence. getSealedEvidence leaves them null.
     */
    public static final class SealedEvidence {
        public String evidenceId;
        public File evidenceDir;
        public File originalFile;
        public File metaFile;
        public File localVerifyFile;
        public File sealFile;
        /**
         * Null when the seal has no location track.
         */
        public File locationTrackFile;
        public String assetSha256;
        public String metaHash;
        public String vaultRecordHash;
    }

    /**
     * Reports what deleteSelectedEvidence removed. evidenceIds keeps the order of the index rows,
     * and deletedBytes is the sum over all the folders.
     */
    public static final class DeletionResult {
        public int deletedCount;
        public long deletedBytes;
        public String deletionBatchId;
        public List<String> evidenceIds = new ArrayList<>();
    }
}
