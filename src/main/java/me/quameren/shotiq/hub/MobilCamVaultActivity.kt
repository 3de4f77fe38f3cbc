/*
 * Shows the sealed evidence index as a list of cards with thumbnails, and lets the owner choose
 * records to delete, choose six consecutive video segments to form a Target Reality and upload it,
 * request a Verify URL, or browse the access ledger. onCreate binds the views and shows the
 * loading overlay, and onResume starts the first background load. That load reads the index,
 * builds previews, and hands both lists to renderVaultList on the UI thread. Index loads, deletes
 * and uploads share one single-thread executor, so they run one after another. The loading flag is
 * set and cleared on the UI thread, and it blocks a second load or a delete while one is running.
 */
package me.quameren.shotiq.hub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

class MobilCamVaultActivity : AppCompatActivity() {

  private lateinit var summaryText: TextView
  private lateinit var listContainer: LinearLayout
  private lateinit var emptyText: TextView
  private lateinit var loadingOverlay: View
  private lateinit var loadingIntegrityText: TextView
  private lateinit var loadingIndexText: TextView
  private lateinit var loadingThumbnailsText: TextView
  private lateinit var loadingReadyText: TextView
  private lateinit var targetRealitySelectionText: TextView
  private lateinit var createTargetRealityButton: Button
  private lateinit var deleteSelectionText: TextView
  private lateinit var deleteSelectedButton: Button
  /**
   * Runs vault loads, deletes and uploads one at a time, in the order they were submitted; an
   * upload submitted during a load waits for that load to finish. Self requests use their own
   * Thread instead.
   */
  private val loader = Executors.newSingleThreadExecutor()
  /**
   * Stops onResume from reloading each time the screen returns; deleteSelected resets it before
   * reloading.
   */
  private var loadedOnce = false
  /**
   * True while a load or a delete is running; it disables the delete button and makes
   * loadVaultAsync return early.
   */
  private var loading = false
  /**
   * Makes sure the thumbnail-view ledger entry is written only once per activity instance, even
   * when a delete triggers another render.
   */
  private var accessRecorded = false

  /**
   * Keyed by trimmed evidence_id in the order the rows were checked; a second row with the same id
   * replaces the first entry instead of adding a new one.
   */
  private val selectedTargetRows = linkedMapOf<String, JSONObject>()
  /**
   * Kept so createTargetReality can uncheck every selected segment box at once; renderVaultList
   * clears it along with the cards.
   */
  private val targetCheckBoxes = mutableMapOf<String, CheckBox>()
  /**
   * Rows chosen for deletion, keyed and ordered the same way as the target selection.
   */
  private val selectedDeleteRows = linkedMapOf<String, JSONObject>()
  /**
   * Lets deleteSelected disable, and a failed delete re-enable, every delete checkbox together.
   */
  private val deleteCheckBoxes = mutableMapOf<String, CheckBox>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_mobilcam_vault)
    MobilCamSystemBars.apply(this)

    summaryText = findViewById(R.id.vaultSummaryText)
    listContainer = findViewById(R.id.vaultListContainer)
    emptyText = findViewById(R.id.vaultEmptyText)
    loadingOverlay = findViewById(R.id.vaultLoadingOverlay)
    loadingIntegrityText = findViewById(R.id.vaultLoadingIntegrityText)
    loadingIndexText = findViewById(R.id.vaultLoadingIndexText)
    loadingThumbnailsText = findViewById(R.id.vaultLoadingThumbnailsText)
    loadingReadyText = findViewById(R.id.vaultLoadingReadyText)
    targetRealitySelectionText = findViewById(R.id.targetRealitySelectionText)
    createTargetRealityButton = findViewById(R.id.btnCreateTargetReality)
    deleteSelectionText = findViewById(R.id.vaultDeleteSelectionText)
    deleteSelectedButton = findViewById(R.id.btnVaultDeleteSelected)
    createTargetRealityButton.setOnClickListener { createTargetReality() }
    deleteSelectedButton.setOnClickListener { confirmDeleteSelected() }
    findViewById<View>(R.id.btnVaultBack).setOnClickListener { finish() }
    findViewById<View>(R.id.btnVaultAccessLedger).setOnClickListener { showAccessLedger() }
    // Shows the overlay before the first frame, because the load only starts later, in onResume.
    showLoading()
  }

  override fun onResume() {
    super.onResume()
    // A load that failed leaves loadedOnce false, so returning to the screen tries again.
    if (!loadedOnce && !loading) loadVaultAsync()
  }

  override fun onDestroy() {
    // shutdownNow interrupts the running task and drops queued ones; callbacks that still arrive
    // check isFinishing/isDestroyed before touching views.
    loader.shutdownNow()
    super.onDestroy()
  }

  /**
   * Must be called on the UI thread, because the loading flag is only read and written there. The
   * worker sends stage updates through runOnUiThread and finishes with either a render or an error
   * message.
   */
  private fun loadVaultAsync() {
    if (loading) return
    loading = true
    showLoading()

    loader.execute {
      try {
        updateLoadingStage(LoadingStage.INTEGRITY)
        val indexFile = MobilCamIndexStore.getIndexFile(this)
        // A missing index is allowed and produces an empty vault in readIndexRows; only a path
        // that exists but is not a regular file, such as a directory, counts as a failure.
        if (indexFile.exists() && !indexFile.isFile) {
          throw IllegalStateException("sealed index is unavailable")
        }

        updateLoadingStage(LoadingStage.INDEX)
        val rows = readIndexRows()

        updateLoadingStage(LoadingStage.THUMBNAILS, 0, rows.size)
        // Reversing puts the last line of the index first on screen. The counter follows display
        // order, so with 5 rows the first finished preview reports 1 / 5.
        val previews = rows.asReversed().mapIndexed { index, row ->
          val evidenceId = row.optString("evidence_id", "-")
          val assetType = row.optString("asset_type", "-")
          val preview = MobilCamThumbnailBuilder.buildPreviewJson(this, evidenceId, assetType)
          // A missing preview or missing data_url leads to a null bitmap, and the card then shows
          // the placeholder.
          val bitmap = preview?.optString("data_url")?.let { decodeDataUrl(it) }
          val correctedBitmap = bitmap?.let {
            if (assetType.contains("video", ignoreCase = true)) {
              // Video thumbnails are rotated by -90 degrees for display.
              rotate(it, -90f)
            } else {
              it
            }
          }
          // Posts one UI update per row, so the counter advances while the worker keeps decoding.
          updateLoadingStage(LoadingStage.THUMBNAILS, index + 1, rows.size)
          VaultPreview(row, correctedBitmap)
        }

        runOnUiThread {
          if (isFinishing || isDestroyed) return@runOnUiThread
          // rows keeps index order and is used only for counts; the cards are built from the
          // reversed previews.
          renderVaultList(rows, previews)
          loadedOnce = true
          loading = false
          updateLoadingStageOnUi(LoadingStage.READY)
          // The 420 ms delay keeps "Vault Ready" on screen briefly before the 180 ms fade in
          // hideLoading.
          loadingOverlay.postDelayed(
            {
              if (!isFinishing && !isDestroyed) hideLoading()
            },
            420L,
          )
        }
      } catch (e: Exception) {
        runOnUiThread {
          if (isFinishing || isDestroyed) return@runOnUiThread
          loading = false
          hideLoading()
          emptyText.visibility = View.VISIBLE
          emptyText.text = "Could not open the Sealed Vault.\n${e.message ?: e.javaClass.simpleName}"
          Toast.makeText(this, "Sealed Vault loading failed", Toast.LENGTH_LONG).show()
        }
      }
    }
  }

  /**
   * Rebuilds every card from scratch, so all selections and checkbox references are cleared first;
   * otherwise they would point at views that were removed.
   */
  private fun renderVaultList(rows: List<JSONObject>, previews: List<VaultPreview>) {
    listContainer.removeAllViews()
    selectedTargetRows.clear()
    targetCheckBoxes.clear()
    selectedDeleteRows.clear()
    deleteCheckBoxes.clear()
    updateTargetRealitySelectionUi()
    updateDeleteSelectionUi()

    // Record once per Vault Activity open after the list is prepared.
    // Do not record each card click.
    if (!accessRecorded) {
      // Logs the number of records listed, including zero, not the number of cards the owner
      // actually looks at.
      MobilCamVaultAccessLedger.appendThumbnailView(this, rows.size)
      accessRecorded = true
    }

    // Read on the UI thread each time the list is rendered, so the summary shows the current owner
    // and device IDs.
    val operator = MobilCamOperatorStore.get(this)

    val summary = buildString {
      append("SEALED / CONTROLLED ACCESS\n")
      append("Thumbnail records : ").append(rows.size).append('\n')
      append("Access history    : ").append(MobilCamVaultAccessLedger.count(this@MobilCamVaultActivity)).append('\n')
      append("Owner ID          : ").append(operator.operatorId.ifBlank { "-" }).append('\n')
      append("Device ID         : ").append(operator.deviceId).append('\n')
      append("Original / Copy / Share : DISABLED\n")
      append("Controlled Delete : ENABLED · Tombstone retained\n")
      append("Deletion Tombstones: ").append(MobilCamVaultDeletionLedger.count(this@MobilCamVaultActivity))
    }
    summaryText.text = summary

    emptyText.text = "No sealed evidence yet."
    // The text is reset here because a failed earlier load may have put an error message into the
    // same view.
    emptyText.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE

    val inflater = LayoutInflater.from(this)
    previews.forEach { preview ->
      val row = preview.row
      val card = inflater.inflate(R.layout.item_mobilcam_vault_evidence, listContainer, false)
      val image = card.findViewById<ImageView>(R.id.vaultItemThumbnail)
      val title = card.findViewById<TextView>(R.id.vaultItemTitle)
      val body = card.findViewById<TextView>(R.id.vaultItemBody)
      val selfRequestButton = card.findViewById<Button>(R.id.btnVaultSelfRequest)
      val targetRealityCheckBox = card.findViewById<CheckBox>(R.id.checkTargetRealitySegment)
      val deleteCheckBox = card.findViewById<CheckBox>(R.id.checkVaultDeleteEvidence)

      val assetType = row.optString("asset_type", "-")
      val capturedAt = row.optString("captured_at", "-")
      val evidenceId = row.optString("evidence_id", "").trim()
      // True only when every condition holds. For example, asset_type "video/mp4" with
      // recording_mode "continuous_10sec_segment", segment_no 3 and session_id "S1" qualifies;
      // segment_no 0 or a blank session does not.
      val segmentVideo = assetType.contains("video", ignoreCase = true) &&
        row.optString("recording_mode", "") == "continuous_10sec_segment" &&
        row.optInt("segment_no", -1) > 0 &&
        row.optString("session_id", "").isNotBlank()
      // A video with a positive segment_no shows its number even when the other segment conditions
      // fail.
      title.text = if (assetType.contains("video", ignoreCase = true)) {
        val segmentNo = row.optInt("segment_no", -1)
        if (segmentNo > 0) "VIDEO · Segment #$segmentNo" else "VIDEO"
      } else {
        "IMAGE"
      }
      body.text = buildString {
        append(capturedAt)
        if (segmentVideo) {
          append("\nSession: ").append(row.optString("session_id", "-"))
          append("\n").append(row.optString("time_start", "-"))
          append(" → ").append(row.optString("time_end", "-"))
        }
      }

      // Vault rows are selection-driven only. No open / copy / share from original files.
      card.isClickable = false
      card.isFocusable = false
      selfRequestButton.setOnClickListener { showSelfRequestDialog(row) }
      targetRealityCheckBox.visibility = if (segmentVideo) View.VISIBLE else View.GONE
      // The listener is attached only to enabled boxes, so hidden or id-less rows can never enter
      // the target selection.
      targetRealityCheckBox.isEnabled = segmentVideo && evidenceId.isNotBlank()
      if (targetRealityCheckBox.isEnabled) {
        targetCheckBoxes[evidenceId] = targetRealityCheckBox
        targetRealityCheckBox.setOnCheckedChangeListener { _, checked ->
          onTargetSegmentChecked(row, targetRealityCheckBox, checked)
        }
      }
      // Deletion needs only an evidence id, so images and non-segment videos can be deleted too.
      deleteCheckBox.isEnabled = evidenceId.isNotBlank()
      if (deleteCheckBox.isEnabled) {
        deleteCheckBoxes[evidenceId] = deleteCheckBox
        deleteCheckBox.setOnCheckedChangeListener { _, checked ->
          if (checked) selectedDeleteRows[evidenceId] = row else selectedDeleteRows.remove(evidenceId)
          updateDeleteSelectionUi()
        }
      }

      // Fall back to a placeholder when no thumbnail could be decoded.
      if (preview.bitmap != null) image.setImageBitmap(preview.bitmap) else image.setImageResource(R.drawable.thumb_placeholder)
      listContainer.addView(card)
    }
  }

  /**
   * With 1 selected the text reads "1 sealed record selected" and with 3 it reads "3 sealed
   * records selected". The button stays disabled during a load or a delete even when rows are
   * selected.
   */
  private fun updateDeleteSelectionUi() {
    val count = selectedDeleteRows.size
    deleteSelectionText.text = if (count == 0) {
      "Select records below to release local storage. (0 selected)"
    } else {
      "$count sealed record${if (count == 1) "" else "s"} selected. MP4 and attached files will be deleted."
    }
    deleteSelectedButton.isEnabled = count > 0 && !loading
    deleteSelectedButton.text = if (count > 0) "Delete Selected ($count)" else "Delete Selected"
  }

  private fun confirmDeleteSelected() {
    // The selection is copied now, so the dialog deletes exactly the rows counted in its message.
    val rows = selectedDeleteRows.values.toList()
    if (rows.isEmpty() || loading) return
    // Every row whose asset_type does not contain "video", including "-", is counted as an image.
    val videoCount = rows.count { it.optString("asset_type", "").contains("video", ignoreCase = true) }
    val imageCount = rows.size - videoCount
    val message = buildString {
      append("Selected records: ").append(rows.size)
      if (videoCount > 0) append("\nVideo segments: ").append(videoCount)
      if (imageCount > 0) append("\nImages: ").append(imageCount)
      append("\n\nOriginal files and attached metadata will be permanently removed from this device. Record ID and hashes remain as deletion tombstones.")
    }

    AlertDialog.Builder(this)
      .setTitle("Delete Selected Evidence?")
      .setMessage(message)
      .setPositiveButton("Delete") { _, _ -> deleteSelected(rows) }
      .setNegativeButton("Cancel", null)
      .show()
  }

  /**
   * Sets loading before the worker starts, so onResume cannot start a load and the button cannot
   * start a second delete. deleteLocal runs on the shared executor.
   */
  private fun deleteSelected(rows: List<JSONObject>) {
    val ids = rows.mapNotNull { it.optString("evidence_id", "").trim().takeIf { id -> id.isNotBlank() } }
    if (ids.isEmpty()) return
    loading = true
    deleteSelectedButton.isEnabled = false
    deleteSelectedButton.text = "Deleting..."
    deleteCheckBoxes.values.forEach { it.isEnabled = false }

    loader.execute {
      try {
        val result = MarketplaceAnchorStore.deleteLocal(this, ids)
        runOnUiThread {
          if (isFinishing || isDestroyed) return@runOnUiThread
          loading = false
          // loading is cleared before loadVaultAsync so its re-entry check passes. The reload then
          // re-renders the list, which also clears the checkbox maps.
          loadedOnce = false
          selectedDeleteRows.clear()
          Toast.makeText(
            this,
            "Deleted ${result.deletedCount} record(s) · ${formatBytes(result.deletedBytes)} released",
            Toast.LENGTH_LONG,
          ).show()
          loadVaultAsync()
        }
      } catch (e: Exception) {
        runOnUiThread {
          if (isFinishing || isDestroyed) return@runOnUiThread
          loading = false
          // On failure the selection is kept, and the boxes are re-enabled so the owner can retry
          // or change the choice.
          deleteCheckBoxes.values.forEach { it.isEnabled = true }
          updateDeleteSelectionUi()
          AlertDialog.Builder(this)
            .setTitle("Delete Failed")
            .setMessage(e.message ?: e.javaClass.simpleName)
            .setPositiveButton("Close", null)
            .show()
        }
      }
    }
  }

  /**
   * Uses 1024-based units with one decimal and no unit above MB. For example, 1023 gives "1023 B",
   * 1536 gives "1.5 KB", and 1048576 gives "1.0 MB". Locale.US keeps the decimal point a dot.
   */
  private fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024.0) return String.format(Locale.US, "%.1f KB", kb)
    val mb = kb / 1024.0
    return String.format(Locale.US, "%.1f MB", mb)
  }

  /**
   * Limits the target selection to 6 boxes. Checking a seventh unchecks it again, with its
   * listener detached during the change so this method is not re-entered, and then reattaches the
   * same listener.
   */
  private fun onTargetSegmentChecked(row: JSONObject, checkBox: CheckBox, checked: Boolean) {
    val evidenceId = row.optString("evidence_id", "").trim()
    if (evidenceId.isBlank()) return
    if (checked) {
      if (selectedTargetRows.size >= 6) {
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = false
        checkBox.setOnCheckedChangeListener { _, value -> onTargetSegmentChecked(row, checkBox, value) }
        Toast.makeText(this, "A Target Reality contains exactly 6 segments.", Toast.LENGTH_SHORT).show()
        return
      }
      selectedTargetRows[evidenceId] = row
    } else {
      selectedTargetRows.remove(evidenceId)
    }
    updateTargetRealitySelectionUi()
  }

  /**
   * Called after every selection change and after every render. The create button is enabled only
   * at exactly 6 selected segments with no validation message.
   */
  private fun updateTargetRealitySelectionUi() {
    val count = selectedTargetRows.size
    val validation = validateTargetRealitySelection(selectedTargetRows.values.toList())
    targetRealitySelectionText.text = when {
      count == 0 -> "Select 6 consecutive video segments from one recording session. (0 / 6)"
      count < 6 -> "Selected $count / 6 segments. Continue with the same recording session."
      validation == null -> "6 / 6 selected · Consecutive Target Reality is ready."
      else -> "6 / 6 selected · $validation"
    }
    createTargetRealityButton.isEnabled = count == 6 && validation == null
  }

  /**
   * Returns null when the selection is valid, otherwise a message for the user. The segment
   * numbers are sorted, so the order of selection does not matter: 4,5,6,7,8,9 passes, while
   * 4,5,6,7,8,10 and 4,4,5,6,7,8 both fail the consecutive check.
   */
  private fun validateTargetRealitySelection(rows: List<JSONObject>): String? {
    if (rows.size != 6) return "Exactly 6 segments are required."
    val sessions = rows.map { it.optString("session_id", "").trim() }.toSet()
    // Each row shares one blank session id would still leave one element in the set, so a blank id
    // is rejected separately.
    if (sessions.size != 1 || sessions.first().isBlank()) return "Select segments from one recording session."
    val numbers = rows.map { it.optInt("segment_no", -1) }.sorted()
    if (numbers.any { it <= 0 }) return "A segment number is missing."
    if (!numbers.zipWithNext().all { (first, second) -> second == first + 1 }) return "The 6 segments must be consecutive."
    return null
  }

  /**
   * Runs the validation again, because the selection may have changed since the button was
   * enabled. TargetRealityStore.create runs on the UI thread, and if it throws, the selection is
   * kept and only a toast appears.
   */
  private fun createTargetReality() {
    val rows = selectedTargetRows.values.toList()
    val validation = validateTargetRealitySelection(rows)
    if (validation != null) {
      Toast.makeText(this, validation, Toast.LENGTH_LONG).show()
      updateTargetRealitySelectionUi()
      return
    }
    try {
      val manifest = TargetRealityStore.create(this, rows)
      val id = manifest.optString("target_reality_id", "-")
      val start = manifest.optInt("segment_start_no", -1)
      val end = manifest.optInt("segment_end_no", -1)
      AlertDialog.Builder(this)
        .setTitle("Target Reality Created")
        .setMessage(
          "Target Reality ID:\n$id\n\n" +
            "Segments: #$start–#$end (6 × 10 sec)\n" +
            "Status: selected_local\n\n" +
            "The original sealed evidence was not modified.",
        )
        .setPositiveButton("Submit to ARL Test Center") { _, _ ->
          requestArlTestCenterUrlAndUpload(manifest)
        }
        .setNegativeButton("Later", null)
        .show()
      // The map is cleared before the boxes are unchecked, so each unchecked box's listener
      // removes an id that is already gone and only refreshes the text.
      selectedTargetRows.clear()
      targetCheckBoxes.values.forEach { it.isChecked = false }
      updateTargetRealitySelectionUi()
    } catch (e: Exception) {
      Toast.makeText(this, "Target Reality creation failed: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Prefills the saved base URL. The positive button gets its listener in onShowListener rather
   * than from the builder, so an invalid URL leaves the dialog open with an error instead of
   * closing it.
   */
  private fun requestArlTestCenterUrlAndUpload(manifest: JSONObject) {
    val input = EditText(this).apply {
      hint = "https://service.example"
      setText(TargetRealityUploader.getBaseUrl(this@MobilCamVaultActivity))
      setSingleLine(true)
      setSelectAllOnFocus(false)
    }
    // Converts dp to pixels; at density 2.0 the 24 dp side padding becomes 48 px.
    val density = resources.displayMetrics.density
    val wrapper = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(
        (24 * density).toInt(),
        (8 * density).toInt(),
        (24 * density).toInt(),
        0,
      )
      addView(
        input,
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ),
      )
    }

    val dialog = AlertDialog.Builder(this)
      .setTitle("ARL Test Center URL")
      .setMessage("Enter the Cloud Run service URL. It will be saved on this device.")
      .setView(wrapper)
      .setPositiveButton("Submit", null)
      .setNegativeButton("Cancel", null)
      .create()

    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val baseUrl = input.text?.toString()?.trim().orEmpty()
        // Only the scheme prefix is checked. A value that passes is saved before the upload
        // starts, so the next dialog is prefilled with it.
        if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://")) {
          input.error = "Enter a valid http:// or https:// URL"
          return@setOnClickListener
        }
        TargetRealityUploader.saveBaseUrl(this, baseUrl)
        dialog.dismiss()
        uploadTargetReality(manifest, baseUrl)
      }
    }
    dialog.show()
  }

  /**
   * The dialog cannot be cancelled, and the upload runs on the shared executor, so it may wait
   * behind a load or delete already running. The bar starts with a maximum of 6, and each progress
   * callback replaces the maximum with its own total.
   */
  private fun uploadTargetReality(manifest: JSONObject, baseUrl: String) {
    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      isIndeterminate = false
      max = 6
      setProgress(0)
    }
    val density = resources.displayMetrics.density
    val progressWrapper = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(
        (24 * density).toInt(),
        (18 * density).toInt(),
        (24 * density).toInt(),
        (12 * density).toInt(),
      )
      addView(
        progress,
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ),
      )
    }
    val progressDialog = AlertDialog.Builder(this)
      .setTitle("Submitting Target Reality")
      .setMessage("Sending manifest...")
      .setView(progressWrapper)
      .setCancelable(false)
      .create()
    progressDialog.show()

    loader.execute {
      try {
        val result = TargetRealityUploader.upload(this, manifest, baseUrl, object : TargetRealityUploader.ProgressListener {
          override fun onProgress(message: String, completed: Int, total: Int) {
            runOnUiThread {
              // Progress that arrives after the dialog has closed, or after the activity has
              // finished, is ignored.
              if (!isFinishing && !isDestroyed && progressDialog.isShowing) {
                progress.max = total
                progress.progress = completed
                progressDialog.setMessage(message)
              }
            }
          }
        })
        runOnUiThread {
          if (isFinishing || isDestroyed) return@runOnUiThread
          progressDialog.dismiss()
          AlertDialog.Builder(this)
            .setTitle("Upload Complete")
            .setMessage(
              "Target Reality ID:\n${result.targetRealityId}\n\n" +
                "Status: uploaded\n\n" +
                if (result.detailUrl.isNotBlank()) "Detail URL:\n${result.detailUrl}" else "",
            )
            .setPositiveButton("OK", null)
            .show()
        }
      } catch (e: Exception) {
        runOnUiThread {
          if (isFinishing || isDestroyed) return@runOnUiThread
          progressDialog.dismiss()
          AlertDialog.Builder(this)
            .setTitle("Upload Failed")
            .setMessage("${e.message ?: e.javaClass.simpleName}\n\nAutomatic retry was attempted 3 times.")
            .setPositiveButton("Retry") { _, _ -> uploadTargetReality(manifest, baseUrl) }
            .setNegativeButton("Close", null)
            .show()
        }
      }
    }
  }

  /**
   * Cancelling a running fade keeps its end action from hiding the overlay that was just shown,
   * and alpha is reset because a cancelled fade stops partway. The circles mark steps that have
   * not started.
   */
  private fun showLoading() {
    loadingOverlay.animate().cancel()
    loadingOverlay.visibility = View.VISIBLE
    loadingOverlay.alpha = 1f
    loadingIntegrityText.text = "○ Checking integrity..."
    loadingIndexText.text = "○ Loading sealed index..."
    loadingThumbnailsText.text = "○ Preparing thumbnails..."
    loadingReadyText.text = ""
  }

  /**
   * The entry point from the worker thread; it posts to the UI thread and skips the update once
   * the activity is finishing.
   */
  private fun updateLoadingStage(stage: LoadingStage, current: Int = 0, total: Int = 0) {
    runOnUiThread {
      if (isFinishing || isDestroyed) return@runOnUiThread
      updateLoadingStageOnUi(stage, current, total)
    }
  }

  /**
   * Each stage also rewrites the lines of earlier stages as done, so the overlay stays consistent
   * even if an earlier update was skipped. A total of 0, which means an empty index, shows no
   * counter.
   */
  private fun updateLoadingStageOnUi(stage: LoadingStage, current: Int = 0, total: Int = 0) {
    when (stage) {
      LoadingStage.INTEGRITY -> {
        loadingIntegrityText.text = "… Checking integrity..."
      }
      LoadingStage.INDEX -> {
        loadingIntegrityText.text = "✓ Integrity checked"
        loadingIndexText.text = "… Loading sealed index..."
      }
      LoadingStage.THUMBNAILS -> {
        loadingIntegrityText.text = "✓ Integrity checked"
        loadingIndexText.text = "✓ Sealed index loaded"
        loadingThumbnailsText.text = if (total > 0) {
          "… Preparing thumbnails... $current / $total"
        } else {
          "… Preparing thumbnails..."
        }
      }
      LoadingStage.READY -> {
        loadingIntegrityText.text = "✓ Integrity checked"
        loadingIndexText.text = "✓ Sealed index loaded"
        loadingThumbnailsText.text = "✓ Thumbnails prepared"
        loadingReadyText.text = "Vault Ready"
      }
    }
  }

  /**
   * Alpha is reset to 1 after the overlay is hidden, so the next showLoading starts fully opaque.
   */
  private fun hideLoading() {
    loadingOverlay.animate()
      .alpha(0f)
      .setDuration(180L)
      .withEndAction {
        loadingOverlay.visibility = View.GONE
        loadingOverlay.alpha = 1f
      }
      .start()
  }

  private fun showSelfRequestDialog(row: JSONObject) {
    // Each pair is a reason code sent to the server and the label shown; the radio button tag
    // stores the index into this list.
    val reasons = listOf(
      "insurance" to "Insurance",
      "police" to "Police",
      "court" to "Court",
      "personal" to "Personal",
      "other" to "Other",
    )

    val density = resources.displayMetrics.density
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding((24 * density).toInt(), (8 * density).toInt(), (24 * density).toInt(), 0)
    }

    val notice = TextView(this).apply {
      text = "The sealed original is not exported directly. SHOTIQ Platform will return only a Verify URL. This request is permanently recorded."
      textSize = 16f
      setPadding(0, 0, 0, (8 * density).toInt())
    }
    content.addView(notice)

    val radioGroup = RadioGroup(this).apply {
      orientation = RadioGroup.VERTICAL
    }
    reasons.forEachIndexed { index, pair ->
      val radio = RadioButton(this).apply {
        id = View.generateViewId()
        text = pair.second
        textSize = 16f
        tag = index
        isChecked = index == 0
      }
      radioGroup.addView(radio)
    }
    content.addView(radioGroup)

    val otherInput = EditText(this).apply {
      hint = "Specify reason"
      visibility = View.GONE
      setSingleLine(false)
      minLines = 2
    }
    content.addView(otherInput)

    radioGroup.setOnCheckedChangeListener { group, checkedId ->
      val selected = group.findViewById<RadioButton>(checkedId)
      // If no checked button is found, the first reason is used.
      val index = selected?.tag as? Int ?: 0
      otherInput.visibility = if (reasons[index].first == "other") View.VISIBLE else View.GONE
    }

    val dialog = AlertDialog.Builder(this)
      .setTitle("Reason for Verify URL")
      .setView(content)
      .setPositiveButton("Request", null)
      .setNegativeButton("Cancel", null)
      .create()

    dialog.setOnShowListener {
      // Overriding the button after show keeps the dialog open when "Other" is chosen with no
      // text.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val checked = radioGroup.findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
        val selectedIndex = checked?.tag as? Int ?: 0
        val selectedReason = reasons[selectedIndex]
        val reasonCode = selectedReason.first
        // Fixed reasons send their label, such as "Police", as the reason text; "other" sends the
        // trimmed text the owner typed.
        val reasonText = if (reasonCode == "other") otherInput.text.toString().trim() else selectedReason.second
        if (reasonCode == "other" && reasonText.isBlank()) {
          otherInput.error = "Reason is required"
          otherInput.requestFocus()
          return@setOnClickListener
        }
        dialog.dismiss()
        submitSelfRequest(row, reasonCode, reasonText)
      }
    }
    dialog.show()
  }

  /**
   * Owner details are read on the UI thread, and the toast appears before any network call. The
   * request, the ledger entry and the polling all run on one new Thread, which the executor
   * shutdown does not stop.
   */
  private fun submitSelfRequest(row: JSONObject, reasonCode: String, reasonText: String) {
    val evidenceId = row.optString("evidence_id", "").trim()
    if (evidenceId.isBlank()) {
      Toast.makeText(this, "Missing evidence ID", Toast.LENGTH_LONG).show()
      return
    }
    val operator = MobilCamOperatorStore.get(this)
    Toast.makeText(this, "Self Request submitted. Waiting for Verify URL…", Toast.LENGTH_LONG).show()

    Thread {
      try {
        val request = JSONObject().apply {
          put("schema_version", "shotiq.reality_vault.self_request.v1")
          put("evidence_id", evidenceId)
          put("asset_type", row.optString("asset_type", "unknown"))
          put("captured_at", row.optString("captured_at", ""))
          put("reason_code", reasonCode)
          put("reason_text", reasonText)
          put("operator_id", operator.operatorId)
          put("email_add", operator.emailAdd)
          put("device_id", operator.deviceId)
          put("requested_at", Instant.now().toString())
        }
        // The request fails if the response has no self_request object or no non-blank
        // self_request_id; otherwise the ledger entry is written before polling starts.
        val created = MobilCamCenterClient.createSelfRequestBlocking(request).optJSONObject("self_request")
          ?: throw IllegalStateException("Center response missing self_request")
        val selfRequestId = created.optString("self_request_id", "")
        if (selfRequestId.isBlank()) throw IllegalStateException("missing self_request_id")
        MobilCamVaultAccessLedger.appendSelfRequest(this, evidenceId, reasonCode, reasonText, selfRequestId)
        pollVerifyUrl(selfRequestId)
      } catch (e: Exception) {
        runOnUiThread { Toast.makeText(this, "Self Request failed: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show() }
      }
    }.start()
  }

  /**
   * Blocks the calling thread for up to 45 attempts, sleeping 2 s after each attempt that does not
   * return, so about 90 s plus request time. A missing request_status keeps the previous value.
   */
  private fun pollVerifyUrl(selfRequestId: String) {
    var lastStatus = ""
    repeat(45) {
      try {
        val item = MobilCamCenterClient.fetchSelfRequestBlocking(selfRequestId)
        lastStatus = item.optString("request_status", lastStatus)
        val verifyUrl = jsonText(item, "verify_url")
        if (verifyUrl.isNotBlank()) {
          val receiptId = jsonText(item, "receipt_id")
          runOnUiThread { showVerifyUrl(selfRequestId, verifyUrl, receiptId) }
          return
        }
        // A status containing "failed" or "no_targets", in any case, is final. The catch below
        // rethrows it to submitSelfRequest, which shows a toast.
        if (lastStatus.contains("failed", true) || lastStatus.contains("no_targets", true)) {
          throw IllegalStateException(lastStatus)
        }
      } catch (e: Exception) {
        // Other errors, such as a fetch that fails before any final status, are swallowed and the
        // next attempt is made.
        if (lastStatus.contains("failed", true) || lastStatus.contains("no_targets", true)) throw e
      }
      Thread.sleep(2000L)
    }
    runOnUiThread {
      Toast.makeText(this, "Request accepted. Verify URL is still processing. ID: $selfRequestId", Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Runs on the UI thread. The ledger entry is written before the finishing check, so the issued
   * URL is recorded even when no dialog can be shown.
   */
  private fun showVerifyUrl(selfRequestId: String, verifyUrl: String, receiptId: String) {
    val htmlVerifyUrl = ensureHtmlFormatUrl(verifyUrl)
    MobilCamVaultAccessLedger.appendVerifyUrlIssued(this, selfRequestId, receiptId, htmlVerifyUrl)
    if (isFinishing || isDestroyed) return
    AlertDialog.Builder(this)
      .setTitle("Verify URL Ready")
      .setMessage("Self Request: ${selfRequestId}\nReceipt: ${receiptId.ifBlank { "-" }}\n\n$htmlVerifyUrl")
      .setPositiveButton("Open Verify URL") { _, _ ->
        try {
          // If no app can open the URL or parsing fails, a toast is shown instead.
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(htmlVerifyUrl))
          intent.addCategory(Intent.CATEGORY_BROWSABLE)
          startActivity(intent)
        } catch (e: Exception) {
          Toast.makeText(this, "Unable to open Verify URL: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
        }
      }
      .setNegativeButton("Close", null)
      .show()
  }

  private fun showAccessLedger() {
    // Reversing puts the last ledger entry first.
    val events = MobilCamVaultAccessLedger.readAll(this).asReversed()
    val density = resources.displayMetrics.density
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (16 * density).toInt())
    }

    if (events.isEmpty()) {
      content.addView(
        TextView(this).apply {
          text = "No access history yet."
          textSize = 15f
          setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
        },
      )
    } else {
      events.forEach { row ->
        val eventType = row.optString("event_type", "-")
        val title = when (eventType) {
          "sealed_vault_thumbnail_view" -> "VIEW"
          "sealed_vault_self_request" -> "SELF REQUEST"
          "verify_url_issued" -> "VERIFY URL ISSUED"
          else -> eventType.uppercase(Locale.ROOT)
        }
        val body = buildString {
          append(row.optString("accessed_at", "-"))
          // Shows the free-text reason when there is one and falls back to the reason code
          // otherwise.
          val reason = row.optString("reason_text", "").ifBlank { row.optString("reason_code", "") }
          if (reason.isNotBlank()) append("\nReason: ").append(reason)
          val requestId = row.optString("self_request_id", "")
          if (requestId.isNotBlank()) append("\nRequest: ").append(requestId)
          val receiptId = row.optString("receipt_id", "")
          if (receiptId.isNotBlank()) append("\nReceipt: ").append(receiptId)
          val recordCount = row.optInt("record_count", -1)
          // A missing record_count reads as -1 and is hidden; a view of an empty vault still shows
          // "Records: 0".
          if (recordCount >= 0) append("\nRecords: ").append(recordCount)
          append("\nOwner: ").append(row.optString("operator_id", "-"))
          append("\nDevice: ").append(row.optString("device_id", "-"))
          append("\nResult: ").append(if (eventType == "verify_url_issued") "Verify URL issued" else "Recorded")
        }
        content.addView(TextView(this).apply {
          text = "$title\n$body"
          textSize = 14f
          setTextColor(Color.parseColor("#111827"))
          setBackgroundResource(R.drawable.bg_dashboard_panel)
          setPadding((14 * density).toInt(), (12 * density).toInt(), (14 * density).toInt(), (12 * density).toInt())
          layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
          ).apply { bottomMargin = (10 * density).toInt() }
        })
      }
    }

    // Wrapped so that long histories can scroll inside the dialog.
    val scroll = ScrollView(this).apply { addView(content) }
    AlertDialog.Builder(this)
      .setTitle("Access Ledger")
      .setMessage("READ ONLY · APPEND ONLY\nEditing, deletion and export are disabled.")
      .setView(scroll)
      .setPositiveButton("Close", null)
      .show()
  }

  /**
   * Returns an empty string for a missing key, a JSON null, or the text "null" in any case, and
   * otherwise the trimmed value. This lets callers test for a usable value with isNotBlank alone.
   */
  private fun jsonText(obj: JSONObject, key: String): String {
    if (!obj.has(key) || obj.isNull(key)) return ""
    val raw = obj.optString(key, "").trim()
    if (raw.equals("null", true)) return ""
    return raw
  }

  private fun ensureHtmlFormatUrl(url: String): String {
    val clean = url.trim()
    if (clean.isBlank()) return clean
    if (Regex("[?&]format=", RegexOption.IGNORE_CASE).containsMatchIn(clean)) return clean
    val separator = if (clean.contains('?')) "&" else "?"
    return "$clean${separator}format=html"
  }

  /**
   * Decodes the text after the first comma, so "data:image/jpeg;base64,AAAA" decodes "AAAA". Input
   * with no comma, bad Base64, or bytes that are not an image all return null.
   */
  private fun decodeDataUrl(dataUrl: String): Bitmap? {
    return try {
      val base64 = dataUrl.substringAfter(',', "")
      if (base64.isBlank()) return null
      val bytes = Base64.decode(base64, Base64.DEFAULT)
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * A -90 degree turn swaps the dimensions, so a 320x180 bitmap becomes 180x320. The source is
   * recycled only when createBitmap returned a new bitmap, which means callers must use only the
   * returned one.
   */
  private fun rotate(src: Bitmap, degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    if (out !== src) src.recycle()
    return out
  }

  /**
   * Reads the index as UTF-8 with one JSON object per line. Blank lines are skipped and lines that
   * fail to parse are dropped, so one bad line does not block the vault. The rows keep file order.
   */
  private fun readIndexRows(): List<JSONObject> {
    val indexFile = MobilCamIndexStore.getIndexFile(this)
    if (!indexFile.exists()) return emptyList()

    val out = mutableListOf<JSONObject>()
    indexFile.inputStream().bufferedReader(StandardCharsets.UTF_8).use { reader ->
      var line = reader.readLine()
      while (line != null) {
        val trimmed = line.trim()
        if (trimmed.isNotEmpty()) {
          try {
            out.add(JSONObject(trimmed))
          } catch (e: Exception) {
          }
        }
        line = reader.readLine()
      }
    }
    return out
  }

  /**
   * Pairs an index row with its display-ready thumbnail, which is null when none could be decoded.
   */
  private data class VaultPreview(
    val row: JSONObject,
    val bitmap: Bitmap?,
  )

  /**
   * The steps of the loading overlay, declared in the order loadVaultAsync reports them.
   */
  private enum class LoadingStage {
    INTEGRITY,
    INDEX,
    THUMBNAILS,
    READY
  }
}
