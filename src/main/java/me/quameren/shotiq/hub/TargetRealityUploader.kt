/*
 * Sends a Target Reality manifest and its six segment videos to a configurable HTTP server in a
 * fixed order. The manifest JSON goes first, then one multipart POST per segment in segment_no
 * order, then an empty finalize POST whose JSON reply becomes the Result. The base URL is kept in
 * private shared preferences with its trailing slashes stripped. Every request passes through a
 * retry wrapper that makes up to three attempts with growing pauses, and any non-success status
 * becomes an exception. upload blocks the calling thread for the whole sequence, including those
 * pauses.
 */
package me.quameren.shotiq.hub

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object TargetRealityUploader {
  private const val PREFS = "arl_test_center"
  private const val KEY_BASE_URL = "base_url"
  private const val MAX_ATTEMPTS = 3

  /**
   * One lazily built client serves every call. The long write and read timeouts allow for video
   * bodies, and callTimeout caps a single attempt at eight minutes.
   */
  private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .writeTimeout(5, TimeUnit.MINUTES)
      .readTimeout(5, TimeUnit.MINUTES)
      .callTimeout(8, TimeUnit.MINUTES)
      .build()
  }

  /**
   * If the finalize reply omits fields, detailUrl is empty and targetRealityId falls back to the
   * manifest's ID.
   */
  data class Result(
    val targetRealityId: String,
    val detailUrl: String,
    val rawBody: String,
  )

  interface ProgressListener {
    fun onProgress(message: String, completed: Int, total: Int)
  }

  /**
   * Returns an empty string when no URL has been saved.
   */
  fun getBaseUrl(context: Context): String {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_BASE_URL, "")?.trim().orEmpty()
  }

  fun saveBaseUrl(context: Context, value: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_BASE_URL, normalizeBaseUrl(value))
      .apply()
  }

  fun upload(
    context: Context,
    manifest: JSONObject,
    baseUrl: String,
    listener: ProgressListener? = null,
  ): Result {
    val cleanBaseUrl = normalizeBaseUrl(baseUrl)
    if (!cleanBaseUrl.startsWith("https://") && !cleanBaseUrl.startsWith("http://")) {
      throw IllegalArgumentException("ARL Test Center URL must start with http:// or https://")
    }
    val targetRealityId = manifest.optString("target_reality_id", "").trim()
    if (targetRealityId.isBlank()) {
      throw IllegalArgumentException("Missing target_reality_id")
    }
    val manifestSegments = manifest.optJSONArray("segments")
      ?: throw IllegalArgumentException("Manifest segments are missing")
    if (manifestSegments.length() != 6) {
      throw IllegalArgumentException("Exactly 6 segments are required")
    }
    // Segments are sorted the same way as in TargetRealityStore.create, so they upload in
    // ascending segment_no order.
    val segments = buildList {
      for (i in 0 until manifestSegments.length()) add(manifestSegments.getJSONObject(i))
    }.sortedBy { it.optInt("segment_no", Int.MAX_VALUE) }

    listener?.onProgress("Sending manifest...", 0, 6)
    postJsonWithRetry(
      url = "$cleanBaseUrl/api/v1/target-realities/manifest",
      json = manifest.toString(),
      label = "Manifest",
    )

    segments.forEachIndexed { index, segment ->
      val evidenceId = segment.optString("evidence_id", "").trim()
      val segmentNo = segment.optInt("segment_no", -1)
      if (evidenceId.isBlank()) throw IllegalArgumentException("Missing evidence_id")
      if (segmentNo <= 0) throw IllegalArgumentException("Missing segment_no")
      // Validation failures here throw before any retry wrapper, so a missing or empty video fails
      // at once instead of being attempted three times.
      val sealed = MobilCamVaultStore.getSealedEvidence(context, evidenceId)
      val video = sealed.originalFile
      if (!video.exists() || !video.isFile || video.length() <= 0L) {
        throw IllegalArgumentException("Segment video is missing: $evidenceId")
      }
      listener?.onProgress("Uploading Segment ${index + 1} / 6...", index, 6)
      // The multipart body is rebuilt inside the block, so each retry sends a fresh request that
      // streams the file again.
      executeWithRetry("Segment #$segmentNo") {
        val body = MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart(
            "segment",
            video.name,
            video.asRequestBody("video/mp4".toMediaType()),
          )
          .build()
        val request = Request.Builder()
          .url("$cleanBaseUrl/api/v1/target-realities/$targetRealityId/segments/$segmentNo")
          .post(body)
          .build()
        execute(request)
      }
      listener?.onProgress("Segment ${index + 1} / 6 uploaded", index + 1, 6)
    }

    listener?.onProgress("Finalizing Target Reality...", 6, 6)
    // The finalize reply must be a JSON object; otherwise the JSONObject constructor below throws
    // after the upload has already completed on the server.
    val finalizeBody = executeWithRetry("Finalize") {
      val request = Request.Builder()
        .url("$cleanBaseUrl/api/v1/target-realities/$targetRealityId/finalize")
        .post(ByteArray(0).toRequestBody(null))
        .build()
      execute(request)
    }
    val json = JSONObject(finalizeBody)
    listener?.onProgress("Upload complete", 6, 6)
    return Result(
      targetRealityId = json.optString("target_reality_id", targetRealityId),
      detailUrl = json.optString("detail_url", ""),
      rawBody = finalizeBody,
    )
  }

  private fun postJsonWithRetry(url: String, json: String, label: String): String {
    return executeWithRetry(label) {
      val request = Request.Builder()
        .url(url)
        .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
      execute(request)
    }
  }

  private fun execute(request: Request): String {
    client.newCall(request).execute().use { response ->
      val body = response.body?.string().orEmpty()
      // The body is read before the status check, so the error message carries up to 500
      // characters of the server's reply.
      if (!response.isSuccessful) {
        throw IllegalStateException("HTTP ${response.code}: ${body.take(500)}")
      }
      return body
    }
  }

  /**
   * Example: attempt 0 fails and waits 1 s, attempt 1 fails and waits 2 s, attempt 2 fails and
   * goes straight to the throw, with the last error as the cause. A success returns from the whole
   * function, because repeat is inline.
   */
  private fun <T> executeWithRetry(label: String, block: () -> T): T {
    var lastError: Exception? = null
    repeat(MAX_ATTEMPTS) { attempt ->
      try {
        return block()
      } catch (e: Exception) {
        lastError = e
        if (attempt < MAX_ATTEMPTS - 1) {
          Thread.sleep(1000L * (attempt + 1))
        }
      }
    }
    throw IllegalStateException("$label failed after $MAX_ATTEMPTS attempts: ${lastError?.message}", lastError)
  }

  private fun normalizeBaseUrl(value: String): String = value.trim().trimEnd('/')
}
