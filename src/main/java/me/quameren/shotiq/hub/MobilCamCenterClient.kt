/*
 * Sends JSON requests to a remote Center over HTTP through one shared OkHttp client. Login and
 * device registration are asynchronous and report through optional callback interfaces, which
 * OkHttp invokes on its own worker threads. The other calls block the calling thread and throw
 * IOException on transport errors or non-2xx status. A successful login is saved with
 * MobilCamOperatorStore, and registerDevice reads that store later, so registering after login
 * sends the operator's identity. Every URL is built from MobilCamCenterConfig.BASE_URL with
 * trailing whitespace trimmed.
 */
package me.quameren.shotiq.hub

import android.content.Context
import android.os.Build
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object MobilCamCenterClient {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Every call, asynchronous or blocking, shares this client and its limits: 15 seconds to
     * connect and 20 seconds for each read or write.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    interface RegisterCallback {
        fun onSuccess(message: String)
        fun onFailure(message: String)
    }

    interface LoginCallback {
        fun onSuccess(operatorId: String, emailAdd: String, message: String)
        fun onFailure(message: String)
    }

    fun loginOperator(
        context: Context,
        emailAdd: String,
        password: String,
        callback: LoginCallback? = null,
    ) {
        val cleanEmail = emailAdd.trim().lowercase(Locale.ROOT)

        // This check runs on the caller's thread before any network work, so this failure is
        // reported synchronously, and it is not reported at all when the callback is null.
        if (cleanEmail.isBlank() || password.isBlank()) {
            callback?.onFailure("Operator login requires email and password")
            return
        }

        val payload = JSONObject().apply {
            put("schema_version", "shotiq.reality_vault.operator_login.v1")
            put("email_add", cleanEmail)
            put("password", password)
        }

        val request = Request.Builder()
            .url("${MobilCamCenterConfig.BASE_URL.trimEnd()}/api/v1/reality-vault/operators/login")
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()

        client.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback?.onFailure("Operator login failed: ${e.message ?: e.javaClass.simpleName}")
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // The body is read before the status check so that error messages can
                        // quote its first 160 characters; response.use closes the response on
                        // every return path.
                        val body = it.body?.string().orEmpty()

                        if (!it.isSuccessful) {
                            callback?.onFailure("Operator login HTTP ${it.code}: ${body.take(160)}")
                            return
                        }

                        try {
                            val root = JSONObject(body)
                            val operatorId = root.optString("operator_id", "")
                            // If the server leaves out email_add, the normalized email that was
                            // sent is used instead.
                            val responseEmail = root.optString("email_add", cleanEmail)
                            val operator = root.optJSONObject("operator")
                            // last_login_at is read from the nested operator object, and the
                            // current time is used when that key is absent. If the whole operator
                            // object is missing, the current time is used as well.
                            val lastLoginAt = operator?.optString(
                                "last_login_at",
                                Instant.now().toString(),
                            ) ?: Instant.now().toString()

                            // Without an operator_id nothing is saved, so the stored login stays
                            // as it was.
                            if (operatorId.isBlank()) {
                                callback?.onFailure("Operator login response missing operator_id")
                                return
                            }

                            // The login is saved before onSuccess runs, so callback code that
                            // reads the store sees the new operator.
                            MobilCamOperatorStore.saveLogin(
                                context,
                                operatorId,
                                responseEmail,
                                lastLoginAt,
                            )

                            callback?.onSuccess(
                                operatorId,
                                responseEmail,
                                "Operator login OK: $responseEmail / $operatorId",
                            )
                        } catch (error: Exception) {
                            // A body that is not JSON, and any exception from the store write, end
                            // up here as a failure message rather than escaping to OkHttp.
                            callback?.onFailure(
                                "Operator login parse failed: ${error.message ?: error.javaClass.simpleName}",
                            )
                        }
                    }
                }
            },
        )
    }

    fun registerDevice(
        context: Context,
        fcmToken: String,
        callback: RegisterCallback? = null,
    ) {
        // Both values are read once, before the request is built. The response handler then reuses
        // the same operator snapshot for its message.
        val deviceId = MobilCamDeviceConfig.deviceId(context)
        val operator = MobilCamOperatorStore.get(context)

        val payload = JSONObject().apply {
            put("schema_version", "shotiq.mobilcam.device.v1")
            put("device_id", deviceId)
            // The same device id is sent under two keys.
            put("provider_device_id", deviceId)
            // owner_key and email_add both come from the stored operator email. That email can be
            // blank before any login, as the check at the success message shows.
            put("owner_key", operator.emailAdd)
            put("fcm_token", fcmToken)

            put("operator_id", operator.operatorId)
            put("email_add", operator.emailAdd)

            // If Build.MODEL is null, the label "Android" is sent instead.
            put("device_label", Build.MODEL ?: "Android")
            put("device_type", "android_phone")
            put("app_version", MobilCamCenterConfig.APP_VERSION)
            put("platform", MobilCamCenterConfig.PLATFORM)
            put("registered_from", "vaultcam_app")
            // Instant.toString gives an ISO-8601 UTC timestamp such as 2020-01-01T00:00:00Z.
            put("last_seen_at", Instant.now().toString())
        }

        val request = Request.Builder()
            .url("${MobilCamCenterConfig.BASE_URL.trimEnd()}/api/v1/mobilcam/devices/register")
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()

        client.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback?.onFailure("Center register failed: ${e.message ?: e.javaClass.simpleName}")
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val body = it.body?.string().orEmpty()

                        if (it.isSuccessful) {
                            // The placeholder only changes the success message; the payload has
                            // already been sent with the blank email.
                            val owner = operator.emailAdd.ifBlank { "operator_not_logged_in" }
                            callback?.onSuccess("Center registered: $owner / $deviceId")
                        } else {
                            callback?.onFailure("Center register HTTP ${it.code}: ${body.take(160)}")
                        }
                    }
                }
            },
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun fetchRequestBlocking(requestId: String): JSONObject {
        val cleanRequestId = requestId.trim()
        // A blank id fails here without any network call. Otherwise the trimmed id is inserted
        // directly into the path.
        if (cleanRequestId.isBlank()) throw IOException("missing request_id")

        val request = Request.Builder()
            .url("${MobilCamCenterConfig.BASE_URL.trimEnd()}/api/v1/mobilcam/requests/$cleanRequestId")
            .get()
            .build()

        client.newCall(request).execute().use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                throw IOException("Center request fetch HTTP ${it.code}: ${body.take(180)}")
            }

            // A body that is not JSON throws JSONException here, which the method declares.
            val root = JSONObject(body)
            // Two response shapes are accepted: an object wrapped under "request", or a bare
            // object recognized by its schema_version. Any other shape throws the IOException
            // below.
            root.optJSONObject("request")?.let { wrapped -> return wrapped }

            if (root.optString("schema_version") == "shotiq.mobilcam.request.v1") {
                return root
            }

            throw IOException("Center request response missing request object")
        }
    }

    /**
     * Both public submit methods post to the same results endpoint, so the payload alone tells the
     * kinds of result apart.
     */
    @Throws(IOException::class)
    fun submitMatchResultBlocking(payload: JSONObject): String {
        return submitResultBlocking(payload)
    }

    @Throws(IOException::class)
    fun submitUploadResultBlocking(payload: JSONObject): String {
        return submitResultBlocking(payload)
    }

    @Throws(IOException::class)
    private fun submitResultBlocking(payload: JSONObject): String {
        val request = Request.Builder()
            .url("${MobilCamCenterConfig.BASE_URL.trimEnd()}/api/v1/mobilcam/results")
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()

        client.newCall(request).execute().use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                throw IOException("Center result submit HTTP ${it.code}: ${body.take(180)}")
            }
            // The raw body text is returned without parsing and may be empty.
            return body
        }
    }

    /**
     * Creates a self request at the Center and returns the parsed response.
     */
    @Throws(IOException::class, JSONException::class)
    fun createSelfRequestBlocking(payload: JSONObject): JSONObject {
        val request = Request.Builder()
            .url("${MobilCamCenterConfig.BASE_URL.trimEnd()}/api/v1/reality-vault/self-requests")
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()

        client.newCall(request).execute().use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                throw IOException("Center self request HTTP ${it.code}: ${body.take(220)}")
            }

            // An empty success body throws JSONException here, because org.json cannot parse an
            // empty string as an object.
            return JSONObject(body)
        }
    }

    /**
     * Fetches a self request; returns the nested self_request object when present,
     * otherwise the whole response.
     */
    @Throws(IOException::class, JSONException::class)
    fun fetchSelfRequestBlocking(selfRequestId: String): JSONObject {
        val cleanSelfRequestId = selfRequestId.trim()
        if (cleanSelfRequestId.isBlank()) throw IOException("missing self_request_id")

        val request = Request.Builder()
            .url("${MobilCamCenterConfig.BASE_URL.trimEnd()}/api/v1/reality-vault/self-requests/$cleanSelfRequestId")
            .get()
            .build()

        client.newCall(request).execute().use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                throw IOException("Center self request fetch HTTP ${it.code}: ${body.take(220)}")
            }

            // Unlike fetchRequestBlocking, no schema_version check is made, so any JSON object
            // counts as a valid response.
            val root = JSONObject(body)
            return root.optJSONObject("self_request") ?: root
        }
    }
}
