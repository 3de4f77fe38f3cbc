/*
 * Turns one evidence item's original file into a small JPEG preview and wraps it in a JSON object
 * that carries the preview's size, the SHA-256 hex of its JPEG bytes and a base64 data URL. The
 * trimmed id is looked up in the vault store. A video is decoded to one frame, and an image is
 * decoded with power-of-two subsampling and corrected for EXIF orientation. The result is then
 * scaled to fit 320x180 and compressed at quality 56. Each intermediate bitmap is recycled as soon
 * as a replacement exists. Any exception along the way is logged and turns into a null result.
 */
package me.quameren.shotiq.hub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

object MobilCamThumbnailBuilder {
    private const val TAG = "MobilCamThumbnail"

    /**
     * Bounding box for the preview; computeSampleSize also uses it so that subsampling never drops
     * below it.
     */
    private const val MAX_WIDTH = 320

    private const val MAX_HEIGHT = 180

    private const val JPEG_QUALITY = 56



    /**

     * 對應一筆證據，回傳預覽縮圖 JSON 物件（縮至 320x180 以內的 JPEG data URL）。

     * 正本不存在或解碼失敗時回傳 null。

     */

    fun buildPreviewJson(

        context: Context,

        evidenceId: String?,

        assetType: String?

    ): JSONObject? {

        val id = evidenceId?.trim().orEmpty()

        if (id.isBlank()) return null

        return try {

            val sealed = MobilCamVaultStore.getSealedEvidence(context, id)

            val original = sealed.originalFile ?: return null

            // Video is chosen when the asset type contains "video" in any case, or when the file
            // name ends in ".mp4"; everything else is decoded as a still image.
            val isVideo = (assetType ?: "").contains("video", ignoreCase = true) ||

                original.name.lowercase(Locale.ROOT).endsWith(".mp4")

            val bitmap = if (isVideo) {

                decodeVideoFrame(original.absolutePath)

            } else {

                decodeImage(original.absolutePath)

            } ?: return null

            val scaled = scaleWithin(bitmap, MAX_WIDTH, MAX_HEIGHT)

            // scaleWithin hands back the same instance when no shrink is needed, so the source is
            // recycled only when a new bitmap replaced it.
            if (scaled !== bitmap) bitmap.recycle()

            val out = ByteArrayOutputStream()

            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)

            val jpegBytes = out.toByteArray()

            // The hash covers the compressed preview bytes, not the original file, so it
            // identifies this exact thumbnail.
            val thumbSha = sha256(jpegBytes)

            val dataUrl = "data:image/jpeg;base64," +

                Base64.encodeToString(jpegBytes, Base64.NO_WRAP)

            JSONObject().apply {

                put("kind", "preview_only")

                put("policy", "match_summary_preview_only")

                put("mime_type", "image/jpeg")

                put("width", scaled.width)

                put("height", scaled.height)

                put("sha256", thumbSha)

                put("bytes", jpegBytes.size)

                put("data_url", dataUrl)

            }.also { scaled.recycle() }

        } catch (e: Exception) {

            Log.w(TAG, "thumbnail build skipped: $id / ${e.message}")

            null

        }

    }



    private fun decodeVideoFrame(path: String): Bitmap? {

        val retriever = MediaMetadataRetriever()

        return try {

            retriever.setDataSource(path)

            // Asks for the sync frame nearest 0.5 s (the time is in microseconds); if that gives
            // null, it falls back to the retriever's default frame.
            retriever.getFrameAtTime(500_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

                ?: retriever.frameAtTime

        } finally {

            try {

                // Release errors are swallowed so they cannot replace the decoded frame or an
                // exception already in flight.
                retriever.release()

            } catch (_: Exception) {

            }

        }

    }



    /**

     * 解碼證據圖片，並依 EXIF Orientation 校正為「所見即正位」。

     *

     * 寫入 JPEG 時直接套用旋轉矩陣，消費端就不需要再讀 EXIF。

     */

    private fun decodeImage(path: String): Bitmap? {

        // The bounds-only pass reads the dimensions without allocating pixels; if the file can't
        // be read, the dimensions stay non-positive and computeSampleSize returns 1.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }

        BitmapFactory.decodeFile(path, bounds)

        val sampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight)

        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }

        val sampled = BitmapFactory.decodeFile(path, decodeOptions) ?: return null

        return try {

            // If EXIF can't be read, the sampled bitmap is returned unrotated rather than failing
            // the whole preview.
            val orientation = ExifInterface(path).getAttributeInt(

                ExifInterface.TAG_ORIENTATION,

                ExifInterface.ORIENTATION_NORMAL

            )

            applyExifOrientation(sampled, orientation)

        } catch (e: Exception) {

            Log.w(TAG, "EXIF orientation read failed: ${e.message}")

            sampled

        }

    }



    private fun applyExifOrientation(src: Bitmap, orientation: Int): Bitmap {

        val matrix = Matrix()

        // TRANSPOSE rotates 90° and then mirrors horizontally, and TRANSVERSE rotates -90° and
        // then mirrors; NORMAL or any unknown value returns the source untouched, with no copy.
        when (orientation) {

            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)

            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)

            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)

            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)

            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)

            ExifInterface.ORIENTATION_TRANSPOSE -> {

                matrix.setRotate(90f)

                matrix.postScale(-1f, 1f)

            }

            ExifInterface.ORIENTATION_TRANSVERSE -> {

                matrix.setRotate(-90f)

                matrix.postScale(-1f, 1f)

            }

            else -> return src

        }

        return transformBitmap(src, matrix)

    }



    private fun transformBitmap(src: Bitmap, matrix: Matrix): Bitmap {

        val transformed = Bitmap.createBitmap(

            src,

            0,

            0,

            src.width,

            src.height,

            matrix,

            true

        )

        // createBitmap can return the source itself, so recycling it without this check would
        // destroy the result.
        if (transformed !== src) {

            src.recycle()

        }

        return transformed

    }



    private fun computeSampleSize(width: Int, height: Int): Int {

        if (width <= 0 || height <= 0) return 1

        var sample = 1

        // Doubles only while halving again still leaves both sides at or above the box. Example
        // with 4000x3000: the steps give 2, 4 and 8 (500x375), and 16 would give 250 < 320, so the
        // result is 8.
        while (width / (sample * 2) >= MAX_WIDTH && height / (sample * 2) >= MAX_HEIGHT) {

            sample *= 2

        }

        return max(1, sample)

    }



    private fun scaleWithin(src: Bitmap, maxW: Int, maxH: Int): Bitmap {

        val w = src.width

        val h = src.height

        if (w <= 0 || h <= 0) return src

        // Picks the tighter axis so both sides fit. Example: 500x375 gives min(0.64, 0.48) = 0.48,
        // so the bitmap becomes 240x180. A ratio of 1 or more returns the source unchanged, so
        // there is never any upscaling.
        val ratio = minOf(maxW.toDouble() / w, maxH.toDouble() / h)

        if (ratio >= 1.0) return src

        // max(1, …) stops truncation to zero on very thin images.
        val nw = max(1, (w * ratio).toInt())

        val nh = max(1, (h * ratio).toInt())

        return Bitmap.createScaledBitmap(src, nw, nh, true)

    }



    private fun sha256(bytes: ByteArray): String {

        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)

        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }

    }

}
