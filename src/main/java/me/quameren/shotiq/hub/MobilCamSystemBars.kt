package me.quameren.shotiq.hub

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/** Dark status and navigation bars with light icons, matching the MobilCam screens. */
object MobilCamSystemBars {
    @JvmStatic
    fun apply(activity: Activity) {
        val window = activity.window
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }
}
