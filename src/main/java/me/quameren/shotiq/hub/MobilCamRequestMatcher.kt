/*
 * Reads a line-per-record JSON index of recorded segments, sorts the rows by start time and
 * filters them against a request's vehicle, asset type, time window and radius around a point.
 * match and countCoreMatches use every row that passes all filters. matchWithThreeSegmentPickup
 * keeps only the best such row and adds the nearest compatible row on each side of it. Every entry
 * point re-reads the file and re-sorts it, so result indexes are positions in the sorted list, not
 * file line numbers. Distances are great-circle metres to a point or bounding box, and time deltas
 * are measured from the middle of the request window.
 */
package me.quameren.shotiq.hub

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

object MobilCamRequestMatcher {
    /**
     * A null or blank field turns its filter off, and "any" also turns off the vehicle and asset
     * filters. Location filtering needs lat, lng and a radius above zero all set.
     */
    data class Criteria(
        val vehicleId: String?,
        val assetType: String?,
        val timeFromIso: String?,
        val timeToIso: String?,
        val centerLat: Double?,
        val centerLng: Double?,
        val radiusM: Double?,
    )

    /**
     * index points into the time-sorted row list. pickupReason is "core_match" for the anchor and
     * a margin label for rows added beside it.
     */
    data class MatchResult(
        val row: JSONObject,
        val index: Int,
        val distanceM: Double?,
        val timeDeltaMs: Long?,
        val matched: Boolean,
        val matchReason: String,
        val pickupReason: String,
    )

    /**
     * A row that passed every active filter. reason names those filters, for example
     * "matched_time_overlap_location_radius".
     */
    data class CoreMatch(
        val row: JSONObject,
        val index: Int,
        val distanceM: Double?,
        val timeDeltaMs: Long?,
        val reason: String,
    )

    /**
     * Returns an empty list when the file is absent. Blank lines and lines that are not valid JSON
     * are skipped.
     */
    fun readIndexRows(context: Context): List<JSONObject> {
        val file = MobilCamIndexStore.getIndexFile(context)
        if (!file.exists()) return emptyList()
        val rows = mutableListOf<JSONObject>()
        try {
            BufferedReader(InputStreamReader(file.inputStream(), StandardCharsets.UTF_8)).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    val clean = line.trim()
                    if (clean.isEmpty()) continue
                    // runCatching drops only the bad line, so one corrupt record does not lose the
                    // rest of the index.
                    runCatching { rows.add(JSONObject(clean)) }
                }
            }
        } catch (_: Exception) {
        }
        return rows
    }

    fun match(context: Context, criteria: Criteria): List<MatchResult> {
        val rows = sortedRows(readIndexRows(context))
        return findCoreMatches(rows, criteria).map { match ->
            MatchResult(
                row = match.row,
                index = match.index,
                distanceM = match.distanceM,
                timeDeltaMs = match.timeDeltaMs,
                matched = true,
                matchReason = match.reason,
                pickupReason = "core_match",
            )
        }
    }

    fun matchWithThreeSegmentPickup(context: Context, criteria: Criteria): List<MatchResult> {
        val rows = sortedRows(readIndexRows(context))
        if (rows.isEmpty()) return emptyList()
        val coreMatches = findCoreMatches(rows, criteria)
        // The anchor is the match with the smallest distance, then the smallest time delta, then
        // the lowest sorted index. A null value, which comes from an unused filter, ranks as the
        // maximum. For example, at 40 m with 0 ms and at 40 m with 5000 ms, the first wins.
        val anchor = coreMatches.minWithOrNull(
            compareBy<CoreMatch> { it.distanceM ?: Double.MAX_VALUE }
                .thenBy { it.timeDeltaMs ?: Long.MAX_VALUE }
                .thenBy { it.index },
        ) ?: return emptyList()

        // Insertion order yields previous, anchor, next, which is also time order in the sorted
        // list.
        val selectedIndexes = linkedSetOf<Int>()
        val prev = findNeighborIndex(rows, anchor.index, direction = -1)
        val next = findNeighborIndex(rows, anchor.index, direction = 1)
        prev?.let { selectedIndexes.add(it) }
        selectedIndexes.add(anchor.index)
        next?.let { selectedIndexes.add(it) }

        return selectedIndexes.map { index ->
            val row = rows[index]
            // A neighbour that is itself a core match keeps its own distance, delta and reason,
            // but its pickupReason still marks it as a margin.
            val coreMatch = coreMatches.firstOrNull { it.index == index }
            val pickupReason = when {
                index == anchor.index -> "core_match"
                prev != null && index == prev -> "previous_margin"
                next != null && index == next -> "next_margin"
                else -> "margin"
            }
            MatchResult(
                row = row,
                index = index,
                distanceM = coreMatch?.distanceM ?: distanceForRow(criteria, row),
                timeDeltaMs = coreMatch?.timeDeltaMs ?: timeDeltaForRow(criteria, row),
                matched = true,
                matchReason = coreMatch?.reason ?: "margin_for_core_segment_${anchor.row.optString("segment_no", "-")}",
                pickupReason = pickupReason,
            )
        }
    }

    fun countCoreMatches(context: Context, criteria: Criteria): Int {
        val rows = sortedRows(readIndexRows(context))
        return findCoreMatches(rows, criteria).size
    }

    /**
     * Rows are keyed by time_start, falling back to captured_at and then to the epoch, so undated
     * rows sort first. Ties go by segment_no, with a missing value sorting last, then by
     * evidence_id.
     */
    private fun sortedRows(rows: List<JSONObject>): List<JSONObject> {
        return rows.sortedWith(
            compareBy<JSONObject> {
                parseInstantOrNull(it.optString("time_start", "")) ?: parseInstantOrNull(it.optString("captured_at", "")) ?: Instant.EPOCH
            }
                .thenBy { it.optInt("segment_no", Int.MAX_VALUE) }
                .thenBy { it.optString("evidence_id", "") },
        )
    }

    private fun findCoreMatches(rows: List<JSONObject>, criteria: Criteria): List<CoreMatch> {
        // The asset type is compared case-insensitively. The vehicle id is trimmed on the request
        // side only and then compared exactly.
        val reqAssetType = criteria.assetType?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val reqVehicleId = criteria.vehicleId?.trim().orEmpty()
        val hasLocationFilter = criteria.centerLat != null &&
            criteria.centerLng != null &&
            criteria.radiusM != null &&
            criteria.radiusM > 0
        val from = criteria.timeFromIso
        val to = criteria.timeToIso
        // One non-blank bound turns the filter on. An unparseable bound becomes null and sets no
        // limit, yet rows without a parseable time still fail.
        val hasTimeFilter = from.isNullOrBlank().not() || to.isNullOrBlank().not()
        val fromInstant = parseInstantOrNull(from)
        val toInstant = parseInstantOrNull(to)

        val matched = mutableListOf<CoreMatch>()
        rows.forEachIndexed { index, row ->
            val reasons = mutableListOf<String>()
            var isMatch = true

            if (reqVehicleId.isNotBlank() && "any".equals(reqVehicleId, ignoreCase = true).not()) {
                val vehicle = row.optString("vehicle_id", "")
                if (vehicle != reqVehicleId) {
                    isMatch = false
                    reasons.add("vehicle_id_mismatch")
                }
            }

            if (reqAssetType.isNotBlank() && reqAssetType != "any") {
                val assetType = row.optString("asset_type", "")
                if (assetType.lowercase(Locale.ROOT) != reqAssetType) {
                    isMatch = false
                    reasons.add("asset_type_mismatch")
                }
            }

            // A missing upload_status defaults to local_only, which stays eligible. Only
            // platform_uploaded_deleted is excluded.
            val uploadStatus = row.optString("upload_status", "local_only")
            if (uploadStatus == "platform_uploaded_deleted") {
                isMatch = false
                reasons.add("segment_unavailable")
            }

            if (hasTimeFilter) {
                val overlap = timeOverlaps(row, fromInstant, toInstant)
                if (!overlap) {
                    isMatch = false
                    reasons.add("outside_time_window")
                }
            }

            // The distance is computed once and reused both for the radius test and for the stored
            // result.
            val distance = if (hasLocationFilter) distanceForRow(criteria, row) else null
            if (hasLocationFilter) {
                if (distance == null) {
                    isMatch = false
                    reasons.add("location_unavailable")
                } else if (distance > criteria.radiusM!!) {
                    isMatch = false
                    reasons.add("outside_radius_${distance.roundToInt()}m")
                }
            }

            if (isMatch) {
                val reason = buildString {
                    append("matched")
                    if (hasTimeFilter) append("_time_overlap")
                    if (hasLocationFilter) append("_location_radius")
                }
                matched.add(
                    CoreMatch(
                        row = row,
                        index = index,
                        distanceM = distance,
                        timeDeltaMs = timeDeltaForRow(criteria, row),
                        reason = reason,
                    ),
                )
            }
        }
        return matched
    }

    // Nearest row in the given direction with the same asset, vehicle and device; when the anchor
    // has a session id, the row must also share the session or the recording mode.
    private fun findNeighborIndex(rows: List<JSONObject>, coreIndex: Int, direction: Int): Int? {
        val anchor = rows.getOrNull(coreIndex) ?: return null
        val anchorSessionId = anchor.optString("session_id", "")
        val anchorMode = anchor.optString("recording_mode", "")
        // The scan starts one step away, so the anchor never selects itself. It walks past
        // non-matching rows and returns null at either end of the list. Neighbours are not checked
        // against the request filters or the upload status.
        var current = coreIndex + direction
        while (current >= 0 && current < rows.size) {
            val row = rows[current]
            // With a blank anchor session_id, only asset type, vehicle and device have to match.
            val sameIdentity =
                row.optString("asset_type", "") == anchor.optString("asset_type", "") &&
                    row.optString("vehicle_id", "") == anchor.optString("vehicle_id", "") &&
                    row.optString("device_id", "") == anchor.optString("device_id", "") &&
                    (
                        anchorSessionId.isBlank() ||
                            row.optString("session_id", "") == anchorSessionId ||
                            row.optString("recording_mode", "") == anchorMode
                        )
            if (sameIdentity) return current
            current += direction
        }
        return null
    }

    /**
     * Both ends are inclusive: a row from 10:00 to 10:05 overlaps a window starting at 10:05. A
     * missing time_end makes the row a single instant, and a row with no parseable start never
     * overlaps.
     */
    private fun timeOverlaps(row: JSONObject, from: Instant?, to: Instant?): Boolean {
        val rowStart = parseInstantOrNull(row.optString("time_start", "")) ?: parseInstantOrNull(row.optString("captured_at", ""))
        val rowEnd = parseInstantOrNull(row.optString("time_end", "")) ?: rowStart
        if (rowStart == null || rowEnd == null) return false
        if (from != null && rowEnd.isBefore(from)) return false
        if (to != null && rowStart.isAfter(to)) return false
        return true
    }

    /**
     * Returns 0 when the request centre falls inside the row's span, otherwise the milliseconds to
     * the nearer edge. For example, window 10:00–10:10 has centre 10:05, and a row from 10:07 to
     * 10:09 gives 120000.
     */
    private fun timeDeltaForRow(criteria: Criteria, row: JSONObject): Long? {
        val requestCenter = requestCenterInstant(criteria) ?: return null
        val rowStart = parseInstantOrNull(row.optString("time_start", ""))
            ?: parseInstantOrNull(row.optString("captured_at", ""))
            ?: return null
        val rowEnd = parseInstantOrNull(row.optString("time_end", "")) ?: rowStart
        if (requestCenter.isBefore(rowStart) || requestCenter.isAfter(rowEnd)) {
            // abs is needed because the span is negative when the centre lies after rowEnd.
            val boundary = if (requestCenter.isBefore(rowStart)) rowStart else rowEnd
            return abs(Duration.between(requestCenter, boundary).toMillis())
        }
        return 0L
    }

    private fun requestCenterInstant(criteria: Criteria): Instant? {
        val from = parseInstantOrNull(criteria.timeFromIso)
        val to = parseInstantOrNull(criteria.timeToIso)
        return when {
            // The midpoint is from plus half the span, so 10:00 to 10:10 gives 10:05. With only
            // one bound, that bound itself is the centre.
            from != null && to != null -> from.plusMillis(Duration.between(from, to).toMillis() / 2L)
            from != null -> from
            to != null -> to
            else -> null
        }
    }

    /**
     * The bounding box comes first: the centre is clamped into the box and the distance is
     * measured to that nearest point, giving 0 when the centre is inside. min and max tolerate
     * swapped corners. Without a complete box the row's lat/lng is used, and null is returned when
     * neither exists.
     */
    private fun distanceForRow(criteria: Criteria, row: JSONObject): Double? {
        val centerLat = criteria.centerLat ?: return null
        val centerLng = criteria.centerLng ?: return null
        val bounds = row.optJSONObject("location_bounds")
        if (bounds != null) {
            val minLat = bounds.optDoubleOrNull("min_lat")
            val maxLat = bounds.optDoubleOrNull("max_lat")
            val minLng = bounds.optDoubleOrNull("min_lng")
            val maxLng = bounds.optDoubleOrNull("max_lng")
            if (minLat != null && maxLat != null && minLng != null && maxLng != null) {
                val nearestLat = clamp(centerLat, min(minLat, maxLat), max(minLat, maxLat))
                val nearestLng = clamp(centerLng, min(minLng, maxLng), max(minLng, maxLng))
                return haversineMeters(centerLat, centerLng, nearestLat, nearestLng)
            }
        }
        val lat = row.optDoubleOrNull("lat")
        val lng = row.optDoubleOrNull("lng")
        return if (lat != null && lng != null) {
            haversineMeters(centerLat, centerLng, lat, lng)
        } else {
            null
        }
    }

    private fun clamp(value: Double, minValue: Double, maxValue: Double): Double {
        return max(minValue, min(value, maxValue))
    }

    /**
     * The text "null" counts as absent, since org.json's optString returns it for JSON null
     * values. Any text Instant.parse rejects also yields null.
     */
    internal fun parseInstantOrNull(value: String?): Instant? {
        val clean = value?.trim().orEmpty()
        if (clean.isBlank() || clean == "null") return null
        return try {
            Instant.parse(clean)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * getDouble also accepts numeric strings. Text that does not convert throws and is mapped to
     * null.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? {
        if (has(key).not() || isNull(key)) return null
        return try {
            getDouble(key)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Haversine on a sphere of mean radius 6371 km. For example, 0.001° of latitude comes out at
     * about 111 m.
     */
    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusMeters = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusMeters * c
    }
}
