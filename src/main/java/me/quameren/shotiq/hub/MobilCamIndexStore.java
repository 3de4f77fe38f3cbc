/*
 * Keeps a JSON-lines index at mobilcam_vault/index/mobilcam_index.jsonl in the app's files
 * directory. Rows are added by appending one line each and read back as JSONObjects. Rows are
 * removed by reading every row, filtering, and rewriting the whole file through replaceAll.
 * append, readAll, removeEvidenceIds and replaceAll are synchronized on the class, so an append
 * cannot interleave with a rewrite; count is not synchronized and only counts lines.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Sealed index store.
 *
 * The index stores one JSON object per line.
 */
public final class MobilCamIndexStore {
    private static final String TAG = "MobilCamIndexStore";
    private static final String VAULT_DIR = "mobilcam_vault";

    private static final String INDEX_DIR = "index";
    private static final String INDEX_FILE = "mobilcam_index.jsonl";

    private MobilCamIndexStore() {}

    /**
     * Only builds the path; neither the directories nor the file need exist yet.
     */
    public static File getIndexFile(Context context) {
        File root = new File(context.getFilesDir(), VAULT_DIR);
        File index = new File(root, INDEX_DIR);
        return new File(index, INDEX_FILE);
    }

    public static synchronized void append(Context context, JSONObject row) throws Exception {
        File file = getIndexFile(context);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // mkdirs also returns false if the directory appeared in the meantime, so exists is
            // checked again before failing.
            if (!parent.mkdirs() && !parent.exists()) {
                throw new IllegalStateException("failed to create index dir: " + parent);
            }
        }

        String line = row.toString() + "\n";
        // Append mode keeps existing rows; the file is created on the first append.
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(line.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
    }

    /**
     * Counts non-blank lines without parsing them, so a malformed row is counted here but skipped
     * by readAll. On a read error it logs and returns the lines counted so far.
     */
    public static int count(Context context) {
        File file = getIndexFile(context);
        if (!file.exists()) return 0;

        int count = 0;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty()) count++;
            }
        } catch (Exception e) {
            Log.w(TAG, "count failed", e);
        }
        return count;
    }

    /**
     * Returns an empty list when there is no index. A line that is not valid JSON is logged and
     * skipped, but failing to read the file throws IllegalStateException.
     */
    public static synchronized List<JSONObject> readAll(Context context) {
        List<JSONObject> rows = new ArrayList<>();
        File file = getIndexFile(context);
        if (!file.exists()) return rows;

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                try {
                    rows.add(new JSONObject(line));
                } catch (Exception e) {
                    Log.w(TAG, "ignoring malformed index row", e);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("failed to read sealed index", e);
        }
        return rows;
    }

    /**
     * Drops every row whose evidence_id is in the given set, rewrites the index and returns the
     * removed rows.
     */
    public static synchronized List<JSONObject> removeEvidenceIds(Context context, Collection<String> evidenceIds)
            throws Exception {
        // Ids are trimmed and null or blank ones dropped; for example, input [" e1 ", ""] becomes
        // {"e1"} and matches a row whose evidence_id is "e1 ".
        Set<String> ids = new HashSet<>();
        if (evidenceIds != null) {
            for (String id : evidenceIds) {
                if (id != null && !id.trim().isEmpty()) ids.add(id.trim());
            }
        }
        // With nothing to remove, the file is neither read nor rewritten.
        if (ids.isEmpty()) return new ArrayList<>();

        List<JSONObject> current = readAll(context);
        List<JSONObject> retained = new ArrayList<>();
        List<JSONObject> removed = new ArrayList<>();
        for (JSONObject row : current) {
            // A row without evidence_id reads as "", which never matches because blank ids were
            // filtered out.
            if (ids.contains(row.optString("evidence_id", "").trim())) {
                removed.add(row);
                continue;
            }
            retained.add(row);
        }
        // The index is rewritten even when no row matched.
        replaceAll(context, retained);
        return removed;
    }

    /**
     * Durably rewrites the index with the given rows through a temp file, keeping a backup of the
     * old index until the rename succeeds.
     */
    public static synchronized void replaceAll(Context context, List<JSONObject> rows) throws Exception {
        File file = getIndexFile(context);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IllegalStateException("failed to create index dir: " + parent);
        }

        File temp = new File(parent, INDEX_FILE + ".tmp");
        // The full new content goes to a temp file and is synced to disk before any rename, so the
        // live index is only ever replaced by complete data; null rows give an empty index.
        try (FileOutputStream fos = new FileOutputStream(temp, false)) {
            if (rows != null) {
                for (JSONObject row : rows) {
                    fos.write((row.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            fos.flush();
            fos.getFD().sync();
        }

        File backup = new File(parent, INDEX_FILE + ".bak");
        // A backup left from an earlier run is removed first so the current index can be renamed
        // onto that name.
        if (backup.exists() && !backup.delete()) {
            temp.delete();
            throw new IllegalStateException("failed to clear index backup");
        }
        boolean hadIndex = file.exists();
        // Moves the live index aside; if the next rename fails, it is renamed back.
        if (hadIndex && !file.renameTo(backup)) {
            temp.delete();
            throw new IllegalStateException("failed to stage sealed index");
        }
        if (!temp.renameTo(file)) {
            // Putting the backup back is attempted once and its result is not checked.
            if (hadIndex) backup.renameTo(file);
            temp.delete();
            throw new IllegalStateException("failed to replace sealed index");
        }
        // Reached only after the new index is in place, so failing here just leaves an extra
        // backup and logs it.
        if (backup.exists() && !backup.delete()) {
            Log.w(TAG, "could not delete old index backup: " + backup);
        }
    }

    /**
     * Same root directory that getIndexFile builds on.
     */
    public static File getVaultRoot(Context context) {
        return new File(context.getFilesDir(), VAULT_DIR);
    }
}
