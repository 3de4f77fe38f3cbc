/*
 * Holds constants read when building Center URLs and registration payloads.
 */
package me.quameren.shotiq.hub

object MobilCamCenterConfig {
    const val BASE_URL: String = "https://hub-api.example"

    const val PLATFORM: String = "android"
    const val APP_VERSION: String = ""
}
