/*
 * The activity is the app's home screen. It shows operator, device, push and vault status, opens
 * the capture, vault, request and external-camera screens, and handles operator login and device
 * registration with the Center. renderStatus rebuilds all status text from the stores. It runs on
 * create and resume, after login or logout, and on each push-status broadcast received while the
 * activity is between onResume and onPause. Login goes through a dialog that calls
 * MobilCamCenterClient.loginOperator, and a success leads straight into registerDeviceWithCenter,
 * which fetches the FCM token and hands it to registerDevice. Client callbacks reach the views
 * only through runOnUiThread.
 */
package me.quameren.shotiq.hub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var vaultText: TextView
    private lateinit var centerStatusText: TextView
    private lateinit var pushStatusText: TextView
    private lateinit var operatorStatusText: TextView
    private lateinit var vaultButton: Button

    /**
     * Makes register and unregister idempotent, so repeated onResume calls register the receiver
     * once and onPause never unregisters a receiver that was not registered.
     */
    private var pushStatusReceiverRegistered = false

    private val pushStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter already limits deliveries to this action; any other intent is ignored.
            if (intent?.action == MobilCamPushStore.ACTION_PUSH_STATUS_UPDATED) {
                renderStatus()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        MobilCamSystemBars.apply(this)

        statusText = findViewById(R.id.mobilcamStatusText)
        vaultText = findViewById(R.id.mobilcamVaultText)
        centerStatusText = findViewById(R.id.mobilcamCenterStatusText)
        pushStatusText = findViewById(R.id.mobilcamPushStatusText)
        operatorStatusText = findViewById(R.id.operatorStatusText)
        vaultButton = findViewById(R.id.btnVault)

        // Both calls must follow the findViewById block, because renderStatus writes the lateinit
        // text views and setupActions uses vaultButton.
        renderStatus()
        setupActions()

        // Automatic registration at startup happens only for a logged-in operator, so the
        // marketplace check inside registerDeviceWithCenter is also skipped here when nobody is
        // logged in.
        if (MobilCamOperatorStore.get(this).isLoggedIn()) {
            registerDeviceWithCenter()
        } else {
            centerStatusText.text = "Operator login required before Center device registration"
        }
    }

    override fun onResume() {
        super.onResume()
        registerPushStatusReceiverIfNeeded()
        renderStatus()

        // Undoes the disabled state and "Opening Sealed Vault..." label that the vault click
        // handler sets, so the button works again after returning from the vault screen.
        if (::vaultButton.isInitialized) {
            vaultButton.isEnabled = true
            vaultButton.text = "Local Vault"
        }
    }

    override fun onPause() {
        // Broadcasts sent while paused are missed, and onResume calls renderStatus to catch up on
        // them.
        unregisterPushStatusReceiverIfNeeded()
        super.onPause()
    }

    private fun registerPushStatusReceiverIfNeeded() {
        if (pushStatusReceiverRegistered) return

        val filter = IntentFilter(MobilCamPushStore.ACTION_PUSH_STATUS_UPDATED)
        // From Android 13 (API 33), the receiver is registered with RECEIVER_NOT_EXPORTED so other
        // apps cannot deliver broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                pushStatusReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(pushStatusReceiver, filter)
        }
        pushStatusReceiverRegistered = true
    }

    private fun unregisterPushStatusReceiverIfNeeded() {
        if (!pushStatusReceiverRegistered) return
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed so the flag is still cleared.
        try {
            unregisterReceiver(pushStatusReceiver)
        } catch (_: IllegalArgumentException) {
        }
        pushStatusReceiverRegistered = false
    }


    /**
     * Every value is read fresh from the stores on each call. A blank email shows "not logged in"
     * and a blank operator id shows "-", and the timestamp records when the text was last rebuilt,
     * to the second.
     */
    private fun renderStatus() {
        val operator = MobilCamOperatorStore.get(this)
        val owner = operator.emailAdd.ifBlank { "not logged in" }
        val ownerId = operator.operatorId.ifBlank { "-" }
        val deviceId = MobilCamDeviceConfig.deviceId(this)
        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        operatorStatusText.text = if (operator.isLoggedIn()) {
            "Logged in: ${operator.emailAdd}  ·  Tap SHOTIQ logo to change"
        } else {
            "Guest  ·  Tap SHOTIQ logo to login"
        }

        val status = buildString {
            appendLine("Vault Owner : $owner")
            appendLine("Owner ID    : $ownerId")
            appendLine("Device ID   : $deviceId")
            appendLine("Mode        : Local Sealed Vault / Center Broadcast Push")
            appendLine("Center      : ${MobilCamCenterConfig.BASE_URL}")
            append("Updated     : $currentTime")
        }

        statusText.text = status
        pushStatusText.text = MobilCamPushStore.summary(this)

        // The vault path line is fixed text and is not read from storage; only the sealed count
        // comes from MobilCamVaultStore.
        val sealedCount = MobilCamVaultStore.count(this)
        val vaultStatus = buildString {
            appendLine("Vault: local-only / sealed evidence")
            appendLine("Sealed count : $sealedCount")
            appendLine("Vault path   : files/mobilcam_vault")
            append("Request    : local match ready")
        }

        vaultText.text = vaultStatus
    }

    private fun setupActions() {
        findViewById<ImageView>(R.id.shotiqHeaderLogo).setOnClickListener {
            showOperatorDialog()
        }

        findViewById<Button>(R.id.btnPhotoCapture).setOnClickListener {
            startPhotoCapture()
        }

        findViewById<Button>(R.id.btnVideoRecord).setOnClickListener {
            startActivity(Intent(this, MobilCamVideoActivity::class.java))
        }

        findViewById<Button>(R.id.btnExternalWifiCamera).setOnClickListener {
            startActivity(Intent(this, ExternalWifiCameraActivity::class.java))
        }

        // The isEnabled check drops repeated taps. Disabling the button and changing its label
        // first, then posting startActivity to the view's queue, lets the new state apply before
        // the vault screen opens.
        vaultButton.setOnClickListener {
            if (!vaultButton.isEnabled) return@setOnClickListener

            vaultButton.isEnabled = false
            vaultButton.text = "Opening Sealed Vault..."

            vaultButton.post {
                startActivity(Intent(this, MobilCamVaultActivity::class.java))
            }
        }

        findViewById<Button>(R.id.btnCenterRequest).setOnClickListener {
            startActivity(Intent(this, MobilCamRequestMatchActivity::class.java))
        }

        findViewById<Button>(R.id.btnRegisterDevice).setOnClickListener {
            // A manual registration passes showToast so the user sees the result, unlike the
            // silent startup call.
            registerDeviceWithCenter(showToast = true)
        }
    }

    private fun showOperatorDialog() {
        val current = MobilCamOperatorStore.get(this)
        if (current.isLoggedIn()) {
            // Logout clears the stored login and re-renders, but does not unregister the device
            // from the Center.
            AlertDialog.Builder(this)
                .setTitle("Operator")
                .setMessage("${current.emailAdd}\n\nOwner ID: ${current.operatorId}")
                .setPositiveButton("Change Operator") { _, _ ->
                    showLoginDialog(current.emailAdd)
                }
                .setNeutralButton("Logout") { _, _ ->
                    MobilCamOperatorStore.clearLogin(this)
                    centerStatusText.text = "Operator logged out. Tap the SHOTIQ logo to login."
                    renderStatus()
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            showLoginDialog("")
        }
    }

    private fun showLoginDialog(prefillEmail: String) {
        // Converts dp to pixels by truncation; at density 2.75, 24 dp gives 66 px and 8 dp gives
        // 22 px.
        fun dp(density: Float, value: Int): Int = (value * density).toInt()

        val density = resources.displayMetrics.density
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(density, 24), dp(density, 8), dp(density, 24), 0)
        }

        val emailInput = EditText(this).apply {
            hint = "email_add"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setSingleLine(true)
            setText(prefillEmail)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val passwordInput = EditText(this).apply {
            hint = "password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine(true)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(density, 8)
            }
        }

        layout.addView(emailInput)
        layout.addView(passwordInput)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Operator Login")
            .setView(layout)
            .setPositiveButton("Login", null)
            .setNegativeButton("Cancel", null)
            .create()

        // The click listener is set after showing so the dialog stays open on invalid input.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The email is trimmed but the password is not, so spaces inside or around a
                // password are kept; an all-space password is still rejected by isBlank.
                val email = emailInput.text?.toString()?.trim().orEmpty()
                val password = passwordInput.text?.toString().orEmpty()

                if (email.isBlank() || password.isBlank()) {
                    Toast.makeText(this, "Enter operator email and password", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                // Login stays disabled while the request is in flight to stop duplicate requests.
                // It is re-enabled only on failure; on success the dialog is dismissed instead.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                centerStatusText.text = "Operator login: sending to Reality Center..."

                MobilCamCenterClient.loginOperator(
                    this,
                    email,
                    password,
                    object : MobilCamCenterClient.LoginCallback {
                        // The operatorId and emailAdd arguments are not used here; renderStatus
                        // reads the operator from MobilCamOperatorStore.
                        override fun onSuccess(operatorId: String, emailAdd: String, message: String) {
                            runOnUiThread {
                                dialog.dismiss()
                                centerStatusText.text = "$message\nRegistering device with Reality Center..."
                                renderStatus()
                                registerDeviceWithCenter(showToast = true)
                            }
                        }

                        override fun onFailure(message: String) {
                            runOnUiThread {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                                centerStatusText.text = "Operator login: FAILED\n$message"
                                // this@MainActivity is needed because a bare this inside the
                                // object expression is the callback, not the activity.
                                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                                renderStatus()
                            }
                        }
                    }
                )
            }
        }

        dialog.show()
    }

    private fun registerDeviceWithCenter(showToast: Boolean = false) {
        // The marketplace build registers for push through its own flow.
        if (packageName == "me.quameren.shotiq.marketplace.vaultcam") {
            // For this package, MarketplacePush.start replaces everything below, including the
            // login check, FCM token fetch and Center registration, and showToast is ignored.
            MarketplacePush.start(this)
            return
        }

        val operator = MobilCamOperatorStore.get(this)
        // Without a login there is nothing to register under; the toast appears only for the
        // user-triggered path.
        if (!operator.isLoggedIn()) {
            centerStatusText.text = "Center device registration: waiting for Operator login"
            if (showToast) {
                Toast.makeText(this, "Login as Operator first", Toast.LENGTH_LONG).show()
            }
            return
        }

        centerStatusText.text = "Center device registration: getting FCM token..."

        // Task listeners added without an executor run on the main thread, so these listeners set
        // centerStatusText directly, while MobilCamCenterClient callbacks go through
        // runOnUiThread.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                val shortToken = if (token.length > 18) token.take(18) + "..." else token
                // Only a shortened token is shown. A token longer than 18 characters is cut to its
                // first 18 plus "...", so a 163-character token shows 21 characters, and a token
                // of 18 or fewer is shown whole. The full token is what gets sent to
                // registerDevice.
                centerStatusText.text = "FCM token: $shortToken\nRegistering Operator + Device with Reality Center..."

                MobilCamCenterClient.registerDevice(this, token, object : MobilCamCenterClient.RegisterCallback {
                    override fun onSuccess(message: String) {
                        runOnUiThread {
                            centerStatusText.text = buildString {
                                appendLine("Center device registration: OK")
                                appendLine(message)
                                append("FCM token: $shortToken")
                            }
                            if (showToast) {
                                Toast.makeText(this@MainActivity, "Device registered", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                    override fun onFailure(message: String) {
                        runOnUiThread {
                            centerStatusText.text = "Center device registration: FAILED\n$message"
                            if (showToast) {
                                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })
            }
            .addOnFailureListener { e ->
                val message = "FCM token failed: ${e.message ?: e.javaClass.simpleName}"
                // When the exception carries no message, its simple class name is shown instead,
                // so the text is never "FCM token failed: null".
                centerStatusText.text = message
                if (showToast) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
    }

    private fun startPhotoCapture() {
        val identity = ShotiqIdentityStore.get(this)
        val operator = MobilCamOperatorStore.get(this)
        val deviceId = MobilCamDeviceConfig.deviceId(this)

        // ownerKey falls back to DEFAULT_VEHICLE_ID when the identity has none. userMail tries the
        // operator email, then the identity mail, then the device id, so it is blank only if all
        // three are blank.
        val ownerKey = identity.ownerKey.ifBlank { MobilCamDeviceConfig.DEFAULT_VEHICLE_ID }
        val userMail = operator.emailAdd
            .ifBlank { identity.userMail }
            .ifBlank { deviceId }
        // Each launch gets a new session id with a "mobilcam-" prefix, plus a separate random
        // nonce, seed and launch token, so no two captures share these values; only mission_id is
        // constant.
        val sessionId = "mobilcam-${UUID.randomUUID()}"

        val intent = Intent(this, CameraActivity::class.java).apply {
            putExtra("mission_id", "mobilcam-local-capture")
            putExtra("session_id", sessionId)
            putExtra("session_nonce", UUID.randomUUID().toString())
            putExtra("atid_seed", UUID.randomUUID().toString())
            putExtra("reporter_id", deviceId)
            putExtra("owner_key", ownerKey)
            putExtra("user_mail", userMail)
            putExtra("launch_token", UUID.randomUUID().toString())
        }

        startActivity(intent)
    }
}
