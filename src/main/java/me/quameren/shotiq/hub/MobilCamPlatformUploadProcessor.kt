/*
 * Handles platform upload requests from push payloads on background threads. It loads a sealed
 * evidence record from the vault, uploads its files with a context JSON to the platform, and
 * reports the outcome to the center through submitUploadResult. Selected-record provision payloads
 * are first rewritten into the same map shape, with the record id as evidence_id and an
 * upload_request_id derived from selection_id, and are then passed to process on the same thread.
 * Each stage saves a status through MobilCamPushStore.saveProcessing, so the last saved status
 * shows where processing stopped. Reporter and owner fallbacks are computed again in
 * submitUploadResult using similar, but not identical, rules.
 */
package me.quameren.shotiq.hub

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MobilCamPlatformUploadProcessor {
    private const val TAG = "MobilCamUploadProcessor"

    /**
     * Async entrypoint for UploadRequest.
     * Uploads the sealed evidence to the platform and submits the upload result.
     */
    fun processAsync(
        context: Context,
        data: Map<String, String>
    ) {
        // The application context is captured so that the thread does not keep a short-lived
        // context, such as an Activity, alive while the blocking work runs.
        val appContext = context.applicationContext
        // Each call starts its own thread, because process does file reads and blocking network
        // calls; nothing here queues or orders concurrent requests.
        Thread {
            process(appContext, data)
        }.start()
    }

    /**
     * Async entrypoint for selected-records provision.
     *
     * This normalizes the selected provision payload into the UploadRequest flow,
     * keeping operator_id/provider_device_id/owner_key attached.
     */
    fun processSelectedProvisionAsync(
        context: Context,
        data: Map<String, String>
    ) {
        val appContext = context.applicationContext
        Thread {
            processSelectedProvision(appContext, data)
        }.start()
    }

    /**
     * Checks that selection_id and a record id are present, builds an UploadRequest-style map and
     * runs process synchronously on the caller's thread.
     */
    private fun processSelectedProvision(
        context: Context,
        data: Map<String, String>
    ) {
        val selectionId = data["selection_id"]?.trim().orEmpty()
        // Resolved once here. The failure path resolves it again with the same priority order.
        val selectedRecordId = pickSelectedRecordId(data)

        // A missing selection_id only saves a status; unlike the missing-record case below, no
        // result is sent to the center.
        if (selectionId.isBlank()) {
            MobilCamPushStore.saveProcessing(
                context = context,
                status = "selected_provision_failed",
                detail = "missing selection_id"
            )
            return
        }

        if (selectedRecordId.isBlank()) {
            MobilCamPushStore.saveProcessing(
                context = context,
                status = "selected_provision_failed",
                detail = "selection_id=$selectionId / missing selected_record_id"
            )
            submitSelectedProvisionFailureResult(context, data, "missing selected_record_id")
            return
        }

        // Example: selection_id "sel_ab12cd34ef56gh78" loses its prefix and keeps 12 characters,
        // giving "selupl_ab12cd34ef56". If nothing remains after the prefix (selection_id is
        // exactly "sel_"), the first 12 hex characters of a random UUID are used instead. A
        // payload upload_request_id always wins.
        val uploadRequestId = data["upload_request_id"].orEmpty().ifBlank {
            "selupl_" + selectionId.removePrefix("sel_").take(12).ifBlank {
                UUID.randomUUID().toString().replace("-", "").take(12)
            }
        }

        // Starts from a copy of the whole payload, so keys not overwritten here, such as
        // operator_id, owner_key and reporter_id, reach process unchanged. The non-blank
        // selection_id makes process treat this as a selected provision.
        val uploadData = data.toMutableMap().apply {
            put("type", "mobilcam_upload_request")
            put("upload_request_id", uploadRequestId)
            put("evidence_id", selectedRecordId)
            put("selection_id", selectionId)
            put("provision_mode", data["provision_mode"].orEmpty().ifBlank { "selected_segment_record" })
        }

        // selected_record_id / evidence_id is treated as a sealed vault record id
        // and handed to the standard UploadRequest processor.
        MobilCamPushStore.saveProcessing(
            context = context,
            status = "selected_provision_uploading",
            detail = "selection_id=$selectionId / upload_request_id=$uploadRequestId / evidence_id=$selectedRecordId"
        )

        process(context, uploadData)
    }

    private fun process(
        context: Context,
        data: Map<String, String>
    ) {
        // The trimmed values are used for status details and the upload context;
        // submitUploadResult reads the untrimmed values straight from data.
        val uploadRequestId = data["upload_request_id"]?.trim().orEmpty()
        val evidenceId = data["evidence_id"]?.trim().orEmpty()
        val requestId = data["request_id"]?.trim().orEmpty()
        val incidentId = data["incident_id"]?.trim().orEmpty()
        val broadcastId = data["broadcast_id"]?.trim().orEmpty()
        val pushId = data["push_id"]?.trim().orEmpty()

        // Without an upload_request_id the request is only marked skipped locally and no result is
        // submitted.
        if (uploadRequestId.isBlank()) {
            MobilCamPushStore.saveProcessing(
                context = context,
                status = "platform_upload_skipped",
                detail = "missing upload_request_id"
            )
            return
        }

        if (evidenceId.isBlank()) {
            MobilCamPushStore.saveProcessing(
                context = context,
                status = "platform_upload_failed",
                detail = "upload_request_id=$uploadRequestId / missing evidence_id"
            )
            submitFailureResult(context, data, "missing evidence_id")
            return
        }

        // Tells the catch block whether the platform already accepted the files, so a later error
        // is not reported as an upload failure.
        var uploaded = false
        try {
            MobilCamPushStore.saveProcessing(
                context = context,
                status = "platform_uploading",
                detail = "upload_request_id=$uploadRequestId / evidence_id=$evidenceId"
            )

            // From here on, any exception, including one from the vault or operator lookups, lands
            // in the catch below with uploaded still false.
            val sealed = MobilCamVaultStore.getSealedEvidence(context, evidenceId)
            val operator = MobilCamOperatorStore.get(context)

            // A device_id in the payload takes precedence over the locally configured one.
            val deviceId = data["device_id"].orEmpty().ifBlank { MobilCamDeviceConfig.deviceId(context) }
            // Either a non-blank selection_id or the explicit mode marks a selected provision.
            // This choice drives the reporter and owner fallbacks and the meta rewrite.
            val isSelectedProvision =
                data["selection_id"].orEmpty().isNotBlank() ||
                    data["provision_mode"].orEmpty() == "selected_segment_record"

            // 중요:
            // vehicle_id를 owner/reporter로 쓰지 않는다.
            // reporter 값이 비어 있으면 reality_center 또는 기기 ID로 보완한다.
            val uploadReporterId = data["upload_reporter_id"].orEmpty()
                .ifBlank { data["reporter_id"].orEmpty() }
                .ifBlank {
                    // Example: with no upload_reporter_id and no reporter_id, a selected provision
                    // reports as "reality_center". Otherwise the configured device id is used, and
                    // the chosen deviceId only if that is blank.
                    if (isSelectedProvision) {
                        "reality_center"
                    } else {
                        MobilCamDeviceConfig.deviceId(context).ifBlank { deviceId }
                    }
                }

            // The operator email is the owner key whenever it is set; only a blank email falls
            // back.
            val ownerKey = operator.emailAdd
                .ifBlank {
                    if (isSelectedProvision) "reality_center" else uploadReporterId
                }

            // Example: with no asset_type in the payload, an original file named "clip.MP4" gives
            // "video".
            val assetType = data["asset_type"].orEmpty()
                .ifBlank { guessAssetType(sealed.originalFile.name) }

            // For selected provision, the meta sent to the platform drops vehicle_id
            // and carries the reporter/owner/operator fields instead.
            val platformMetaFile = buildPlatformMetaFile(
                context = context,
                sourceMetaFile = sealed.metaFile,
                data = data,
                isSelectedProvision = isSelectedProvision,
                reporterId = uploadReporterId,
                ownerKey = ownerKey,
                deviceId = deviceId,
                operator = operator
            )

            // device_id is sent twice, as device_id and provider_device_id, and operatorId is sent
            // as both operator_id and provider_id.
            val uploadContext = JSONObject().apply {
                put("schema_version", "shotiq.mobilcam.upload_context.v1")
                put("upload_request_id", uploadRequestId)
                put("request_id", requestId)
                put("incident_id", incidentId)
                put("broadcast_id", broadcastId)
                put("push_id", pushId)
                put("selection_id", data["selection_id"].orEmpty())
                put("provision_mode", data["provision_mode"].orEmpty())
                put("evidence_id", evidenceId)
                put("device_id", deviceId)
                put("provider_device_id", deviceId)
                put("reporter_id", uploadReporterId)
                put("upload_reporter_id", uploadReporterId)
                put("owner_key", ownerKey)
                put("operator_id", operator.operatorId)
                put("operator_email", operator.emailAdd)
                put("provider_id", operator.operatorId)
                put("asset_type", assetType)
                put("submitted_from", "mobilcam_android")
                put("submitted_at", Instant.now().toString())
            }

            // A new client is built for each request from the currently configured API base URL.
            val platformClient = UploadClient(ApiConfig.getApiBaseUrl(context))
            val uploadResult = platformClient.uploadMobilCamEvidence(
                sealed.originalFile,
                platformMetaFile,
                sealed.localVerifyFile,
                sealed.sealFile,
                uploadContext
            )

            // When the response body is not JSON, a minimal object with ok, message and http_code
            // is built, so that the result report always carries a platform_response.
            val platformResponse = uploadResult.bodyJsonOrNull ?: JSONObject().apply {
                put("ok", uploadResult.ok)
                put("message", uploadResult.message)
                put("http_code", uploadResult.httpCode)
            }

            // If submitUploadResult throws here, the catch runs with uploaded false and sends a
            // second failure result through submitFailureResult.
            if (!uploadResult.ok) {
                val note = "upload_request_id=$uploadRequestId / evidence_id=$evidenceId / ${uploadResult.message}"
                MobilCamPushStore.saveProcessing(
                    context = context,
                    status = "platform_upload_failed",
                    detail = note
                )

                submitUploadResult(
                    context = context,
                    data = data,
                    uploadStatus = "platform_upload_failed",
                    assetType = assetType,
                    receiptId = "",
                    verifyUrl = "",
                    platformResponse = platformResponse,
                    note = uploadResult.message
                )

                Log.e(TAG, "Platform upload failed: $note")
                return
            }

            // optString returns "" for missing keys. Blank ids are shown as "-" in the status
            // detail but are sent as "" in the result.
            val receiptId = platformResponse.optString("receipt_id", "")
            val verifyUrl = platformResponse.optString("verify_url", "")

            MobilCamPushStore.saveProcessing(
                context = context,
                status = "platform_uploaded",
                detail = "upload_request_id=$uploadRequestId / evidence_id=$evidenceId / receipt_id=${receiptId.ifBlank { "-" }}"
            )
            // Set before the result submission, so that a failure to notify the center keeps the
            // platform_uploaded status.
            uploaded = true

            // upload_result_sent is saved only after this call returns. A throw here ends in the
            // catch, which keeps platform_uploaded and sends no failure result.
            submitUploadResult(
                context = context,
                data = data,
                uploadStatus = "platform_uploaded",
                assetType = assetType,
                receiptId = receiptId,
                verifyUrl = verifyUrl,
                platformResponse = platformResponse,
                note = "MobilCam sealed evidence uploaded to SHOTIQ Platform"
            )

            MobilCamPushStore.saveProcessing(
                context = context,
                status = "upload_result_sent",
                detail = "upload_request_id=$uploadRequestId / receipt_id=${receiptId.ifBlank { "-" }}"
            )

            Log.i(TAG, "Platform upload result submitted: upload_request=$uploadRequestId receipt=$receiptId")
        } catch (e: Exception) {
            // Some exceptions carry no message; the class name keeps the detail non-empty.
            val message = e.message ?: e.javaClass.simpleName
            MobilCamPushStore.saveProcessing(
                context = context,
                status = if (uploaded) "platform_uploaded" else "platform_upload_failed",
                detail = "upload_request_id=$uploadRequestId / evidence_id=$evidenceId / $message"
            )
            if (!uploaded) submitFailureResult(context, data, message)
            Log.e(TAG, "upload request processing failed", e)
        }
    }

    /**
     * Used when no upload attempt produced a response. The asset type comes only from the payload,
     * with no file-name guess, so it often ends up "unknown". Errors while submitting are logged
     * and swallowed.
     */
    private fun submitFailureResult(
        context: Context,
        data: Map<String, String>,
        message: String
    ) {
        try {
            val assetType = data["asset_type"].orEmpty()

            submitUploadResult(
                context = context,
                data = data,
                uploadStatus = "platform_upload_failed",
                assetType = assetType,
                receiptId = "",
                verifyUrl = "",
                platformResponse = JSONObject().apply {
                    put("ok", false)
                    put("error", message)
                },
                note = message
            )
        } catch (submitError: Exception) {
            Log.e(TAG, "failed to submit upload failure result", submitError)
        }
    }

    /**
     * For ordinary uploads, returns the sealed meta file untouched. For selected provisions,
     * writes a rewritten copy to the cache directory. On any read, parse or write error it falls
     * back to the sealed meta file.
     */
    private fun buildPlatformMetaFile(
        context: Context,
        sourceMetaFile: File,
        data: Map<String, String>,
        isSelectedProvision: Boolean,
        reporterId: String,
        ownerKey: String,
        deviceId: String,
        operator: MobilCamOperatorStore.OperatorIdentity
    ): File {
        if (!isSelectedProvision) return sourceMetaFile

        return try {
            val obj = JSONObject(sourceMetaFile.readText(Charsets.UTF_8))

            // Per the rule noted in process, vehicle_id is removed so it cannot serve as owner or
            // reporter on the platform.
            obj.remove("vehicle_id")
            obj.put("reporter_id", reporterId.ifBlank { "reality_center" })
            // Fallback order: owner key, then reporter id, then "reality_center".
            obj.put("owner_key", ownerKey.ifBlank { reporterId.ifBlank { "reality_center" } })
            obj.put("operator_id", operator.operatorId)
            obj.put("operator_email", operator.emailAdd)
            obj.put("provider_id", operator.operatorId)
            obj.put("provider_email", operator.emailAdd)
            obj.put("device_id", deviceId)
            obj.put("provider_device_id", deviceId)
            obj.put("source_module", "SHOTIQ_VaultCam")
            obj.put("upload_source", data["upload_source"].orEmpty().ifBlank { "selected_segment_record_provision" })
            obj.put("read_method", "SHOTIQ VaultCam provision upload v1")

            // Both paths are canonicalized so that the parent comparison below works on resolved
            // paths.
            val cacheDir = context.cacheDir.canonicalFile
            val namedFile = File(
                cacheDir,
                "platform_meta_${data["selection_id"].orEmpty().ifBlank { UUID.randomUUID().toString() }}.json"
            ).canonicalFile
            // selection_id comes from the payload and becomes part of the file name. Example:
            // "a/b" resolves to cacheDir/platform_meta_a/b.json, whose parent is not cacheDir, so
            // a random name is used. This keeps the output directly inside the cache directory.
            val outFile = if (namedFile.parentFile == cacheDir) {
                namedFile
            } else {
                File(cacheDir, "platform_meta_${UUID.randomUUID()}.json")
            }
            // A repeated selection_id overwrites the earlier file with the same name.
            outFile.writeText(obj.toString(2), Charsets.UTF_8)
            outFile
        } catch (e: Exception) {
            Log.w(TAG, "failed to build platform-facing meta; using sealed meta", e)
            sourceMetaFile
        }
    }

    /**
     * Builds the platform_upload_result JSON and sends it with a blocking call. Operator, reporter
     * and owner are recomputed from data instead of being passed in. Exceptions propagate to the
     * caller, which decides whether to log them or report a failure.
     */
    @Throws(IOException::class, JSONException::class)
    private fun submitUploadResult(
        context: Context,
        data: Map<String, String>,
        uploadStatus: String,
        assetType: String,
        receiptId: String,
        verifyUrl: String,
        platformResponse: JSONObject,
        note: String
    ) {
        val operator = MobilCamOperatorStore.get(context)
        val isSelectedProvision =
            data["selection_id"].orEmpty().isNotBlank() ||
                data["provision_mode"].orEmpty() == "selected_segment_record"

        // For ordinary uploads, the fallback here is the configured device id alone. process also
        // falls back to the payload device_id, so the two reporter values can differ when the
        // configured id is blank.
        val uploadReporterId = data["upload_reporter_id"].orEmpty()
            .ifBlank { data["reporter_id"].orEmpty() }
            .ifBlank {
                if (isSelectedProvision) "reality_center" else MobilCamDeviceConfig.deviceId(context)
            }

        val ownerKey = operator.emailAdd
            .ifBlank {
                if (isSelectedProvision) "reality_center" else uploadReporterId
            }

        val obj = JSONObject().apply {
            put("schema_version", "shotiq.mobilcam.result.v1")
            put("result_type", "platform_upload_result")
            put("upload_status", uploadStatus)
            put("upload_request_id", data["upload_request_id"].orEmpty())
            put("request_id", data["request_id"].orEmpty())
            put("incident_id", data["incident_id"].orEmpty())
            put("broadcast_id", data["broadcast_id"].orEmpty())
            put("push_id", data["push_id"].orEmpty())
            put("selection_id", data["selection_id"].orEmpty())
            put("provision_mode", data["provision_mode"].orEmpty())
            // Uses the same payload-first rule as process, so device_id and provider_device_id
            // always match.
            put("device_id", data["device_id"].orEmpty().ifBlank { MobilCamDeviceConfig.deviceId(context) })
            put("provider_device_id", data["device_id"].orEmpty().ifBlank { MobilCamDeviceConfig.deviceId(context) })
            put("reporter_id", uploadReporterId)
            put("upload_reporter_id", uploadReporterId)
            put("owner_key", ownerKey)
            put("operator_id", operator.operatorId)
            put("operator_email", operator.emailAdd)
            put("provider_id", operator.operatorId)
            put("evidence_id", data["evidence_id"].orEmpty())
            // A blank asset type is reported as "unknown", never as an empty string.
            put("asset_type", assetType.ifBlank { "unknown" })
            put("receipt_id", receiptId)
            put("verify_url", verifyUrl)
            put("platform_response", platformResponse)
            put("submitted_at", Instant.now().toString())
            put("note", note)
        }

        // Blocks the calling thread. Every caller here is reached from a thread started by one of
        // the async entrypoints.
        MobilCamCenterClient.submitUploadResultBlocking(obj)
    }

    /**
     * Reports a selected provision that failed before any upload. It reuses submitUploadResult
     * with the status selected_provision_failed and swallows submission errors.
     */
    private fun submitSelectedProvisionFailureResult(
        context: Context,
        data: Map<String, String>,
        message: String
    ) {
        try {
            val selectionId = data["selection_id"].orEmpty()
            val evidenceId = pickSelectedRecordId(data)
            // Uses the same derivation as processSelectedProvision but without the random
            // fallback. A selection_id of exactly "sel_" gives "selupl_", and a blank one gives
            // "".
            val uploadRequestId = data["upload_request_id"].orEmpty().ifBlank {
                if (selectionId.isNotBlank()) {
                    "selupl_" + selectionId.removePrefix("sel_").take(12)
                } else {
                    ""
                }
            }

            val failureData = data.toMutableMap().apply {
                put("upload_request_id", uploadRequestId)
                // On the only call path, this is blank, because a missing record id is what
                // triggered the failure.
                put("evidence_id", evidenceId)
                put("provision_mode", data["provision_mode"].orEmpty().ifBlank { "selected_segment_record" })
            }

            submitUploadResult(
                context = context,
                data = failureData,
                uploadStatus = "selected_provision_failed",
                assetType = data["asset_type"].orEmpty(),
                receiptId = "",
                verifyUrl = "",
                platformResponse = JSONObject().apply {
                    put("ok", false)
                    put("error", message)
                },
                note = message
            )
        } catch (submitError: Exception) {
            Log.e(TAG, "failed to submit selected provision failure result", submitError)
        }
    }

    /**
     * Priority: center_record_id, then evidence_id, then the first non-blank entry of
     * selected_record_ids_json, then the first non-blank entry of the comma list. Returns "" when
     * none is found.
     */
    private fun pickSelectedRecordId(data: Map<String, String>): String {
        data["center_record_id"]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        data["evidence_id"]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }

        // Example: ["", " r2 "] gives "r2". Non-string entries are converted by optString.
        // Malformed JSON is ignored and the lookup falls through to the comma list.
        val json = data["selected_record_ids_json"].orEmpty().trim()
        if (json.isNotBlank()) {
            try {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val id = arr.optString(i, "").trim()
                    if (id.isNotBlank()) return id
                }
            } catch (_: Exception) {
            }
        }

        // Example: " ,r7, r8" gives "r7". An absent key gives "".
        return data["selected_record_ids"].orEmpty()
            .split(",")
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    /**
     * Matches extensions case-insensitively. Only .mp4 maps to video and only .jpg or .jpeg to
     * image; any other name gives "unknown".
     */
    private fun guessAssetType(fileName: String): String {
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".mp4") -> "video"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image"
            else -> "unknown"
        }
    }
}
