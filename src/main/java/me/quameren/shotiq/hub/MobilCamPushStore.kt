/*
 * Keeps the last received push and the last processing status as JSON strings in one private
 * SharedPreferences file. It broadcasts an app-only intent after every write so listeners can
 * refresh. Each save replaces the previous entry, so only the latest push and the latest status
 * survive, and summary turns them into multi-line text.
 */
package me.quameren.shotiq.hub

import android.content.Context
import android.content.Intent
import java.time.Instant
import org.json.JSONObject

object MobilCamPushStore {
    private const val PREFS = "mobilcam_push_store"
    private const val KEY_LAST_PUSH_JSON = "last_push_json"
    private const val KEY_LAST_PUSH_AT = "last_push_at"
    private const val KEY_LAST_PROCESSING_JSON = "last_processing_json"
    const val ACTION_PUSH_STATUS_UPDATED = "me.quameren.shotiq.mobilcam.PUSH_STATUS_UPDATED"

    /**
     * All values are already strings, so the map copies straight into JSON, and the receive time
     * goes under its own key. save does not clear the processing entry, so until a processor
     * reports, summary pairs the new push with the earlier status.
     */
    fun save(context: Context, data: Map<String, String>) {
        val json = JSONObject()
        data.forEach { (key, value) -> json.put(key, value) }

        val receivedAt = Instant.now().toString()
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // receiver reading on the broadcast sees the new value.
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_PUSH_JSON, json.toString())
            .putString(KEY_LAST_PUSH_AT, receivedAt)
            .apply()
        notifyUpdated(context)
    }

    fun saveProcessing(context: Context, status: String, detail: String) {
        val json = JSONObject()
        json.put("status", status)
        json.put("detail", detail)
        json.put("updated_at", Instant.now().toString())

        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_PROCESSING_JSON, json.toString())
            .apply()
        notifyUpdated(context)
    }

    fun notifyUpdated(context: Context) {
        val intent = Intent(ACTION_PUSH_STATUS_UPDATED)
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.packageName)
        context.applicationContext.sendBroadcast(intent)
    }

    fun summary(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_LAST_PUSH_JSON, null)
        val receivedAt = prefs.getString(KEY_LAST_PUSH_AT, null)
        // Example: with no stored push this returns "Last push: none", and a stored push that
        // fails to parse gives "Last push: stored but unreadable".
        if (raw.isNullOrBlank()) return "Last push: none"

        return try {
            val json = JSONObject(raw)
            buildString {
                append("Last push: received")
                if (!receivedAt.isNullOrBlank()) append("\nreceived_at: ").append(receivedAt)
                append("\ntype: ").append(json.optString("type", "-"))
                append("\nrequest_id: ").append(json.optString("request_id", "-"))
                append("\nincident_id: ").append(json.optString("incident_id", "-"))
                append("\nbroadcast_id: ").append(json.optString("broadcast_id", "-"))
                // Upload-specific fields appear only for upload-request pushes.
                if (json.optString("type", "") == "mobilcam_upload_request") {
                    append("\nupload_request_id: ").append(json.optString("upload_request_id", "-"))
                    append("\nevidence_id: ").append(json.optString("evidence_id", "-"))
                    append("\nasset_type: ").append(json.optString("asset_type", "-"))
                    append("\npush_id: ").append(json.optString("push_id", "-"))
                }

                val processingRaw = prefs.getString(KEY_LAST_PROCESSING_JSON, null)
                if (!processingRaw.isNullOrBlank()) {
                    // A bad processing entry is caught here, so it shows as unreadable without
                    // discarding the push lines above it.
                    try {
                        val processing = JSONObject(processingRaw)
                        append("\nprocess: ").append(processing.optString("status", "-"))
                        append("\nprocess_detail: ").append(processing.optString("detail", "-"))
                    } catch (_: Exception) {
                        append("\nprocess: unreadable")
                    }
                }
            }
        } catch (_: Exception) {
            "Last push: stored but unreadable"
        }
    }
}
