/*
 * Collects request criteria from seven text fields and runs them through MobilCamRequestMatcher
 * against the local vault index, then shows a summary and a tappable list of matches. The time
 * window or the search center can first be filled from the newest index row. Every button handler
 * reads the view fields bound in onCreate and reads the index afresh rather than caching it.
 * Criteria are built only when a match is run, and a number that does not parse stops the run and
 * is reported in the summary line. Tapping a listed record opens MobilCamVaultDetailActivity for
 * that record's evidence_id.
 */
package me.quameren.shotiq.hub

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONObject

/**
 * SHOTIQ MobilCam Center request match
 *
 * The request criteria are typed in (or filled from the newest sealed record) and matched against
 * the local vault index with the same three-segment pickup the Center push uses. A match opens
 * its evidence detail. Nothing leaves the device.
 */
class MobilCamRequestMatchActivity : AppCompatActivity() {

    /**
     * Bound once in onCreate. Blank fields become null criteria at match time, so any of them may
     * be left empty.
     */
    private lateinit var vehicleIdInput: EditText
    private lateinit var assetTypeInput: EditText
    private lateinit var timeFromInput: EditText
    private lateinit var timeToInput: EditText
    private lateinit var centerLatInput: EditText
    private lateinit var centerLngInput: EditText
    private lateinit var radiusInput: EditText
    private lateinit var summaryText: TextView
    private lateinit var emptyText: TextView
    private lateinit var listContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobilcam_request_match)
        MobilCamSystemBars.apply(this)

        vehicleIdInput = findViewById(R.id.editVehicleId)
        assetTypeInput = findViewById(R.id.editAssetType)
        timeFromInput = findViewById(R.id.editTimeFrom)
        timeToInput = findViewById(R.id.editTimeTo)
        centerLatInput = findViewById(R.id.editCenterLat)
        centerLngInput = findViewById(R.id.editCenterLng)
        radiusInput = findViewById(R.id.editRadiusM)
        summaryText = findViewById(R.id.requestMatchSummaryText)
        emptyText = findViewById(R.id.requestMatchEmptyText)
        listContainer = findViewById(R.id.requestMatchListContainer)

        findViewById<Button>(R.id.btnRequestMatchBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnFillLatestWindow).setOnClickListener { fillLatestWindow() }
        findViewById<Button>(R.id.btnUseLatestLocation).setOnClickListener { useLatestLocation() }
        findViewById<Button>(R.id.btnRunLocalMatch).setOnClickListener { runLocalMatch() }

        // The count is taken once here and changes only when a match run rewrites the summary.
        summaryText.text = "Local vault records: ${MobilCamRequestMatcher.readIndexRows(this).size}"
        emptyText.text = "Enter the request criteria and tap Run Local Match."
    }

    /**
     * The time window of the newest sealed record: its segment start and end, or its capture time
     * for both when it has no segment times.
     */
    private fun fillLatestWindow() {
        val latest = newestRow { rowStart(it) != null }
        if (latest == null) {
            emptyText.text = "No sealed record with a capture time yet."
            return
        }
        // The filter in newestRow kept only rows whose start parses, so this second rowStart call
        // on the same row cannot give null.
        val start = rowStart(latest)!!
        // A missing or unparseable time_end collapses the window to its start, e.g. a row with
        // only captured_at fills both fields with that instant.
        val end = MobilCamRequestMatcher.parseInstantOrNull(latest.optString("time_end", "")) ?: start
        // Instant.toString writes ISO-8601 UTC text, which runLocalMatch later passes on unchanged
        // as timeFromIso and timeToIso.
        timeFromInput.setText(start.toString())
        timeToInput.setText(end.toString())
    }

    private fun useLatestLocation() {
        // Among rows that have both keys, the newest is still ranked by its start time, not by
        // anything about the location.
        val latest = newestRow { it.has("lat") && it.has("lng") }
        if (latest == null) {
            emptyText.text = "No sealed record with a location yet."
            return
        }
        centerLatInput.setText(latest.optDouble("lat").toString())
        centerLngInput.setText(latest.optDouble("lng").toString())
        // A radius the user already typed is kept; 100 is written only into an empty field.
        if (radiusInput.text.isNullOrBlank()) radiusInput.setText("100")
    }

    private fun newestRow(filter: (JSONObject) -> Boolean): JSONObject? {
        // Rows without a parseable start rank as EPOCH, i.e. oldest. On equal times maxByOrNull
        // keeps the first row in index order, and an empty filtered list gives null.
        return MobilCamRequestMatcher.readIndexRows(this).filter(filter).maxByOrNull { rowStart(it) ?: Instant.EPOCH }
    }

    private fun rowStart(row: JSONObject): Instant? {
        // time_start wins; captured_at is consulted only when time_start is absent or does not
        // parse.
        return MobilCamRequestMatcher.parseInstantOrNull(row.optString("time_start", ""))
            ?: MobilCamRequestMatcher.parseInstantOrNull(row.optString("captured_at", ""))
    }

    private fun runLocalMatch() {
        // numberOrNull throws on the first bad number, so no criteria are built. The summary shows
        // the error and the previous result list stays on screen.
        val criteria = try {
            MobilCamRequestMatcher.Criteria(
                vehicleId = textOrNull(vehicleIdInput),
                assetType = textOrNull(assetTypeInput),
                timeFromIso = textOrNull(timeFromInput),
                timeToIso = textOrNull(timeToInput),
                centerLat = numberOrNull(centerLatInput, "Center lat"),
                centerLng = numberOrNull(centerLngInput, "Center lng"),
                radiusM = numberOrNull(radiusInput, "Radius m"),
            )
        } catch (error: NumberFormatException) {
            summaryText.text = error.message
            return
        }

        val total = MobilCamRequestMatcher.readIndexRows(this).size
        val coreCount = MobilCamRequestMatcher.countCoreMatches(this, criteria)
        val matches = MobilCamRequestMatcher.matchWithThreeSegmentPickup(this, criteria)
        summaryText.text = buildString {
            // The verdict follows the pickup list rather than the core count.
            append("Local match : ").append(if (matches.isEmpty()) "no_match" else "matched_local_only").append('\n')
            append("Pickup      : ").append(matches.size).append(" (previous 1 · core · next 1)\n")
            append("Core match  : ").append(coreCount).append('\n')
            append("Vault total : ").append(total)
        }
        renderMatches(matches)
    }

    private fun renderMatches(matches: List<MobilCamRequestMatcher.MatchResult>) {
        // Cleared first so a repeated run replaces the rows instead of appending to them.
        listContainer.removeAllViews()
        emptyText.text = "No matching evidence in the local vault."
        // Rewritten on every run, replacing the initial prompt, but visible only when nothing
        // matched.
        emptyText.visibility = if (matches.isEmpty()) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        matches.forEach { match ->
            val row = match.row
            val evidenceId = row.optString("evidence_id", "")
            val item = inflater.inflate(R.layout.item_mobilcam_request_match, listContainer, false)
            val assetType = row.optString("asset_type", "-").uppercase(Locale.ROOT)
            // -1 stands for a missing segment number, and only positive numbers reach the title.
            val segmentNo = row.optInt("segment_no", -1)
            item.findViewById<TextView>(R.id.requestMatchItemTitle).text = buildString {
                append(match.pickupReason.uppercase(Locale.ROOT)).append(" · ").append(assetType)
                if (segmentNo > 0) append(" · Segment #").append(segmentNo)
            }
            item.findViewById<TextView>(R.id.requestMatchItemBody).text = buildString {
                append(evidenceId).append('\n')
                // Falls back to captured_at only when the time_start key is absent, and to "-"
                // when both are absent.
                append(row.optString("time_start", row.optString("captured_at", "-")))
                if (row.has("time_end")) append(" → ").append(row.optString("time_end"))
                append('\n').append(match.matchReason)
                // Rounded to whole metres, e.g. 12.6 shows as 13 m.
                match.distanceM?.let { append(" · ").append(it.roundToLong()).append(" m") }
                match.timeDeltaMs?.let { append(" · Δ ").append(it).append(" ms") }
            }
            item.setOnClickListener {
                startActivity(
                    Intent(this, MobilCamVaultDetailActivity::class.java)
                        .putExtra(MobilCamVaultDetailActivity.EXTRA_EVIDENCE_ID, evidenceId)
                )
            }
            listContainer.addView(item)
        }
    }

    /**
     * A field holding only spaces counts as unset.
     */
    private fun textOrNull(input: EditText): String? = input.text?.toString()?.trim()?.ifBlank { null }

    private fun numberOrNull(input: EditText, label: String): Double? {
        val text = textOrNull(input) ?: return null
        // Empty input means no criterion. Text such as "abc" throws with the field's label, e.g.
        // "Radius m is not a number: abc".
        return text.toDoubleOrNull() ?: throw NumberFormatException("$label is not a number: $text")
    }
}
