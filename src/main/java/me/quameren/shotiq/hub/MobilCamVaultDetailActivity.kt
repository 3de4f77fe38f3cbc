/*
 * Shows the stored files of one vault evidence item as plain text, with the evidence id taken from
 * an intent extra. renderEvidence reads meta.json, local_verify.json and seal.json fresh from the
 * item's directory on every call and fills four text views. A missing or unparsable file shows a
 * "not found or invalid" line instead of failing. After the first render, onCreate adds three
 * buttons in code to the summary's parent layout. Each button re-runs renderEvidence: one does so
 * directly, one after asking the anchor store to retry, and one after an asynchronous integrity
 * recheck. The recheck's completion callback is moved onto the UI thread.
 */
package me.quameren.shotiq.hub

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.json.JSONObject

class MobilCamVaultDetailActivity : AppCompatActivity() {
    private lateinit var titleText: TextView
    private lateinit var summaryText: TextView
    private lateinit var metaText: TextView
    private lateinit var verifyText: TextView
    private lateinit var sealText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_mobilcam_vault_detail)
        MobilCamSystemBars.apply(this)

        titleText = findViewById(R.id.vaultDetailTitle)
        summaryText = findViewById(R.id.vaultDetailSummary)
        metaText = findViewById(R.id.vaultDetailMeta)
        verifyText = findViewById(R.id.vaultDetailVerify)
        sealText = findViewById(R.id.vaultDetailSeal)

        findViewById<View>(R.id.btnVaultDetailBack).setOnClickListener {
            finish()
        }

        // A missing extra becomes an empty string, which renderEvidence shows as a placeholder.
        // The buttons are still added and capture this same value.
        val evidenceId = intent.getStringExtra(EXTRA_EVIDENCE_ID).orEmpty()
        renderEvidence(evidenceId)
        // The buttons created below come after this call, so their labels are translated one by
        // one through MarketplaceI18n.t.
        MarketplaceI18n.localizeTree(this, window.decorView)

        // The cast assumes the summary view sits directly in a LinearLayout; any other parent
        // throws a ClassCastException here.
        val content = summaryText.parent as LinearLayout
        val anchorRefresh = Button(this).apply {
            text = MarketplaceI18n.t(this@MobilCamVaultDetailActivity, "Refresh Anchor Status")
            isAllCaps = false
            setOnClickListener { renderEvidence(evidenceId) }
        }
        content.addView(anchorRefresh)
        val anchorRetry = Button(this).apply {
            text = MarketplaceI18n.t(this@MobilCamVaultDetailActivity, "Retry External Anchor")
            isAllCaps = false
            setOnClickListener {
                MarketplaceAnchorStore.retry(this@MobilCamVaultDetailActivity, evidenceId)
                renderEvidence(evidenceId)
            }
        }
        content.addView(anchorRetry)
        val selfVerify = Button(this).apply {
            text = MarketplaceI18n.t(this@MobilCamVaultDetailActivity, "Recheck Local Integrity")
            isAllCaps = false
            setOnClickListener {
                // The button stays disabled until the recheck callback runs, so a second tap can't
                // start an overlapping recheck. The callback hops to the UI thread and skips view
                // updates once the activity is finishing or destroyed.
                isEnabled = false
                MarketplaceAnchorStore.recheck(this@MobilCamVaultDetailActivity, evidenceId) {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            isEnabled = true
                            renderEvidence(evidenceId)
                        }
                    }
                }
            }
        }
        content.addView(selfVerify)
    }

    private fun renderEvidence(evidenceId: String) {
        // For a blank id only the title and summary change; the meta, verify and seal views keep
        // whatever text they already had.
        titleText.text = if (evidenceId.isBlank()) "Evidence Detail" else evidenceId
        if (evidenceId.isBlank()) {
            summaryText.text = "No evidence_id was provided."
            return
        }

        // The directory name uses the sanitized id, while the "Vault path" line below prints the
        // raw id.
        val evidenceDir = File(MobilCamVaultStore.getEvidenceRoot(this), safeEvidenceId(evidenceId))
        val meta = readJson(File(evidenceDir, "meta.json"))
        val verify = readJson(File(evidenceDir, "local_verify.json"))
        val seal = readJson(File(evidenceDir, "seal.json"))
        // The original is resolved from the name declared in meta.json, or otherwise from any file
        // whose name starts with "original.".
        val original = findOriginalFile(evidenceDir, meta)

        summaryText.text = buildString {
            appendLine("Vault path: files/mobilcam_vault/evidence/$evidenceId")
            appendLine("Original: ${if (original != null && original.exists()) original.name else "not found"}")
            appendLine("Original bytes: ${if (original != null && original.exists()) original.length() else "-"}")
            appendLine("External Share/Export: disabled")
            appendLine(MarketplaceMissionCaptureStore.describe(this@MobilCamVaultDetailActivity, evidenceId))
            append(MarketplaceAnchorStore.describe(this@MobilCamVaultDetailActivity, evidenceId))
            append("\nIntegrity is the result at the displayed check time; recheck before use.")
        }
        metaText.text = formatMeta(meta)
        verifyText.text = formatVerify(verify)
        sealText.text = formatSeal(seal)
    }

    private fun formatMeta(meta: JSONObject?): String {
        if (meta == null) return "meta.json: not found or invalid"
        val location = meta.optJSONObject("location")
        val device = meta.optJSONObject("capture_device")
        val video = meta.optJSONObject("video")
        return buildString {
            appendLine("schema: ${meta.optString("schema_version", "-")}")
            appendLine("evidence_id: ${meta.optString("evidence_id", "-")}")
            appendLine("asset_type: ${meta.optString("asset_type", "-")}")
            appendLine("captured_at: ${meta.optString("captured_at", "-")}")
            appendLine("vehicle_id: ${meta.optString("vehicle_id", "-")}")
            appendLine("device_id: ${meta.optString("device_id", "-")}")
            appendLine("asset_sha256: ${meta.optString("asset_sha256", "-")}")
            appendLine("mime_type: ${meta.optString("mime_type", "-")}")
            // opt returns the raw value, so a missing key prints "null" here, unlike the optString
            // fields, which fall back to "-".
            appendLine("asset_bytes: ${meta.opt("asset_bytes")}")
            appendLine("width/height: ${meta.opt("width")} / ${meta.opt("height")}")
            if (video != null) {
                appendLine("video.duration_ms: ${video.opt("duration_ms")}")
                appendLine("video.mode: ${video.optString("recording_mode", "-")}")
            }
            if (location == null) {
                appendLine("location: not present")
            } else {
                // A location object with no status key is shown as "available".
                appendLine("location.status: ${location.optString("status", "available")}")
                // Coordinates are shown only when both lat and lng are present; otherwise the
                // recorded reason is shown.
                if (location.has("lat") && location.has("lng")) {
                    appendLine("lat/lng: ${location.optDouble("lat")}, ${location.optDouble("lng")}")
                    appendLine("accuracy_m: ${location.opt("accuracy_m")}")
                    appendLine("provider: ${location.optString("provider", "-")}")
                } else {
                    appendLine("reason: ${location.optString("reason", "-")}")
                }
            }
            if (device != null) {
                appendLine("camera_model: ${device.optString("camera_model", "-")}")
                appendLine("lens: ${device.optString("lens", "-")}")
                append("software: ${device.optString("software", "-")}")
            }
        }
    }

    private fun formatVerify(verify: JSONObject?): String {
        if (verify == null) return "local_verify.json: not found or invalid"
        val signature = verify.optJSONObject("device_signature")
        return buildString {
            appendLine("schema: ${verify.optString("schema_version", "-")}")
            appendLine("asset_sha256: ${verify.optString("asset_sha256", "-")}")
            appendLine("meta_hash: ${verify.optString("meta_hash", "-")}")
            appendLine("vault_record_hash: ${verify.optString("vault_record_hash", "-")}")
            appendLine("sealed_at: ${verify.optString("sealed_at", "-")}")
            appendLine("seal_status: ${verify.optString("seal_status", "-")}")
            if (signature != null) {
                appendLine("signature.kid: ${signature.optString("kid", "-")}")
                appendLine("signature.alg: ${signature.optString("alg", "-")}")
                append("signature.sig: ${shortHash(signature.optString("sig", "-"))}")
            }
        }
    }

    private fun formatSeal(seal: JSONObject?): String {
        if (seal == null) return "seal.json: not found or invalid"
        return buildString {
            appendLine("schema: ${seal.optString("schema_version", "-")}")
            appendLine("evidence_id: ${seal.optString("evidence_id", "-")}")
            appendLine("vehicle_id: ${seal.optString("vehicle_id", "-")}")
            appendLine("device_id: ${seal.optString("device_id", "-")}")
            appendLine("asset_sha256: ${seal.optString("asset_sha256", "-")}")
            appendLine("meta_hash: ${seal.optString("meta_hash", "-")}")
            appendLine("device_signature: ${shortHash(seal.optString("device_signature", "-"))}")
            appendLine("vault_record_hash: ${seal.optString("vault_record_hash", "-")}")
            appendLine("sealed_at: ${seal.optString("sealed_at", "-")}")
            append("seal_status: ${seal.optString("seal_status", "-")}")
        }
    }

    private fun findOriginalFile(evidenceDir: File, meta: JSONObject?): File? {
        // With no meta, or no name key in it, the lookup falls back to "original.jpg".
        val declaredName = meta?.optString("original_file_name", "original.jpg") ?: "original.jpg"
        val declared = File(evidenceDir, declaredName)
        if (declared.exists()) return declared
        // listFiles returns null for a missing or unreadable directory, which yields null here.
        // Its order is unspecified, so with several "original.*" files the one picked is
        // arbitrary.
        return evidenceDir.listFiles()?.firstOrNull { it.isFile && it.name.startsWith("original.") }
    }

    /**
     * Read and parse failures both collapse to null, so callers show the same "not found or
     * invalid" text as for a missing file.
     */
    private fun readJson(file: File): JSONObject? {
        if (!file.exists()) return null
        return try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
    }

    private fun safeEvidenceId(value: String): String {
        // Slashes and backslashes are replaced first and the result is then trimmed; for example "
        // ab/cd " becomes "ab_cd".
        return value.replace("/", "_").replace("\\", "_").trim()
    }

    private fun shortHash(value: String): String {
        if (value.isBlank()) return "-"
        // Example: a 64-character hex signature is shown as its first 24 characters followed by
        // "..."; a blank value shows "-".
        return if (value.length <= 24) value else value.substring(0, 24) + "..."
    }

    companion object {
        /**
         * Callers must put the evidence id under this key; onCreate reads only this extra.
         */
        const val EXTRA_EVIDENCE_ID = "me.quameren.shotiq.hub.EXTRA_EVIDENCE_ID"
    }
}
