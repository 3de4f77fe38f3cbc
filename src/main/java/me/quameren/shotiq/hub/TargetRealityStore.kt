/*
 * Checks that six segment rows come from one recording session and have consecutive segment
 * numbers, builds a JSON manifest from them, and writes it as an indented file in the app's
 * private files directory. The object holds no state. The rows are sorted once by segment_no, and
 * that sorted order feeds every check, the time span and the segments array. The returned manifest
 * carries the target_reality_id and segments fields that TargetRealityUploader.upload reads.
 */
package me.quameren.shotiq.hub

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TargetRealityStore {
  private const val ROOT_DIR = "ai_reality_language"
  private const val TARGET_DIR = "target_realities"

  @Throws(IOException::class, JSONException::class)
  fun create(context: Context, selectedRows: List<JSONObject>): JSONObject {
    if (selectedRows.size != 6) {
      throw IllegalArgumentException("Exactly 6 segments are required")
    }
    // Rows with no segment_no sort last here, then read as -1 in the check below, so they are
    // rejected rather than placed.
    val rows = selectedRows.sortedBy { it.optInt("segment_no", Int.MAX_VALUE) }
    // The first sorted row sets the session that every other row must match; both sides are
    // trimmed, so stray whitespace does not cause a mismatch.
    val sessionId = rows.first().optString("session_id", "").trim()
    if (sessionId.isBlank()) {
      throw IllegalArgumentException("Missing session_id")
    }
    if (!rows.all { it.optString("session_id", "").trim() == sessionId }) {
      throw IllegalArgumentException("All segments must belong to the same recording session")
    }
    val segmentNumbers = rows.map { it.optInt("segment_no", -1) }
    if (!segmentNumbers.all { it > 0 }) {
      throw IllegalArgumentException("Missing segment_no")
    }
    // Example: 4,5,6,7,8,9 passes, while 4,5,7,8,9,10 fails, and so does a repeated number such as
    // 4,4, because each step must be exactly +1.
    if (!segmentNumbers.zipWithNext().all { (a, b) -> b == a + 1 }) {
      throw IllegalArgumentException("Segments must be consecutive")
    }
    val createdAt = Instant.now()
    // The random 8-character suffix keeps IDs distinct when two manifests are made in the same
    // millisecond; the ID also names the output file.
    val targetRealityId =
      "target-reality-${createdAt.toEpochMilli()}-${UUID.randomUUID().toString().take(8)}"
    val manifest = JSONObject().apply {
      put("schema_version", "ai.reality_language.target_reality.v1")
      put("target_reality_id", targetRealityId)
      put("created_at", createdAt.toString())
      put("source", "SHOTIQ_VaultCam")
      put("session_id", sessionId)
      put("segment_count", rows.size)
      put("segment_start_no", segmentNumbers.first())
      put("segment_end_no", segmentNumbers.last())
      // The manifest's time range runs from the first sorted segment's start to the last one's
      // end.
      put("time_start", rows.first().optString("time_start", ""))
      put("time_end", rows.last().optString("time_end", ""))
      put("status", "selected_local")
      put("segments", JSONArray().apply {
        rows.forEach { row ->
          put(JSONObject().apply {
            // Missing fields are copied as defaults ("", -1 or 0) rather than rejected; only
            // session_id and segment_no are validated.
            put("evidence_id", row.optString("evidence_id", ""))
            put("session_id", row.optString("session_id", ""))
            put("capture_id", row.optString("capture_id", ""))
            put("content_id", row.optString("content_id", ""))
            put("segment_no", row.optInt("segment_no", -1))
            put("time_start", row.optString("time_start", ""))
            put("time_end", row.optString("time_end", ""))
            put("duration_ms", row.optLong("duration_ms", 0L))
            put("asset_sha256", row.optString("asset_sha256", ""))
            put("meta_hash", row.optString("meta_hash", ""))
            put("vault_record_hash", row.optString("vault_record_hash", ""))
            put("vault_path", row.optString("vault_path", ""))
          })
        }
      })
    }
    val dir = File(File(context.filesDir, ROOT_DIR), TARGET_DIR)
    // The second exists() check accepts a directory that appeared between the first check and a
    // failed mkdirs.
    if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
      throw IllegalStateException("Could not create Target Reality store")
    }
    val output = File(dir, "$targetRealityId.json")
    // Append is false, so a file with the same ID would be overwritten; the saved text ends with a
    // newline.
    FileOutputStream(output, false).use { stream ->
      val bytes = (manifest.toString(2) + "\n").toByteArray(StandardCharsets.UTF_8)
      stream.write(bytes)
      stream.flush()
    }
    return manifest
  }
}
