/*
 * Handles an evidence-request push on a worker thread. It fetches the full request from the center
 * client, turns its target and conditions into matcher criteria, runs the local index matcher and
 * submits a match-summary JSON result. Progress goes to the push store as processing, then
 * result_sent, failed or skipped. The result carries only row metadata and optional inline
 * thumbnails, and buildMatchesArray caps the list at 50 entries.
 */
package me.quameren.shotiq.hub

import android.content.Context
import android.util.Log
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object MobilCamPushRequestProcessor {
    private const val TAG = "MobilCamPushProcessor"

    /**
     * Copies the application context so the thread does not hold a shorter-lived context. Each
     * call starts a new thread with no queue, so pushes that arrive together are processed in
     * parallel and each overwrites the same status entry.
     */
    fun processAsync(context: Context, data: Map<String, String>) {
        val appContext = context.applicationContext
        Thread {
            process(appContext, data)
        }.start()
    }

    private fun process(context: Context, data: Map<String, String>) {
        val requestId = data["request_id"].orEmpty().trim()
        val incidentIdFromPush = data["incident_id"].orEmpty().trim()
        val broadcastId = data["broadcast_id"].orEmpty().trim()

        // The id is checked after trimming, so a request_id made only of spaces is skipped before
        // any network call.
        if (requestId.isBlank()) {
            MobilCamPushStore.saveProcessing(context, "skipped", "missing request_id")
            return
        }

        try {
            MobilCamPushStore.saveProcessing(context, "processing", "request_id=$requestId")

            // The steps run in this order because the criteria come from the fetched request. The
            // core count and the pickup list are two separate matcher passes over the same
            // criteria.
            val request = MobilCamCenterClient.fetchRequestBlocking(requestId)
            val criteria = criteriaFromRequest(context, request)
            val allRows = MobilCamRequestMatcher.readIndexRows(context)
            val coreMatchedCount = MobilCamRequestMatcher.countCoreMatches(context, criteria)
            val matched = MobilCamRequestMatcher.matchWithThreeSegmentPickup(context, criteria)

            val identity = ShotiqIdentityStore.get(context)
            // The stored identity owner key wins. The request's target vehicle is used only when
            // that key is blank, and the default vehicle id comes after that.
            val vehicleId = identity.ownerKey.ifBlank { criteria.vehicleId ?: MobilCamDeviceConfig.DEFAULT_VEHICLE_ID }
            val deviceId = MobilCamDeviceConfig.deviceId(context)
            // The fetched request's incident_id takes priority, and the value from the push is the
            // fallback when the key is absent.
            val incidentId = request.optString("incident_id", incidentIdFromPush)

            val payload = JSONObject()
            payload.put("schema_version", "shotiq.mobilcam.result.v1")
            payload.put("result_type", "match_summary")
            payload.put("request_id", requestId)
            payload.put("incident_id", incidentId)
            payload.put("vehicle_id", vehicleId)
            payload.put("device_id", deviceId)
            payload.put("broadcast_id", broadcastId)
            // matched_count is the full pickup list size, while matches holds at most 50 entries.
            // For example, 70 pickups give matched_count 70 and 50 array items.
            payload.put("upload_status", if (matched.isEmpty()) "no_match" else "matched_local_only")
            payload.put("matched_count", matched.size)
            payload.put("core_matched_count", coreMatchedCount)
            payload.put("pickup_policy", "previous_1_core_next_1")
            payload.put("total_index_count", allRows.size)
            payload.put("matches", buildMatchesArray(context, matched))
            payload.put("submitted_at", Instant.now().toString())
            payload.put("note", "r002 push received; local segment matcher executed; 3-segment pickup summary only; no original upload")

            MobilCamCenterClient.submitMatchResultBlocking(payload)
            MobilCamPushStore.saveProcessing(
                context,
                "result_sent",
                "request_id=$requestId / pickup=${matched.size} / core=$coreMatchedCount / total=${allRows.size}"
            )
            Log.i(TAG, "match result submitted: request=$requestId pickup=${matched.size} core=$coreMatchedCount total=${allRows.size}")
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            MobilCamPushStore.saveProcessing(context, "failed", msg)
            Log.e(TAG, "push request processing failed", e)
        }
    }

    /**
     * A missing target falls back to the identity owner key or the default vehicle. A missing
     * conditions object gives asset type any and leaves the time and location bounds null. The
     * location center is read only from inside conditions.
     */
    private fun criteriaFromRequest(context: Context, request: JSONObject): MobilCamRequestMatcher.Criteria {
        val target = request.optJSONObject("target")
        val conditions = request.optJSONObject("conditions")
        val center = conditions?.optJSONObject("location_center")
        val identity = ShotiqIdentityStore.get(context)
        val fallbackVehicle = identity.ownerKey.ifBlank { MobilCamDeviceConfig.DEFAULT_VEHICLE_ID }

        return MobilCamRequestMatcher.Criteria(
            vehicleId = target?.optString("vehicle_id", fallbackVehicle) ?: fallbackVehicle,
            assetType = conditions?.optString("asset_type", "any") ?: "any",
            timeFromIso = conditions?.optNullableString("time_from"),
            timeToIso = conditions?.optNullableString("time_to"),
            centerLat = center?.optDoubleOrNull("lat"),
            centerLng = center?.optDoubleOrNull("lng"),
            radiusM = conditions?.optDoubleOrNull("radius_m")
        )
    }

    private fun buildMatchesArray(context: Context, matched: List<MobilCamRequestMatcher.MatchResult>): JSONArray {
        val arr = JSONArray()

        // Optional row keys are copied only when present, so absent fields are left out of the
        // item rather than sent as defaults.
        matched.take(50).forEach { match ->
            val row = match.row
            val item = JSONObject()
            item.put("evidence_id", row.optString("evidence_id", ""))
            item.put("asset_type", row.optString("asset_type", ""))
            item.put("captured_at", row.optString("captured_at", ""))
            item.put("recording_mode", row.optString("recording_mode", ""))
            if (row.has("segment_no")) item.put("segment_no", row.optInt("segment_no"))
            item.put("time_start", row.optString("time_start", ""))
            item.put("time_end", row.optString("time_end", ""))
            item.put("asset_sha256", row.optString("asset_sha256", ""))
            item.put("vault_record_hash", row.optString("vault_record_hash", ""))
            item.put("location_status", row.optString("location_status", "unknown"))
            if (row.has("lat")) item.put("lat", row.optDouble("lat"))
            if (row.has("lng")) item.put("lng", row.optDouble("lng"))
            if (row.has("accuracy_m")) item.put("accuracy_m", row.optDouble("accuracy_m"))
            if (row.has("duration_ms")) item.put("duration_ms", row.optLong("duration_ms"))
            if (row.has("location_track_hash")) item.put("location_track_hash", row.optString("location_track_hash", ""))
            if (row.has("location_bounds")) item.put("location_bounds", row.optJSONObject("location_bounds"))

            // A thumbnail is built for each kept match. When the builder returns null, all four
            // thumbnail fields are left out.
            val thumbnail = MobilCamThumbnailBuilder.buildPreviewJson(
                context,
                row.optString("evidence_id", ""),
                row.optString("asset_type", "")
            )
            if (thumbnail != null) {
                item.put("thumbnail", thumbnail)
                item.put("thumbnail_policy", "preview_only")
                item.put("thumbnail_ref", "inline_data_url")
                item.put("thumbnail_hash", thumbnail.optString("sha256", ""))
            }

            if (match.distanceM != null) item.put("distance_m", match.distanceM)
            if (match.timeDeltaMs != null) item.put("time_delta_ms", match.timeDeltaMs)
            item.put("match_reason", match.matchReason)
            item.put("pickup_reason", match.pickupReason)
            arr.put(item)
        }

        return arr
    }

    /**
     * Maps a missing key and an explicit JSON null both to Kotlin null.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        return if (!has(key) || isNull(key)) null else optString(key, null)
    }

    /**
     * A missing key or a JSON null gives null, while a value that is present but not numeric gives
     * NaN from optDouble rather than null.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? {
        return if (!has(key) || isNull(key)) null else runCatching { optDouble(key) }.getOrNull()
    }
}
