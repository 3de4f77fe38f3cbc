/*
 * Receives Firebase Cloud Messaging callbacks for the hub. A new token goes to the center client
 * for device registration, but only once an operator is logged in. Each incoming message is
 * stored, routed by its type field to one of the background processors, and announced with a
 * toast. The message is stored before routing, so the push store holds it even when no processor
 * takes it.
 */
package me.quameren.shotiq.hub

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MobilCamFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "MobilCamFCM"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "FCM token refreshed")

        // Registration is skipped while no operator is logged in, and nothing here keeps the token
        // for later.
        if (MobilCamOperatorStore.get(applicationContext).isLoggedIn) {
            MobilCamCenterClient.registerDevice(applicationContext, token)
        } else {
            Log.i(TAG, "FCM token refreshed; Operator login pending, device registration skipped")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        Log.i(TAG, "FCM message received: data=$data")

        // A message with an empty data map is neither stored nor routed, but it still gets the
        // toast below.
        if (data.isNotEmpty()) {
            MobilCamPushStore.save(applicationContext, data)

            // Missing keys become empty strings, so each branch below needs both a matching type
            // and a non-blank id. Any other combination is stored but not processed.
            val type = data["type"].orEmpty()
            val requestId = data["request_id"].orEmpty()
            val uploadRequestId = data["upload_request_id"].orEmpty()
            val selectionId = data["selection_id"].orEmpty()

            // type=mobilcam_evidence_request and request_id present -> matcher -> result submit.
            if (type == "mobilcam_evidence_request" && requestId.isNotBlank()) {
                MobilCamPushRequestProcessor.processAsync(applicationContext, data)
            } else if (type == "mobilcam_upload_request" && uploadRequestId.isNotBlank()) {
                // Records only the identifying fields as the processing detail, with "-" for any
                // that are absent, before handing the data to the upload processor.
                val safeUploadRef = "upload_request_id=${data["upload_request_id"] ?: "-"} / evidence_id=${data["evidence_id"] ?: "-"} / asset=${data["asset_type"] ?: "-"}"
                MobilCamPushStore.saveProcessing(applicationContext, "upload_request_received", safeUploadRef)
                MobilCamPlatformUploadProcessor.processAsync(applicationContext, data)
            } else if (type == "selected_segment_record_provision_request" && selectionId.isNotBlank()) {
                val safeSelectionRef = "selection_id=${data["selection_id"] ?: "-"} / center_record_id=${data["center_record_id"] ?: "-"} / selected=${data["selected_record_ids"] ?: "-"}"
                MobilCamPushStore.saveProcessing(applicationContext, "selected_provision_request_received", safeSelectionRef)
                MobilCamPlatformUploadProcessor.processSelectedProvisionAsync(applicationContext, data)
            }
        }

        val summary = "MobilCam push received: ${data["type"] ?: "mobilcam_push"} / ${data["request_id"] ?: "-"}"
        // FCM delivers onMessageReceived off the main thread, so the toast is posted to the main
        // looper. Example: type=mobilcam_upload_request with no request_id shows "MobilCam push
        // received: mobilcam_upload_request / -".
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, summary, Toast.LENGTH_LONG).show()
        }
    }
}
