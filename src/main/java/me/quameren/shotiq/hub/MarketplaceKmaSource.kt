/*
 * Keeps a weather snapshot in SharedPreferences and refreshes it from the KMA API Hub, or from
 * data.go.kr when the API Hub request fails. current() reads that cache or builds a placeholder.
 * shouldRefresh() checks whether the cache is more than an hour old. fetchLatestAsync() runs the
 * location lookup, the observation request, the getVilageFcst request for daily cards, and save()
 * on one background thread, and callers that arrive during a fetch share its result. Coordinates
 * come from the newest last-known system fix, then stored coordinates, then fixed Seoul defaults,
 * and are projected to grid cells for every request. Responses may be XML or JSON; numbers are
 * pulled from raw text and mapped to a label, emoji icon and colour using the Seoul hour.
 */
package me.quameren.shotiq.hub

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * Every member lives on this single object, so all callers share the same in-memory fetch guard
 * and the same preferences file.
 */
object MarketplaceKmaSource {
    private const val TAG = "SHOTIQ_WEATHER"
    /**
     * One preferences file holds both the weather snapshot and the last known coordinates;
     * current(), save() and the location code all open it by this name.
     */
    private const val PREFS_NAME = "marketplace_kma_weather_r026"
    /**
     * Every HTTP request here sets both timeouts, so one stalled request can take up to about 16
     * seconds before it throws and the next source is tried.
     */
    private const val READ_TIMEOUT_MILLIS = 8000
    private const val CONNECT_TIMEOUT_MILLIS = 8000
    /**
     * Used only when there is neither a live fix nor a stored pair of coordinates; such a location
     * is marked isFallback, and its source label then gets a " Seoul" suffix.
     */
    private const val DEFAULT_LATITUDE = 37.5665
    private const val DEFAULT_LONGITUDE = 126.9780
    private const val DEFAULT_LOCATION = "Seoul"
    private const val DEFAULT_TIMEZONE = "Asia/Seoul"
    /**
     * Both markers are compared against the key resources. A key equal to its marker, or a blank
     * key, makes the matching request throw before any network use, which sends
     * fetchWeatherWithFallbacks on to the next source.
     */
    private const val MISSING_KEY_MARKER = "PUT_YOUR_DATA_GO_KR_SERVICE_KEY_HERE"
    private const val MISSING_API_HUB_KEY_MARKER = "PUT_YOUR_KMA_API_HUB_AUTH_KEY_HERE"
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms. shouldRefresh() compares the age of
     * KEY_UPDATED_MILLIS against it.
     */
    private const val CACHE_TTL_MILLIS = 60 * 60 * 1000L

    /**
     * Keys of the flat snapshot that save() writes and current() reads back; each read supplies
     * its own default when the key is absent.
     */
    private const val KEY_LOCATION = "location"
    private const val KEY_LOCATION_LABEL = "location_label"
    private const val KEY_LOCATION_UPDATED_MILLIS = "location_updated_millis"
    /**
     * Coordinates are stored as the raw bits of a Double inside a Long, because SharedPreferences
     * has no double type; readers convert them back with longBitsToDouble.
     */
    private const val KEY_LATITUDE = "latitude"
    private const val KEY_LONGITUDE = "longitude"
    private const val KEY_CONDITION = "condition"
    private const val KEY_ICON = "icon"
    private const val KEY_ICON_COLOR = "icon_color"
    private const val KEY_TEMP = "temperature_c"
    private const val KEY_FEELS = "feels_like_c"
    private const val KEY_HUMIDITY = "humidity_percent"
    /**
     * Wind uses the same Double-to-Long bit encoding as the coordinates.
     */
    private const val KEY_WIND = "wind_mps"
    private const val KEY_RAIN = "rain_probability_percent"
    private const val KEY_SOURCE = "source"
    /**
     * KEY_UPDATED holds display text, and its presence is what current() treats as an existing
     * cache. KEY_UPDATED_MILLIS holds the wall-clock save time used for the TTL.
     */
    private const val KEY_UPDATED = "updated_at"
    private const val KEY_UPDATED_MILLIS = "updated_millis"
    /**
     * Up to three daily cards are stored as flat keys: the count, plus four prefixed keys per card
     * with the index appended, e.g. daily_forecast_day_0 through daily_forecast_temp_2.
     */
    private const val KEY_DAILY_FORECAST_COUNT = "daily_forecast_count"
    private const val KEY_DAILY_FORECAST_DAY_PREFIX = "daily_forecast_day_"
    private const val KEY_DAILY_FORECAST_ICON_PREFIX = "daily_forecast_icon_"
    private const val KEY_DAILY_FORECAST_ICON_COLOR_PREFIX = "daily_forecast_icon_color_"
    private const val KEY_DAILY_FORECAST_TEMP_PREFIX = "daily_forecast_temp_"

    @Volatile
    private var fetchInProgress = false
    /**
     * Holds the callbacks of callers that arrived while a fetch was running. The worker drains and
     * clears this list under the same lock, then invokes each callback with its own result.
     */
    private val waitingForFetch = ArrayList<(Boolean) -> Unit>()

    /**
     * One daily card: a day label, two emoji icons joined by a space (morning, then afternoon),
     * the afternoon colour, and a "max° min°" text.
     */
    data class DailyForecast(
        val dayLabel: String,
        val icon: String,
        val iconColor: String,
        val temperatureText: String,
    )

    /**
     * Snapshot handed to callers. It is built by weatherFromKmaValues plus the forecast overlay,
     * by current() from the cache, or by fallbackContext; the getters below derive display strings
     * from it.
     */
    data class WeatherContext(
        val locationName: String,
        val condition: String,
        val icon: String,
        val iconColor: String,
        val temperatureC: Int,
        val feelsLikeC: Int,
        val humidityPercent: Int,
        val windMetersPerSecond: Double,
        val rainProbabilityPercent: Int,
        val sourceLabel: String,
        val updatedAtText: String,
        val dailyForecasts: List<DailyForecast> = emptyList(),
    ) {
        val summaryText: String
            get() = condition

        // Wind is formatted with one decimal and a dot separator, e.g. humidity 65 and wind 2.04
        // give "H65% · W2.0m/s".
        val metaText: String
            get() = "H${humidityPercent}% · W${formatWind(windMetersPerSecond)}m/s"

        val temperatureText: String
            get() = "${temperatureC}°C"

        // Produces two lines, e.g. rain 60 and feels-like 12 give "Rain: 60%", a newline, then
        // "Feel: 12°".
        val rainText: String
            get() = "Rain: ${rainProbabilityPercent}%\nFeel: ${feelsLikeC}°"

        // Appends the shortened source, e.g. updatedAtText "13:00" with source "KMA Hub Seoul"
        // gives "13:00 · KMA".
        val updatedText: String
            get() = "$updatedAtText · ${compactSourceLabel(sourceLabel)}"
    }

    /**
     * Coordinates and label for one request. isFallback is true only for the built-in Seoul
     * defaults, and weatherFromKmaValues reflects it in the source label.
     */
    private data class WeatherLocation(
        val latitude: Double,
        val longitude: Double,
        val label: String,
        val isFallback: Boolean,
    )

    /**
     * Never touches the network. With a cached snapshot, it rebuilds each field from its key,
     * using a default for any missing key. Otherwise it returns the placeholder from
     * fallbackContext, which may itself write fresh coordinates to prefs. Whether to start
     * fetchLatestAsync is decided separately through shouldRefresh.
     */
    fun current(context: Context): WeatherContext {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedUpdated = prefs.getString(KEY_UPDATED, null)
        /**
         * The updated-at text is written in the same editor and apply() as every other snapshot
         * field, so its presence stands for a saved snapshot.
         */
        if (cachedUpdated != null) {
            Log.d(TAG, "current cache: source=${prefs.getString(KEY_SOURCE, "KMA")} location=${prefs.getString(KEY_LOCATION, "Seoul")} updated=$cachedUpdated")
            return WeatherContext(
                locationName = prefs.getString(KEY_LOCATION, DEFAULT_LOCATION) ?: DEFAULT_LOCATION,
                condition = prefs.getString(KEY_CONDITION, "Observed") ?: "Observed",
                // Cached icons are normalized for the current time of day; the cache itself is left unchanged.
                icon = normalizeCachedWeatherIcon(
                    prefs.getString(KEY_CONDITION, "Observed") ?: "Observed",
                    prefs.getString(KEY_ICON, null),
                ),
                iconColor = normalizeCachedWeatherIconColor(
                    prefs.getString(KEY_CONDITION, "Observed") ?: "Observed",
                    prefs.getString(KEY_ICON, null),
                    prefs.getString(KEY_ICON_COLOR, null),
                ),
                temperatureC = prefs.getInt(KEY_TEMP, 15),
                feelsLikeC = prefs.getInt(KEY_FEELS, 15),
                humidityPercent = prefs.getInt(KEY_HUMIDITY, 0),
                windMetersPerSecond = java.lang.Double.longBitsToDouble(prefs.getLong(KEY_WIND, java.lang.Double.doubleToLongBits(0.0))),
                rainProbabilityPercent = prefs.getInt(KEY_RAIN, 0),
                sourceLabel = prefs.getString(KEY_SOURCE, "KMA") ?: "KMA",
                updatedAtText = cachedUpdated,
                dailyForecasts = loadDailyForecasts(prefs),
            )
        }
        Log.d(TAG, "current fallback: no cached weather")
        return fallbackContext(context)
    }

    /**
     * A missing or zero timestamp counts as infinitely old. Otherwise a refresh is due once more
     * than an hour has passed; e.g. a save 61 minutes ago gives ageMillis 3,660,000 > 3,600,000,
     * so the result is true. A clock moved backwards gives a negative age, and no refresh happens
     * until the hour has passed again.
     */
    fun shouldRefresh(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val updatedMillis = prefs.getLong(KEY_UPDATED_MILLIS, 0L)
        val ageMillis = if (updatedMillis <= 0L) Long.MAX_VALUE else System.currentTimeMillis() - updatedMillis
        val shouldRefresh = updatedMillis <= 0L || ageMillis > CACHE_TTL_MILLIS
        Log.d(TAG, "shouldRefresh=$shouldRefresh ageMillis=$ageMillis ttlMillis=$CACHE_TTL_MILLIS")
        return shouldRefresh
    }

    /**
     * Starts at most one background fetch at a time. Every callback, including those of joining
     * callers, runs on that worker thread, not on the caller's thread. The result is true only
     * when a snapshot was fetched and saved; on false the previous cache stays as it was.
     */
    fun fetchLatestAsync(context: Context, onComplete: (Boolean) -> Unit) {
        Log.d(TAG, "fetchLatestAsync called: inProgress=$fetchInProgress")
        // The check and the set happen under the same lock, so two callers cannot both start a
        // thread; the later caller is queued instead.
        synchronized(waitingForFetch) {
            if (fetchInProgress) {
                Log.d(TAG, "fetchLatestAsync joined: fetch already in progress")
                // When a fetch is already running, the callback waits for it and gets its result.
                waitingForFetch.add(onComplete)
                return
            }
            fetchInProgress = true
        }
        // The thread captures only the application context, so a short-lived caller context is not
        // held for the length of the requests.
        val appContext = context.applicationContext
        Thread {
            var success = false
            var joined: List<(Boolean) -> Unit> = emptyList()
            try {
                // The system fix is copied into prefs first; currentWeatherLocation then takes the
                // live, stored or default coordinates, in that order.
                val locationUpdated = refreshCachedLocationFromSystem(appContext)
                Log.d(TAG, "location refresh attempted: updated=$locationUpdated")
                val location = currentWeatherLocation(appContext)
                val weather = fetchWeatherWithFallbacks(appContext, location)
                // Saving only after every step succeeded means a failed fetch never overwrites the
                // last good snapshot.
                save(appContext, weather)
                success = true
                Log.i(TAG, "fetchLatestAsync success")
            } catch (error: Exception) {
                Log.e(TAG, "fetchLatestAsync failed: ${error.javaClass.simpleName}")
                success = false
            } finally {
                // Clearing the flag and draining the queue happen in one locked step. A caller
                // arriving after this step starts its own fetch instead of joining this one.
                joined = synchronized(waitingForFetch) { fetchInProgress = false; waitingForFetch.toList().also { waitingForFetch.clear() } }
            }
            // Callbacks run after the lock is released, so slow callbacks do not block new
            // callers. The starter's callback runs first, then the queued ones in arrival order.
            onComplete(success)
            joined.forEach { it(success) }
        }.start()
    }

    /**
     * Returns false without touching prefs when permission is missing or no provider has a
     * last-known fix. It never asks for a new fix, so the stored coordinates are as old as the
     * system's cached fix.
     */
    fun refreshCachedLocationFromSystem(context: Context): Boolean {
        val appContext = context.applicationContext
        if (!hasLocationPermission(appContext)) return false
        val location = bestLastKnownLocation(appContext) ?: return false
        val label = buildLocationLabel(location)
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LATITUDE, java.lang.Double.doubleToLongBits(location.latitude))
            .putLong(KEY_LONGITUDE, java.lang.Double.doubleToLongBits(location.longitude))
            .putString(KEY_LOCATION_LABEL, label)
            .putLong(KEY_LOCATION_UPDATED_MILLIS, System.currentTimeMillis())
            .apply()
        return true
    }

    /**
     * Three-step lookup: the newest last-known fix, which is also written back to prefs; then the
     * stored coordinates; then the Seoul defaults. Only the last case sets isFallback.
     */
    private fun currentWeatherLocation(context: Context): WeatherLocation {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val liveLocation = if (hasLocationPermission(context)) bestLastKnownLocation(context) else null
        if (liveLocation != null) {
            val label = buildLocationLabel(liveLocation)
            prefs.edit()
                .putLong(KEY_LATITUDE, java.lang.Double.doubleToLongBits(liveLocation.latitude))
                .putLong(KEY_LONGITUDE, java.lang.Double.doubleToLongBits(liveLocation.longitude))
                .putString(KEY_LOCATION_LABEL, label)
                .putLong(KEY_LOCATION_UPDATED_MILLIS, System.currentTimeMillis())
                .apply()
            return WeatherLocation(liveLocation.latitude, liveLocation.longitude, label, false)
        }

        // Long.MIN_VALUE marks an absent key. Both coordinates must be stored; if only one is, the
        // defaults are used.
        val cachedLatBits = prefs.getLong(KEY_LATITUDE, Long.MIN_VALUE)
        val cachedLonBits = prefs.getLong(KEY_LONGITUDE, Long.MIN_VALUE)
        return if (cachedLatBits != Long.MIN_VALUE && cachedLonBits != Long.MIN_VALUE) {
            WeatherLocation(
                latitude = java.lang.Double.longBitsToDouble(cachedLatBits),
                longitude = java.lang.Double.longBitsToDouble(cachedLonBits),
                label = prefs.getString(KEY_LOCATION_LABEL, "Current") ?: "Current",
                isFallback = false,
            )
        } else {
            WeatherLocation(
                latitude = DEFAULT_LATITUDE,
                longitude = DEFAULT_LONGITUDE,
                label = DEFAULT_LOCATION,
                isFallback = true,
            )
        }
    }

    /**
     * Either fine or coarse permission is enough, since only last-known fixes are read.
     */
    private fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Asks the GPS, network and passive providers for their cached fix, skipping disabled
     * providers and any that throw, and keeps the fix with the largest timestamp. It returns null
     * when no provider has a fix or the location service is unavailable.
     */
    private fun bestLastKnownLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        if (!hasLocationPermission(context)) return null
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        return providers
            .mapNotNull { provider ->
                try {
                    // isProviderEnabled throws IllegalArgumentException for an unknown provider,
                    // and getLastKnownLocation throws SecurityException when permission is
                    // missing; either one only drops that provider.
                    if (locationManager.isProviderEnabled(provider)) locationManager.getLastKnownLocation(provider) else null
                } catch (_: SecurityException) {
                    null
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
            .maxByOrNull { it.time }
    }

    private fun buildLocationLabel(location: Location): String {
        // The location label stays generic; coordinates are not shown.
        return "Current"
    }

    /**
     * Tries the API Hub first and data.go.kr second, each followed by the daily-forecast step for
     * the same source. That step catches its own request errors, so only a failure of the
     * observation request or its parsing moves on to the next source. When both sources fail, the
     * thrown exception makes fetchLatestAsync report false without saving.
     */
    private fun fetchWeatherWithFallbacks(context: Context, location: WeatherLocation): WeatherContext {
        return try {
            enrichWithKmaDailyForecastIfAvailable(context, location, fetchKmaApiHubUltraSrtNcst(context, location), "KMA Hub")
        } catch (error: Exception) {
            Log.w(TAG, "KMA API Hub failed: ${error.javaClass.simpleName}")
            try {
                enrichWithKmaDailyForecastIfAvailable(context, location, fetchKmaUltraSrtNcst(context, location), "KMA")
            } catch (kmaError: Exception) {
                Log.w(TAG, "KMA data.go.kr failed: ${kmaError.javaClass.simpleName}")
                throw IllegalStateException("KMA weather unavailable; keep the last KMA cache")
            }
        }
    }

    /**
     * Requests the current observation for the grid cell containing the location, at the latest
     * base hour. A missing key throws before any network use. A non-2xx response is still read so
     * its status is logged, then it throws.
     */
    private fun fetchKmaApiHubUltraSrtNcst(context: Context, location: WeatherLocation): WeatherContext {
        val authKey = kmaApiHubAuthKey(context)
        if (authKey.isBlank() || authKey == MISSING_API_HUB_KEY_MARKER) throw IllegalStateException("KMA API Hub authKey is not configured")
        val grid = dfsGrid(location.latitude, location.longitude)
        // Until 45 minutes past the hour, the previous hour is requested; see kmaBaseDateTime.
        val baseDateTime = kmaBaseDateTime()
        // A key that already contains '%' is sent as is; any other key is URL-encoded, so the key
        // resource may hold either form.
        val encodedKey = normalizeServiceKey(authKey)
        val url = URL(
            "https://apihub.kma.go.kr/api/typ02/openApi/VilageFcstInfoService_2.0/getUltraSrtNcst" +
                "?pageNo=1&numOfRows=1000&dataType=XML" +
                "&base_date=${baseDateTime.baseDate}&base_time=${baseDateTime.baseTime}" +
                "&nx=${grid.nx}&ny=${grid.ny}" +
                "&authKey=$encodedKey",
        )
        Log.i(TAG, "KMA API Hub request: base=${baseDateTime.baseDate} ${baseDateTime.baseTime}, nx=${grid.nx}, ny=${grid.ny}, lat=${location.latitude}, lon=${location.longitude}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
        }
        try {
            val statusCode = connection.responseCode
            // For failing codes, HttpURLConnection supplies the error body through errorStream. If
            // that is null, inputStream is tried, which throws an IOException for an error status,
            // so the request still ends in a failure.
            val stream = if (statusCode in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
            val body = stream.bufferedReader().use { it.readText() }
            Log.i(TAG, "KMA response received: HTTP $statusCode")
            if (statusCode !in 200..299) throw IllegalStateException("KMA API Hub HTTP $statusCode")
            // The body is parsed as XML or JSON depending on its first character.
            return parseKmaUltraSrtNcstBody(body, location, baseDateTime, "KMA Hub")
        } finally {
            // disconnect runs even when reading or parsing throws, so the connection is released
            // on every path.
            connection.disconnect()
        }
    }

    /**
     * Same steps as the API Hub variant, but against data.go.kr with the key sent as serviceKey at
     * the start of the query; its result is labelled "KMA" instead of "KMA Hub".
     */
    private fun fetchKmaUltraSrtNcst(context: Context, location: WeatherLocation): WeatherContext {
        val serviceKey = kmaServiceKey(context)
        if (serviceKey.isBlank() || serviceKey == MISSING_KEY_MARKER) throw IllegalStateException("KMA service key is not configured")
        val grid = dfsGrid(location.latitude, location.longitude)
        val baseDateTime = kmaBaseDateTime()
        val encodedKey = normalizeServiceKey(serviceKey)
        val url = URL(
            "https://apis.data.go.kr/1360000/VilageFcstInfoService_2.0/getUltraSrtNcst" +
                "?serviceKey=$encodedKey" +
                "&pageNo=1&numOfRows=1000&dataType=XML" +
                "&base_date=${baseDateTime.baseDate}&base_time=${baseDateTime.baseTime}" +
                "&nx=${grid.nx}&ny=${grid.ny}",
        )
        Log.i(TAG, "KMA data.go.kr request: base=${baseDateTime.baseDate} ${baseDateTime.baseTime}, nx=${grid.nx}, ny=${grid.ny}, lat=${location.latitude}, lon=${location.longitude}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
        }
        try {
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
            val body = stream.bufferedReader().use { it.readText() }
            Log.i(TAG, "KMA response received: HTTP $statusCode")
            if (statusCode !in 200..299) throw IllegalStateException("KMA data.go.kr HTTP $statusCode")
            // The body is parsed as XML or JSON depending on its first character.
            return parseKmaUltraSrtNcstBody(body, location, baseDateTime, "KMA")
        } finally {
            connection.disconnect()
        }
    }

    private fun enrichWithKmaForecastIfAvailable(
        context: Context,
        location: WeatherLocation,
        observed: WeatherContext,
        source: String,
    ): WeatherContext {
        val forecastBase = kmaUltraSrtFcstBaseDateTime()
        val forecastValues = try {
            when {
                source.contains("Hub", ignoreCase = true) -> fetchKmaApiHubUltraSrtFcstValues(context, location, forecastBase)
                else -> fetchKmaUltraSrtFcstValues(context, location, forecastBase)
            }
        } catch (error: Exception) {
            Log.w(TAG, "$source forecast overlay skipped: ${error.javaClass.simpleName}")
            return observed
        }

        val forecastSky = forecastValues["SKY"]?.toNumericInt()
        val forecastPty = forecastValues["PTY"]?.toNumericInt() ?: 0
        val forecastRainMm = forecastValues["RN1"]?.toNumericDouble() ?: 0.0
        val forecastPop = forecastValues["POP"]?.toNumericInt()
        val forecastLgt = forecastValues["LGT"]?.toNumericDouble() ?: 0.0
        val isNight = isNightNow()
        val forecastCondition = conditionFromKmaSkyPty(forecastSky, forecastPty, forecastRainMm, forecastLgt, isNight)
        Log.i(TAG, "$source forecast overlay: base=${forecastBase.baseDate} ${forecastBase.baseTime} sky=$forecastSky pty=$forecastPty rn1=$forecastRainMm pop=$forecastPop lgt=$forecastLgt isNight=$isNight icon=${forecastCondition.icon}")

        return observed.copy(
            condition = forecastCondition.label,
            icon = forecastCondition.icon,
            iconColor = forecastCondition.iconColor,
            rainProbabilityPercent = forecastPop ?: observed.rainProbabilityPercent,
        )
    }

    /**
     * Adds up to three daily cards and today's sky overlay from one getVilageFcst response. The
     * endpoint follows the source label: any label containing "Hub" uses the API Hub, and any
     * other label uses data.go.kr. If that request fails, the observation is returned with an
     * empty card list, so save() then removes any stored cards.
     */
    private fun enrichWithKmaDailyForecastIfAvailable(
        context: Context,
        location: WeatherLocation,
        observed: WeatherContext,
        source: String,
    ): WeatherContext {
        // Daily cards are built from getVilageFcst fcstDate + TMX/TMN.
        val baseDateTime = kmaVilageFcstBaseDateTime()
        Log.i(TAG, "KMA_DAILY_START api=getVilageFcst source=$source base=${baseDateTime.baseDate} ${baseDateTime.baseTime} lat=${location.latitude} lon=${location.longitude}")
        val items = try {
            when {
                source.contains("Hub", ignoreCase = true) -> fetchKmaApiHubVilageFcstItems(context, location, baseDateTime)
                else -> fetchKmaVilageFcstItems(context, location, baseDateTime)
            }
        } catch (error: Exception) {
            Log.w(TAG, "KMA_DAILY_FAIL source=$source base=${baseDateTime.baseDate} ${baseDateTime.baseTime} reason=${error.javaClass.simpleName}")
            return observed.copy(dailyForecasts = emptyList())
        }
        // These dates feed only the log line; buildDailyForecasts derives its own, shorter date
        // list from the same items.
        val itemDates = items.map { it.fcstDate }.filter { it.length == 8 }.distinct().sorted().take(5)
        val itemCategories = items.map { it.category }.distinct().sorted()
        Log.i(TAG, "KMA_DAILY_ITEMS source=$source count=${items.size} dates=$itemDates categories=$itemCategories")
        val dailyForecasts = buildDailyForecasts(items, observed)
        // The overlay and the cards read the same items. The cards are given the observation from
        // before this overlay as their fallback for today.
        val overlaidCurrent = applyTodayVilageSkyToCurrent(items, observed)
        Log.i(
            TAG,
            "KMA_DAILY_RESULT source=$source base=${baseDateTime.baseDate} ${baseDateTime.baseTime} count=${dailyForecasts.size} " +
                dailyForecasts.joinToString(prefix = "[", postfix = "]") { "${it.dayLabel}:${it.icon}:${it.temperatureText}" },
        )
        return overlaidCurrent.copy(dailyForecasts = dailyForecasts)
    }

    /**
     * The observation path passes no SKY value, so on its own it yields only a precipitation
     * condition or the generic "Observed". This method replaces that with the condition at today's
     * next forecast hour and, when POP is present, uses it as the rain probability. Today is the
     * Seoul calendar date, matched against fcstDate.
     */
    private fun applyTodayVilageSkyToCurrent(items: List<KmaForecastItem>, observed: WeatherContext): WeatherContext {
        val todayKey = SimpleDateFormat("yyyyMMdd", Locale.KOREA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }.format(Date())
        val todayItems = items.filter { it.fcstDate == todayKey }
        if (todayItems.isEmpty()) {
            Log.i(TAG, "KMA_DAILY_CURRENT_OVERLAY skipped: no today items date=$todayKey")
            return observed
        }

        // isToday = true picks the first forecast hour at or after now that carries a sky or rain
        // category, e.g. at 14:20 the 1500 hour.
        val representative = representativeForecastValues(todayItems, isToday = true)
        val sky = representative["SKY"]?.toNumericInt()
        val pty = representative["PTY"]?.toNumericInt() ?: 0
        val rn1 = representative["RN1"]?.toNumericDouble() ?: 0.0
        val pcp = representative["PCP"]?.toNumericDouble() ?: 0.0
        val lgt = representative["LGT"]?.toNumericDouble() ?: 0.0
        val pop = representative["POP"]?.toNumericInt()
        // RN1 and PCP are both read and the larger amount is used, so rain in either category
        // counts.
        val rainAmount = maxOf(rn1, pcp)
        // LGT alone is not enough for an overlay; at least one of SKY, PTY, PCP or RN1 must exist
        // at the chosen hour.
        if (sky == null && representative["PTY"] == null && representative["PCP"] == null && representative["RN1"] == null) {
            Log.i(TAG, "KMA_DAILY_CURRENT_OVERLAY skipped: no SKY/PTY/PCP/RN1 date=$todayKey chosenTime=${representative["TIME"]}")
            return observed
        }

        // Precipitation is detected from either the icon or the label. For example, a "Drizzle"
        // label with the 🌦 icon counts, even though the label contains none of the checked words.
        val observedIsPrecipitation = observed.icon in setOf("🌧", "🌨", "❄", "🌦", "⛈") ||
            observed.condition.contains("Rain", ignoreCase = true) ||
            observed.condition.contains("Snow", ignoreCase = true) ||
            observed.condition.contains("Thunder", ignoreCase = true)
        val todayCondition = if (observedIsPrecipitation && pty == 0 && rainAmount <= 0.0 && lgt <= 0.0) {
            // Observed precipitation is kept when the forecast shows none.
            WeatherCondition(observed.condition, observed.icon, observed.iconColor)
        } else {
            // Night for the overlay is decided by the chosen forecast hour, not by the current
            // clock.
            conditionFromKmaSkyPty(sky, pty, rainAmount, lgt, isNightForForecast(todayKey, representative["TIME"]))
        }
        Log.i(
            TAG,
            "KMA_DAILY_CURRENT_OVERLAY date=$todayKey chosenTime=${representative["TIME"]} sky=$sky pty=$pty rn1=$rn1 pcp=$pcp pop=$pop lgt=$lgt observedPrecip=$observedIsPrecipitation icon=${todayCondition.icon} condition=${todayCondition.label}",
        )
        // Temperature, humidity and wind stay from the observation; only the label, icon and
        // colour change, plus the rain probability when POP exists.
        return observed.copy(
            condition = todayCondition.label,
            icon = todayCondition.icon,
            iconColor = todayCondition.iconColor,
            rainProbabilityPercent = pop ?: observed.rainProbabilityPercent,
        )
    }

    /**
     * Builds the getVilageFcst request for the location's grid cell and the given base. Only page
     * 1 is read, with up to 1000 rows.
     */
    private fun fetchKmaApiHubVilageFcstItems(context: Context, location: WeatherLocation, baseDateTime: KmaBaseTime): List<KmaForecastItem> {
        val authKey = kmaApiHubAuthKey(context)
        if (authKey.isBlank() || authKey == MISSING_API_HUB_KEY_MARKER) throw IllegalStateException("KMA API Hub authKey is not configured")
        val grid = dfsGrid(location.latitude, location.longitude)
        val encodedKey = normalizeServiceKey(authKey)
        val url = URL(
            "https://apihub.kma.go.kr/api/typ02/openApi/VilageFcstInfoService_2.0/getVilageFcst" +
                "?pageNo=1&numOfRows=1000&dataType=XML" +
                "&base_date=${baseDateTime.baseDate}&base_time=${baseDateTime.baseTime}" +
                "&nx=${grid.nx}&ny=${grid.ny}&authKey=$encodedKey",
        )
        Log.i(TAG, "KMA_DAILY_REQUEST api=getVilageFcst source=KMA Hub base=${baseDateTime.baseDate} ${baseDateTime.baseTime} nx=${grid.nx} ny=${grid.ny} rows=1000")
        return fetchKmaForecastItems(url, "KMA Hub Vilage")
    }

    /**
     * Same request as the API Hub variant, sent to data.go.kr with the key as serviceKey.
     */
    private fun fetchKmaVilageFcstItems(context: Context, location: WeatherLocation, baseDateTime: KmaBaseTime): List<KmaForecastItem> {
        val serviceKey = kmaServiceKey(context)
        if (serviceKey.isBlank() || serviceKey == MISSING_KEY_MARKER) throw IllegalStateException("KMA service key is not configured")
        val grid = dfsGrid(location.latitude, location.longitude)
        val encodedKey = normalizeServiceKey(serviceKey)
        val url = URL(
            "https://apis.data.go.kr/1360000/VilageFcstInfoService_2.0/getVilageFcst" +
                "?serviceKey=$encodedKey&pageNo=1&numOfRows=1000&dataType=XML" +
                "&base_date=${baseDateTime.baseDate}&base_time=${baseDateTime.baseTime}&nx=${grid.nx}&ny=${grid.ny}",
        )
        Log.i(TAG, "KMA_DAILY_REQUEST api=getVilageFcst source=KMA base=${baseDateTime.baseDate} ${baseDateTime.baseTime} nx=${grid.nx} ny=${grid.ny} rows=1000")
        return fetchKmaForecastItems(url, "KMA Vilage")
    }

    private fun fetchKmaApiHubUltraSrtFcstValues(context: Context, location: WeatherLocation, baseDateTime: KmaBaseTime): Map<String, String> {
        val authKey = kmaApiHubAuthKey(context)
        if (authKey.isBlank() || authKey == MISSING_API_HUB_KEY_MARKER) throw IllegalStateException("KMA API Hub authKey is not configured")
        val grid = dfsGrid(location.latitude, location.longitude)
        val encodedKey = normalizeServiceKey(authKey)
        val url = URL(
            "https://apihub.kma.go.kr/api/typ02/openApi/VilageFcstInfoService_2.0/getUltraSrtFcst" +
                "?pageNo=1&numOfRows=1000&dataType=XML" +
                "&base_date=${baseDateTime.baseDate}&base_time=${baseDateTime.baseTime}" +
                "&nx=${grid.nx}&ny=${grid.ny}" +
                "&authKey=$encodedKey",
        )
        Log.i(TAG, "KMA Hub Fcst request: base=${baseDateTime.baseDate} ${baseDateTime.baseTime}, nx=${grid.nx}, ny=${grid.ny}")
        return fetchKmaForecastValues(url, "KMA Hub Fcst")
    }

    private fun fetchKmaUltraSrtFcstValues(context: Context, location: WeatherLocation, baseDateTime: KmaBaseTime): Map<String, String> {
        val serviceKey = kmaServiceKey(context)
        if (serviceKey.isBlank() || serviceKey == MISSING_KEY_MARKER) throw IllegalStateException("KMA service key is not configured")
        val grid = dfsGrid(location.latitude, location.longitude)
        val encodedKey = normalizeServiceKey(serviceKey)
        val url = URL(
            "https://apis.data.go.kr/1360000/VilageFcstInfoService_2.0/getUltraSrtFcst" +
                "?serviceKey=$encodedKey" +
                "&pageNo=1&numOfRows=1000&dataType=XML" +
                "&base_date=${baseDateTime.baseDate}&base_time=${baseDateTime.baseTime}" +
                "&nx=${grid.nx}&ny=${grid.ny}",
        )
        Log.i(TAG, "KMA Fcst request: base=${baseDateTime.baseDate} ${baseDateTime.baseTime}, nx=${grid.nx}, ny=${grid.ny}")
        return fetchKmaForecastValues(url, "KMA Fcst")
    }

    private fun fetchKmaForecastValues(url: URL, source: String): Map<String, String> {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
        }
        try {
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
            val body = stream.bufferedReader().use { it.readText() }
            Log.i(TAG, "KMA response received: HTTP $statusCode")
            if (statusCode !in 200..299) throw IllegalStateException("$source HTTP $statusCode")
            return parseKmaForecastValues(body, source)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Shared HTTP step for the daily forecast requests. The body is read even for error codes so
     * its length can be logged, a non-2xx status throws, and the text is parsed into raw items.
     * bodyBytes in the log is the character count of the decoded text.
     */
    private fun fetchKmaForecastItems(url: URL, source: String): List<KmaForecastItem> {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
        }
        try {
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
            val body = stream.bufferedReader().use { it.readText() }
            Log.i(TAG, "KMA_DAILY_HTTP source=$source responseCode=$statusCode bodyBytes=${body.length}")
            if (statusCode !in 200..299) throw IllegalStateException("$source HTTP $statusCode")
            return parseKmaForecastItems(body, source)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The format is decided by the first non-space character: '<' means XML, and anything else
     * goes to JSONObject, which throws on text that is not JSON.
     */
    private fun parseKmaForecastItems(body: String, source: String): List<KmaForecastItem> {
        val trimmed = body.trim()
        return if (trimmed.startsWith("<")) parseKmaForecastXml(trimmed, source) else parseKmaForecastJson(JSONObject(trimmed), source)
    }

    private fun parseKmaForecastValues(body: String, source: String): Map<String, String> {
        val trimmed = body.trim()
        val items = if (trimmed.startsWith("<")) parseKmaForecastXml(trimmed, source) else parseKmaForecastJson(JSONObject(trimmed), source)
        return selectNearestForecastValues(items, source)
    }

    /**
     * getJSONObject throws when response, header, body or items is missing. A resultCode other
     * than "00" or "0" throws with the message. Either way the caller treats the request as
     * failed. optString turns missing fields into empty strings, and items without a category are
     * dropped.
     */
    private fun parseKmaForecastJson(root: JSONObject, source: String): List<KmaForecastItem> {
        val response = root.getJSONObject("response")
        val header = response.getJSONObject("header")
        val resultCode = header.optString("resultCode")
        val resultMsg = header.optString("resultMsg")
        val bodyObject = response.getJSONObject("body")
        val totalCount = bodyObject.optString("totalCount")
        Log.i(TAG, "KMA_DAILY_PARSE source=$source format=JSON resultCode=$resultCode resultMsg=$resultMsg totalCount=$totalCount")
        if (resultCode != "00" && resultCode != "0") throw IllegalStateException("$source resultCode=$resultCode msg=$resultMsg totalCount=$totalCount")
        val itemValue = bodyObject.getJSONObject("items").get("item")
        val items = mutableListOf<KmaForecastItem>()
        // item may be an array or a single object; any other type adds no items and raises no
        // error.
        when (itemValue) {
            is JSONArray -> {
                for (i in 0 until itemValue.length()) {
                    val item = itemValue.optJSONObject(i) ?: continue
                    items += KmaForecastItem(item.optString("category"), item.optString("fcstValue"), item.optString("fcstDate"), item.optString("fcstTime"))
                }
            }
            is JSONObject -> items += KmaForecastItem(itemValue.optString("category"), itemValue.optString("fcstValue"), itemValue.optString("fcstDate"), itemValue.optString("fcstTime"))
        }
        return items.filter { it.category.isNotBlank() }
    }

    /**
     * Reads every <item> element anywhere in the document and takes the first category, fcstValue,
     * fcstDate and fcstTime found below each one. The result-code check matches the JSON path.
     */
    private fun parseKmaForecastXml(xml: String, source: String): List<KmaForecastItem> {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = false }
        // Each parser feature is set in its own try, so a parser that rejects one feature still
        // receives the others.
        try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) } catch (_: Exception) {}
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) } catch (_: Exception) {}
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) } catch (_: Exception) {}
        try { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) } catch (_: Exception) {}

        val document = factory.newDocumentBuilder().parse(xml.byteInputStream(Charsets.UTF_8))
        document.documentElement.normalize()
        // Takes the first element with that tag anywhere in the document. A missing tag gives an
        // empty string, so a response without resultCode fails the check below.
        fun text(tag: String): String = document.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
        val resultCode = text("resultCode")
        val resultMsg = text("resultMsg")
        val totalCount = text("totalCount")
        val nodes = document.getElementsByTagName("item")
        Log.i(TAG, "KMA_DAILY_PARSE source=$source format=XML resultCode=$resultCode resultMsg=$resultMsg totalCount=$totalCount itemNodes=${nodes.length}")
        if (resultCode != "00" && resultCode != "0") throw IllegalStateException("$source XML resultCode=$resultCode msg=$resultMsg totalCount=$totalCount")
        val items = mutableListOf<KmaForecastItem>()
        for (i in 0 until nodes.length) {
            val element = nodes.item(i) as? Element ?: continue
            fun child(tag: String): String = element.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
            items += KmaForecastItem(child("category"), child("fcstValue"), child("fcstDate"), child("fcstTime"))
        }
        return items.filter { it.category.isNotBlank() }
    }

    private fun selectNearestForecastValues(items: List<KmaForecastItem>, source: String): Map<String, String> {
        if (items.isEmpty()) return emptyMap()
        val formatter = SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }
        val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA).time
        val usableItems = items.filter { it.fcstDate.length == 8 && it.fcstTime.length == 4 }
        val target = usableItems
            .mapNotNull { item ->
                runCatching { formatter.parse(item.fcstDate + item.fcstTime) }.getOrNull()
                    ?.takeIf { !it.before(now) }
                    ?.let { item.fcstDate + item.fcstTime }
            }
            .minOrNull()
            ?: usableItems
                .map { it.fcstDate + it.fcstTime }
                .minOrNull()
            ?: ""
        val chosen = usableItems.filter { it.fcstDate + it.fcstTime == target }
        val values = linkedMapOf<String, String>()
        chosen.forEach { values[it.category] = it.value }
        Log.i(TAG, "$source selected forecast target=$target values=${values.keys.sorted()}")
        return values
    }

    /**
     * Same format test as parseKmaForecastItems: a leading '<' after trimming means XML, anything
     * else means JSON.
     */
    private fun parseKmaUltraSrtNcstBody(body: String, location: WeatherLocation, baseDateTime: KmaBaseTime, source: String): WeatherContext {
        return if (body.trim().startsWith("<")) parseKmaUltraSrtNcstXml(body.trim(), location, baseDateTime, source) else parseKmaUltraSrtNcst(JSONObject(body.trim()), location, baseDateTime, source)
    }

    /**
     * Unlike the forecast parser, item must be a JSON array here, since getJSONArray throws
     * otherwise. Values are taken from obsrValue for each category.
     */
    private fun parseKmaUltraSrtNcst(root: JSONObject, location: WeatherLocation, baseDateTime: KmaBaseTime, source: String): WeatherContext {
        val response = root.getJSONObject("response")
        val header = response.getJSONObject("header")
        val resultCode = header.optString("resultCode")
        val resultMsg = header.optString("resultMsg")
        Log.i(TAG, "$source resultCode=$resultCode resultMsg=$resultMsg")
        if (resultCode != "00" && resultCode != "0") throw IllegalStateException("$source resultCode=$resultCode msg=$resultMsg")
        val itemArray = response.getJSONObject("body").getJSONObject("items").getJSONArray("item")
        val values = kmaItemsToMap(itemArray)
        return weatherFromKmaValues(values, location, baseDateTime, source)
    }

    /**
     * Builds a category-to-obsrValue map from the <item> elements; when a category repeats, the
     * later item's value replaces the earlier one.
     */
    private fun parseKmaUltraSrtNcstXml(xml: String, location: WeatherLocation, baseDateTime: KmaBaseTime, source: String): WeatherContext {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // External DTD/entity loading stays disabled while parsing network responses.
            isNamespaceAware = false
        }
        try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) } catch (_: Exception) {}
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) } catch (_: Exception) {}
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) } catch (_: Exception) {}
        try { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) } catch (_: Exception) {}
        val document = factory.newDocumentBuilder().parse(xml.byteInputStream(Charsets.UTF_8))
        document.documentElement.normalize()
        fun text(tag: String): String = document.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
        val resultCode = text("resultCode")
        val resultMsg = text("resultMsg")
        Log.i(TAG, "$source XML resultCode=$resultCode resultMsg=$resultMsg")
        if (resultCode != "00" && resultCode != "0") throw IllegalStateException("$source XML resultCode=$resultCode msg=$resultMsg")
        val values = linkedMapOf<String, String>()
        val items = document.getElementsByTagName("item")
        for (i in 0 until items.length) {
            val item = items.item(i) as? Element ?: continue
            fun child(tag: String): String = item.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
            val category = child("category")
            val obsrValue = child("obsrValue")
            if (category.isNotBlank()) values[category] = obsrValue
        }
        return weatherFromKmaValues(values, location, baseDateTime, source)
    }

    /**
     * Maps observation categories to a snapshot: T1H is temperature (15 when absent), REH
     * humidity, WSD wind, RN1 the rain amount and PTY the precipitation code. Feels-like is the
     * same rounded temperature. Example: T1H "12.6", REH "64", PTY "0" and RN1 "0" give 13°C, 64%,
     * "Observed" and 0% rain.
     */
    private fun weatherFromKmaValues(values: Map<String, String>, location: WeatherLocation, baseDateTime: KmaBaseTime, source: String): WeatherContext {
        val temp = values["T1H"]?.toNumericDouble() ?: 15.0
        val humidity = (values["REH"]?.toNumericDouble() ?: 0.0).roundToInt()
        val wind = values["WSD"]?.toNumericDouble() ?: 0.0
        val rainLastHour = values["RN1"]?.toNumericDouble() ?: 0.0
        val pty = values["PTY"]?.toNumericInt() ?: 0
        val condition = conditionFromKmaPty(pty, rainLastHour, isNight = isNightNow())
        val updatedText = formatKmaUpdatedTime(baseDateTime)
        return WeatherContext(
            locationName = location.label,
            condition = condition.label,
            icon = condition.icon,
            iconColor = condition.iconColor,
            temperatureC = temp.roundToInt(),
            feelsLikeC = temp.roundToInt(),
            humidityPercent = humidity,
            windMetersPerSecond = wind,
            // RN1 is a rain amount, not a probability; visible precipitation stands in as a simple proxy.
            rainProbabilityPercent = if (rainLastHour > 0.0 || pty > 0) 60 else 0,
            sourceLabel = if (!location.isFallback) source else "$source Seoul",
            updatedAtText = updatedText,
        )
    }

    /**
     * Later duplicates overwrite earlier ones and blank categories are skipped. A missing
     * obsrValue parses to null later, so weatherFromKmaValues falls back to its default for that
     * field.
     */
    private fun kmaItemsToMap(items: JSONArray): Map<String, String> {
        val values = mutableMapOf<String, String>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val category = item.optString("category")
            val value = item.optString("obsrValue")
            if (category.isNotBlank()) values[category] = value
        }
        return values
    }

    /**
     * The key is read from a string resource and trimmed. Any lookup failure yields a blank key,
     * which callers treat as not configured.
     */
    private fun kmaServiceKey(context: Context): String = try {
        context.getString(R.string.kma_service_key).trim()
    } catch (_: Exception) {
        ""
    }

    /**
     * Same lookup and failure handling as kmaServiceKey, for the API Hub key resource.
     */
    private fun kmaApiHubAuthKey(context: Context): String = try {
        context.getString(R.string.kma_api_hub_auth_key).trim()
    } catch (_: Exception) {
        ""
    }

    /**
     * Example: "a+b/c=" is encoded to "a%2Bb%2Fc%3D", while "a%2Bb" is returned unchanged, trimmed
     * only.
     */
    private fun normalizeServiceKey(rawKey: String): String {
        return if (rawKey.contains("%")) rawKey.trim() else URLEncoder.encode(rawKey.trim(), "UTF-8")
    }

    /**
     * Writes the whole snapshot and a fresh wall-clock timestamp through one editor and a single
     * apply(). Only the first three cards are stored. Slots without a card are removed, so a
     * shorter list leaves no stale cards behind.
     */
    private fun save(context: Context, weather: WeatherContext) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LOCATION, weather.locationName)
            .putString(KEY_CONDITION, weather.condition)
            .putString(KEY_ICON, weather.icon)
            .putString(KEY_ICON_COLOR, weather.iconColor)
            .putInt(KEY_TEMP, weather.temperatureC)
            .putInt(KEY_FEELS, weather.feelsLikeC)
            .putInt(KEY_HUMIDITY, weather.humidityPercent)
            .putLong(KEY_WIND, java.lang.Double.doubleToLongBits(weather.windMetersPerSecond))
            .putInt(KEY_RAIN, weather.rainProbabilityPercent)
            .putString(KEY_SOURCE, weather.sourceLabel)
            .putString(KEY_UPDATED, weather.updatedAtText)
            .putLong(KEY_UPDATED_MILLIS, System.currentTimeMillis())
        val forecasts = weather.dailyForecasts.take(3)
        editor.putInt(KEY_DAILY_FORECAST_COUNT, forecasts.size)
        for (index in 0 until 3) {
            val forecast = forecasts.getOrNull(index)
            if (forecast != null) {
                editor.putString("$KEY_DAILY_FORECAST_DAY_PREFIX$index", forecast.dayLabel)
                editor.putString("$KEY_DAILY_FORECAST_ICON_PREFIX$index", forecast.icon)
                editor.putString("$KEY_DAILY_FORECAST_ICON_COLOR_PREFIX$index", forecast.iconColor)
                editor.putString("$KEY_DAILY_FORECAST_TEMP_PREFIX$index", forecast.temperatureText)
            } else {
                editor.remove("$KEY_DAILY_FORECAST_DAY_PREFIX$index")
                editor.remove("$KEY_DAILY_FORECAST_ICON_PREFIX$index")
                editor.remove("$KEY_DAILY_FORECAST_ICON_COLOR_PREFIX$index")
                editor.remove("$KEY_DAILY_FORECAST_TEMP_PREFIX$index")
            }
        }
        Log.i(TAG, "KMA_DAILY_SAVE count=${weather.dailyForecasts.take(3).size} ${weather.dailyForecasts.take(3).joinToString(prefix = "[", postfix = "]") { "${it.dayLabel}:${it.icon}:${it.temperatureText}" }}")
        editor.apply()
    }

    /**
     * Reads up to three cards, with the stored count clamped to 0..3. Any slot missing its day,
     * icon or temperature is skipped. A blank colour becomes the daytime colour used elsewhere in
     * this object.
     */
    private fun loadDailyForecasts(prefs: SharedPreferences): List<DailyForecast> {
        val count = prefs.getInt(KEY_DAILY_FORECAST_COUNT, 0).coerceIn(0, 3)
        return (0 until count).mapNotNull { index ->
            val day = prefs.getString("$KEY_DAILY_FORECAST_DAY_PREFIX$index", null).orEmpty()
            val icon = prefs.getString("$KEY_DAILY_FORECAST_ICON_PREFIX$index", null).orEmpty()
            val iconColor = prefs.getString("$KEY_DAILY_FORECAST_ICON_COLOR_PREFIX$index", null).orEmpty()
            val temp = prefs.getString("$KEY_DAILY_FORECAST_TEMP_PREFIX$index", null).orEmpty()
            if (day.isBlank() || icon.isBlank() || temp.isBlank()) null else DailyForecast(day, icon, iconColor.ifBlank { "#F59E0B" }, temp)
        }.also { forecasts ->
            Log.d(TAG, "KMA_DAILY_LOAD count=${forecasts.size} ${forecasts.joinToString(prefix = "[", postfix = "]") { "${it.dayLabel}:${it.icon}:${it.temperatureText}" }}")
        }
    }

    /**
     * Makes one card for each of the first three distinct yyyyMMdd dates in the items, in
     * ascending order; the fixed-width format sorts as dates. Each card shows the morning and
     * afternoon conditions, takes its colour from the afternoon one, and carries the max/min text.
     * Only a card whose date is today in Seoul may fall back to the observation.
     */
    private fun buildDailyForecasts(items: List<KmaForecastItem>, observed: WeatherContext): List<DailyForecast> {
        val dateFormatter = SimpleDateFormat("yyyyMMdd", Locale.KOREA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }
        // Day names use the device locale. Dates are parsed and named in Seoul time.
        val dayFormatter = SimpleDateFormat("EEE", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }
        val todayKey = SimpleDateFormat("yyyyMMdd", Locale.KOREA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }.format(Date())
        val dateKeys = items
            .map { it.fcstDate }
            .filter { it.length == 8 }
            .distinct()
            .sorted()
            .take(3)
        if (dateKeys.isEmpty()) {
            Log.w(TAG, "KMA_DAILY_BUILD no forecast date keys; itemCount=${items.size}")
            return emptyList()
        }

        Log.i(TAG, "KMA_DAILY_BUILD dateKeys=$dateKeys itemCount=${items.size}")
        return dateKeys.mapIndexed { index, dateKey ->
            val dayItems = items.filter { it.fcstDate == dateKey }
            val label = if (index == 0) {
                // The first card always reads "Today".
                "Today"
            } else {
                // Other cards are named by weekday in the device locale. If the date cannot be
                // parsed, the label becomes the index form, e.g. "+1D" for the second card.
                runCatching { dayFormatter.format(dateFormatter.parse(dateKey) ?: Date()) }
                    .getOrElse { "+${index}D" }
            }
            val representativeAm = representativeForecastValuesForPeriod(dayItems, ForecastPeriod.AM)
            val representativePm = representativeForecastValuesForPeriod(dayItems, ForecastPeriod.PM)
            // The first card is labelled "Today" by position, but observation fallbacks apply only
            // when its date really equals today's Seoul date.
            val isTodayCard = dateKey == todayKey
            val representativeForSummary = representativeForecastValues(dayItems, isToday = isTodayCard)
            val amCondition = forecastConditionForPeriod(representativeAm, dateKey, observed, isTodayCard)
            val pmCondition = forecastConditionForPeriod(representativePm, dateKey, observed, isTodayCard)
            // Morning and afternoon icons are shown side by side.
            val icon = buildDualForecastIconText(amCondition.icon, pmCondition.icon)
            val temp = forecastTemperatureText(dayItems, observed, isTodayMatch = isTodayCard)
            Log.i(
                TAG,
                "KMA_DAILY_ROW index=$index date=$dateKey label=$label amTime=${representativeAm["TIME"]} pmTime=${representativePm["TIME"]} amIcon=${amCondition.icon} pmIcon=${pmCondition.icon} summaryTime=${representativeForSummary["TIME"]} temp=$temp dayItemCount=${dayItems.size}",
            )
            // The card colour follows the afternoon condition, even when the morning icon differs.
            DailyForecast(label, icon, pmCondition.iconColor, temp)
        }
    }

    /**
     * Picks one forecast hour of a day and returns all its categories, plus that hour under
     * "TIME". For today, it tries hours at or after now in ascending order, then a fixed list.
     * Other days try 1200, 1500, 0900, then 1800. The first candidate with a sky or rain category
     * wins; failing that, the earliest hour of the day is used. HHmm strings compare correctly as
     * text because they are fixed width.
     */
    private fun representativeForecastValues(dayItems: List<KmaForecastItem>, isToday: Boolean): Map<String, String> {
        if (dayItems.isEmpty()) return emptyMap()
        val currentHourKey = if (isToday) {
            SimpleDateFormat("HHmm", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }.format(Date())
        } else null
        val candidateTimes = if (isToday) {
            // Today follows the next forecast bucket from now, not the daily mid-day bucket.
            val futureTimes = dayItems.map { it.fcstTime }.filter { time -> currentHourKey != null && time >= currentHourKey }.distinct().sorted()
            futureTimes.ifEmpty { listOf("1200", "1500", "1800", "0900") }
        } else listOf("1200", "1500", "0900", "1800")
        val chosenTime = candidateTimes.firstOrNull { time ->
            dayItems.any { it.fcstTime == time && it.category in setOf("SKY", "PTY", "PCP", "RN1", "LGT") }
        } ?: dayItems.map { it.fcstTime }.distinct().sorted().firstOrNull() ?: return emptyMap()
        return linkedMapOf<String, String>().apply {
            dayItems.filter { it.fcstTime == chosenTime }.forEach { put(it.category, it.value) }
            put("TIME", chosenTime)
        }
    }
    private enum class ForecastPeriod { AM, PM }

    /**
     * Chooses one hour for the morning or afternoon half of a day: first the preferred hours, then
     * the earliest hour inside the period, and finally the whole-day pick. Example: a day whose
     * items start at 1500 has no morning hour, so its AM value falls back to the whole-day choice,
     * 1500.
     */
    private fun representativeForecastValuesForPeriod(dayItems: List<KmaForecastItem>, period: ForecastPeriod): Map<String, String> {
        if (dayItems.isEmpty()) return emptyMap()
        val preferredTimes = when (period) {
            ForecastPeriod.AM -> listOf("0900", "0600", "1200")
            ForecastPeriod.PM -> listOf("1500", "1800", "1200")
        }
        // Hours 6 to 12 count as morning and 13 to 18 as afternoon; other hours, e.g. "2100",
        // belong to neither.
        fun hourInPeriod(time: String): Boolean {
            val hour = time.take(2).toIntOrNull() ?: return false
            return when (period) {
                ForecastPeriod.AM -> hour in 6..12
                ForecastPeriod.PM -> hour in 13..18
            }
        }
        val chosenTime = preferredTimes.firstOrNull { preferred ->
            dayItems.any { it.fcstTime == preferred && it.category in setOf("SKY", "PTY", "PCP", "RN1", "LGT") }
        } ?: dayItems.map { it.fcstTime }.filter { hourInPeriod(it) }.distinct().sorted().firstOrNull()
            ?: return representativeForecastValues(dayItems, isToday = false)
        return linkedMapOf<String, String>().apply {
            dayItems.filter { it.fcstTime == chosenTime }.forEach { put(it.category, it.value) }
            put("TIME", chosenTime)
        }
    }

    /**
     * With no values, today's card reuses the observed condition. Other days get the generic
     * daytime "Observed", because a missing TIME counts as hour 12. Otherwise the condition comes
     * from the chosen hour, with night judged by that hour.
     */
    private fun forecastConditionForPeriod(values: Map<String, String>, dateKey: String, observed: WeatherContext, useObservedFallback: Boolean): WeatherCondition {
        if (values.isEmpty() && useObservedFallback) {
            return WeatherCondition(observed.condition, observed.icon, observed.iconColor)
        }
        val sky = values["SKY"]?.toNumericInt()
        val pty = values["PTY"]?.toNumericInt() ?: 0
        val rn1 = values["RN1"]?.toNumericDouble() ?: 0.0
        val pcp = values["PCP"]?.toNumericDouble() ?: 0.0
        val lgt = values["LGT"]?.toNumericDouble() ?: 0.0
        return conditionFromKmaSkyPty(sky, pty, maxOf(rn1, pcp), lgt, isNight = isNightForForecast(dateKey, values["TIME"]))
    }

    /**
     * Example: "☀" and "🌧" give "☀ 🌧". A blank afternoon icon repeats the morning one, and a blank
     * morning icon shows "--".
     */
    private fun buildDualForecastIconText(amIcon: String, pmIcon: String): String {
        val am = amIcon.ifBlank { "--" }
        val pm = pmIcon.ifBlank { am }
        // Morning and afternoon icons separated by a space.
        return "$am $pm"
    }
    /**
     * Each bound falls back on its own: TMN or TMX first, then the lowest or highest TMP/T1H value
     * of the day, then, for today only, the observed temperature. If either bound is still
     * missing, the text is "--° --°". Example: TMX "27.0" and TMN "18.0" give "27° 18°"; with only
     * TMP values 14, 19 and 22, the text is "22° 14°".
     */
    private fun forecastTemperatureText(dayItems: List<KmaForecastItem>, observed: WeatherContext, isTodayMatch: Boolean): String {
        val min = dayItems.firstOrNull { it.category == "TMN" }?.value?.toNumericInt()
        val max = dayItems.firstOrNull { it.category == "TMX" }?.value?.toNumericInt()
        val temperatureHints = dayItems.filter { it.category == "TMP" || it.category == "T1H" }.mapNotNull { it.value.toNumericInt() }
        val fallbackMin = if (min != null) min else temperatureHints.minOrNull() ?: if (isTodayMatch) minOf(observed.temperatureC, observed.feelsLikeC) else null
        val fallbackMax = if (max != null) max else temperatureHints.maxOrNull() ?: if (isTodayMatch) maxOf(observed.temperatureC, observed.feelsLikeC) else null
        return if (fallbackMax != null && fallbackMin != null) "${fallbackMax}° ${fallbackMin}°" else "--° --°"
    }

    /**
     * Night is before 06 or from 18 of the forecast hour. A missing or non-numeric time counts as
     * hour 12, which is day.
     */
    private fun isNightForForecast(dateKey: String, time: String?): Boolean {
        val hour = time?.take(2)?.toIntOrNull() ?: 12
        return hour < 6 || hour >= 18
    }

    /**
     * Placeholder used before any successful fetch: a fixed 15°C, zero humidity, wind and rain, a
     * sun or moon by the Seoul hour, and source "Fetching". The time text uses the device's
     * default time zone. Calling it may write fresh coordinates to prefs through
     * currentWeatherLocation.
     */
    private fun fallbackContext(context: Context): WeatherContext {
        val location = currentWeatherLocation(context)
        val updated = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        return WeatherContext(
            locationName = location.label,
            condition = "Weather Ready",
            icon = if (isNightNow()) "🌙" else "☀",
            iconColor = if (isNightNow()) "#94A3B8" else "#F59E0B",
            temperatureC = 15,
            feelsLikeC = 15,
            humidityPercent = 0,
            windMetersPerSecond = 0.0,
            rainProbabilityPercent = 0,
            sourceLabel = "Fetching",
            updatedAtText = updated,
        )
    }

    /**
     * Request base as sent in the query: baseDate as yyyyMMdd and baseTime as HHmm, both in Seoul
     * time.
     */
    private data class KmaBaseTime(val baseDate: String, val baseTime: String)
    /**
     * One raw forecast row. value is the fcstValue text, turned into numbers later by
     * toNumericDouble or toNumericInt.
     */
    private data class KmaForecastItem(val category: String, val value: String, val fcstDate: String, val fcstTime: String)
    private data class KmaGrid(val nx: Int, val ny: Int)
    /**
     * Display triple produced by the condition mappers and copied into WeatherContext or
     * DailyForecast.
     */
    private data class WeatherCondition(val label: String, val icon: String, val iconColor: String)

    /**
     * Examples: at 14:30 Seoul time the base is 1300 that day, and at 14:50 it is 1400. At 00:20
     * the Calendar arithmetic moves back to 23 on the previous date.
     */
    private fun kmaBaseDateTime(): KmaBaseTime {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA).apply {
            // Until 45 minutes past the hour the previous hour's base time is used.
            if (get(Calendar.MINUTE) < 45) add(Calendar.HOUR_OF_DAY, -1)
        }
        val baseDate = SimpleDateFormat("yyyyMMdd", Locale.KOREA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }.format(calendar.time)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        return KmaBaseTime(baseDate, String.format(Locale.KOREA, "%02d00", hour))
    }

    private fun kmaUltraSrtFcstBaseDateTime(): KmaBaseTime {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA).apply {
            if (get(Calendar.MINUTE) < 45) add(Calendar.HOUR_OF_DAY, -1)
        }
        val baseDate = SimpleDateFormat("yyyyMMdd", Locale.KOREA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }.format(calendar.time)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        return KmaBaseTime(baseDate, String.format(Locale.KOREA, "%02d30", hour))
    }

    /**
     * Works on the Seoul clock and returns the latest getVilageFcst issue considered ready, moving
     * to the previous day when no issue of today qualifies.
     */
    private fun kmaVilageFcstBaseDateTime(): KmaBaseTime {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA)
        val minutes = calendar.get(Calendar.MINUTE)
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        // The day's own 2300 issue starts with the next day, so until midnight the 2000 issue is used.
        val publishHours = listOf(2, 5, 8, 11, 14, 17, 20)
        // An issue hour counts once it has passed or, within its own hour, from 10 minutes past.
        // Example: 14:05 picks 11, 14:10 picks 14, 23:30 picks 20, and 01:30 finds none and uses
        // 23 of the previous day.
        val usableHour = publishHours.lastOrNull { hour -> hour < currentHour || (hour == currentHour && minutes >= 10) }
        if (usableHour == null) {
            calendar.add(Calendar.DAY_OF_MONTH, -1)
            calendar.set(Calendar.HOUR_OF_DAY, 23)
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, usableHour)
        }
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val date = SimpleDateFormat("yyyyMMdd", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }.format(calendar.time)
        val time = String.format(Locale.KOREA, "%02d00", calendar.get(Calendar.HOUR_OF_DAY))
        Log.i(TAG, "KMA_DAILY_BASE api=getVilageFcst base=$date $time rule=02/05/08/11/14/17/20/23 after+10min")
        return KmaBaseTime(date, time)
    }

    /**
     * Parses the base in Seoul time and prints HH:mm in the device's default time zone, so a
     * device set to another zone shows the shifted time. If parsing fails, the first two base
     * digits plus ":00" are used, e.g. "1300" gives "13:00".
     */
    private fun formatKmaUpdatedTime(baseDateTime: KmaBaseTime): String {
        return try {
            val parsed = SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA).apply {
                timeZone = TimeZone.getTimeZone("Asia/Seoul")
            }.parse(baseDateTime.baseDate + baseDateTime.baseTime)
            if (parsed != null) SimpleDateFormat("HH:mm", Locale.getDefault()).format(parsed) else baseDateTime.baseTime.substring(0, 2) + ":00"
        } catch (_: Exception) {
            baseDateTime.baseTime.substring(0, 2) + ":00"
        }
    }

    /**
     * Conformal conic projection of latitude and longitude onto the integer nx/ny grid sent in
     * every request, using the constants below; adding 0.5 before toInt rounds positive values to
     * the nearest cell. Example: the Seoul defaults 37.5665 and 126.9780 come out as nx 60 and ny
     * 127.
     */
    private fun dfsGrid(latitude: Double, longitude: Double): KmaGrid {
        val re = 6371.00877
        val grid = 5.0
        val slat1 = 30.0
        val slat2 = 60.0
        val olon = 126.0
        val olat = 38.0
        val xo = 43.0
        val yo = 136.0
        val degrad = Math.PI / 180.0
        val re2 = re / grid
        val slat1Rad = slat1 * degrad
        val slat2Rad = slat2 * degrad
        val olonRad = olon * degrad
        val olatRad = olat * degrad
        // sn, sf and ro depend only on the constants, yet they are recomputed on every call.
        var sn = tan(Math.PI * 0.25 + slat2Rad * 0.5) / tan(Math.PI * 0.25 + slat1Rad * 0.5)
        sn = ln(cos(slat1Rad) / cos(slat2Rad)) / ln(sn)
        var sf = tan(Math.PI * 0.25 + slat1Rad * 0.5)
        sf = Math.pow(sf, sn) * cos(slat1Rad) / sn
        var ro = tan(Math.PI * 0.25 + olatRad * 0.5)
        ro = re2 * sf / Math.pow(ro, sn)
        var ra = tan(Math.PI * 0.25 + latitude * degrad * 0.5)
        ra = re2 * sf / Math.pow(ra, sn)
        var theta = longitude * degrad - olonRad
        // The longitude difference is wrapped into −π..π before it is scaled by sn.
        if (theta > Math.PI) theta -= 2.0 * Math.PI
        if (theta < -Math.PI) theta += 2.0 * Math.PI
        theta *= sn
        return KmaGrid(
            nx = (ra * sin(theta) + xo + 0.5).toInt(),
            ny = (ro - ra * cos(theta) + yo + 0.5).toInt(),
        )
    }

    /**
     * Observation form, with no SKY and no lightning. The result is therefore a precipitation
     * condition, "Rain" for a positive amount, or the generic "Observed" sun or moon.
     */
    private fun conditionFromKmaPty(pty: Int, rn1: Double, isNight: Boolean): WeatherCondition {
        return conditionFromKmaSkyPty(sky = null, pty = pty, rn1 = rn1, lgt = 0.0, isNight = isNight)
    }

    /**
     * Priority order: any positive LGT gives thunder; then PTY codes 1, 2, 3, 5, 6 and 7; then a
     * positive rain amount gives rain; then SKY 1, 3 and 4. Anything else, including other PTY
     * codes and a null or other SKY, gives the generic "Observed". Example: SKY 3 at night with
     * PTY 0 and no rain gives "Partly Cloudy" with ☁.
     */
    private fun conditionFromKmaSkyPty(sky: Int?, pty: Int, rn1: Double, lgt: Double, isNight: Boolean): WeatherCondition {
        val thunderLikely = lgt > 0.0
        if (thunderLikely) return WeatherCondition("Thunder", "⛈", "#7C3AED")
        return when (pty) {
            1 -> WeatherCondition("Rain", "🌧", "#2563EB")
            2 -> WeatherCondition("Rain/Snow", "🌨", "#38BDF8")
            3 -> WeatherCondition("Snow", "❄", "#38BDF8")
            5 -> WeatherCondition("Drizzle", "🌦", "#2563EB")
            6 -> WeatherCondition("Drizzle/Snow", "🌨", "#38BDF8")
            7 -> WeatherCondition("Snow Flurry", "🌨", "#38BDF8")
            else -> when {
                rn1 > 0.0 -> WeatherCondition("Rain", "🌧", "#2563EB")
                sky == 1 -> clearCondition(isNight)
                sky == 3 -> partlyCloudyCondition(isNight)
                sky == 4 -> WeatherCondition("Cloudy", "☁", "#64748B")
                else -> WeatherCondition("Observed", if (isNight) "🌙" else "☀", if (isNight) "#94A3B8" else "#F59E0B")
            }
        }
    }

    private fun clearCondition(isNight: Boolean): WeatherCondition {
        return if (isNight) WeatherCondition("Clear", "🌙", "#94A3B8") else WeatherCondition("Clear", "☀", "#F59E0B")
    }

    private fun partlyCloudyCondition(isNight: Boolean): WeatherCondition {
        // At night, partly cloudy uses the same icon and colour as "Cloudy" and keeps only its own
        // label.
        return if (isNight) WeatherCondition("Partly Cloudy", "☁", "#64748B") else WeatherCondition("Partly Cloudy", "🌤", "#F59E0B")
    }

    /**
     * Uses the Seoul clock whatever the device zone: before 06:00 or from 18:00 counts as night.
     */
    private fun isNightNow(): Boolean {
        val hour = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA).get(Calendar.HOUR_OF_DAY)
        return hour < 6 || hour >= 18
    }

    /**
     * "Observed" and "Weather Ready" are the generic labels that carry a plain sun or moon, so
     * they count like "Clear" when a cached sun is swapped for a moon.
     */
    private fun isClearLikeCondition(condition: String): Boolean {
        return condition.contains("Clear", ignoreCase = true) ||
            condition.contains("Observed", ignoreCase = true) ||
            condition.contains("Weather Ready", ignoreCase = true)
    }

    /**
     * At night, a cached sun becomes a moon for clear-like labels, and a null or blank icon is
     * filled in by the current hour. Any other cached icon is returned unchanged, including a moon
     * during the day.
     */
    private fun normalizeCachedWeatherIcon(condition: String, cachedIcon: String?): String {
        val nightNow = isNightNow()
        if (cachedIcon == "☀" && nightNow && isClearLikeCondition(condition)) return "🌙"
        return cachedIcon?.ifBlank { if (nightNow) "🌙" else "☀" } ?: if (nightNow) "🌙" else "☀"
    }

    /**
     * Colour counterpart of normalizeCachedWeatherIcon, using the same test so the icon and colour
     * stay paired.
     */
    private fun normalizeCachedWeatherIconColor(condition: String, cachedIcon: String?, cachedColor: String?): String {
        val nightNow = isNightNow()
        if (cachedIcon == "☀" && nightNow && isClearLikeCondition(condition)) return "#94A3B8"
        return cachedColor?.ifBlank { if (nightNow) "#94A3B8" else "#F59E0B" } ?: if (nightNow) "#94A3B8" else "#F59E0B"
    }

    /**
     * Takes the first signed decimal number anywhere in the text, so units and words around it are
     * ignored. Examples: "1.5mm" gives 1.5, "-3" gives -3.0, and text without digits gives null,
     * which callers replace with their defaults.
     */
    private fun String.toNumericDouble(): Double? {
        val regex = Regex("""-?\d+(\.\d+)?""")
        return regex.find(this)?.value?.toDoubleOrNull()
    }

    /**
     * Math.round semantics: "2.5" rounds to 3 and "-2.5" to -2.
     */
    private fun String.toNumericInt(): Int? = toNumericDouble()?.roundToInt()

    /**
     * The checks run in this order, so "KMA Hub Seoul" becomes "KMA". An unmatched label such as
     * "Fetching" is cut to at most 8 characters, which leaves "Fetching" whole.
     */
    private fun compactSourceLabel(source: String): String {
        return when {
            source.contains("KMA", ignoreCase = true) -> "KMA"
            source.contains("Open", ignoreCase = true) -> "Open"
            source.contains("Fallback", ignoreCase = true) -> "Fallback"
            else -> source.take(8)
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. 2.04 becomes
     * "2.0".
     */
    private fun formatWind(value: Double): String = String.format(Locale.US, "%.1f", value)
}
