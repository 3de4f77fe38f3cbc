/*
 * Turns the KMA weather snapshot into display values: current() reads the latest data from
 * MarketplaceKmaSource, translates labels through MarketplaceI18n and marks data older than an
 * hour as cached. fetchLatestAsync asks the source to refresh and reports success through a
 * callback. When the source label does not start with "KMA", current() returns a placeholder
 * instead.
 */
package me.quameren.shotiq.hub

import android.content.Context
import java.util.function.Consumer

object MarketplaceWeatherContextProvider {
    data class DailyForecast(
        val dayLabel: String,
        val icon: String,
        val iconColor: String,
        val temperatureText: String
    )

    data class WeatherContext(
        val summaryText: String,
        val updatedText: String,
        val icon: String = "☁",
        val iconColor: String = "#FFF3B0",
        val locationName: String = "--",
        val metaText: String = "",
        val temperatureText: String = "--°C",
        val rainText: String = "",
        val dailyForecasts: List<DailyForecast> = emptyList()
    )

    @JvmStatic
    fun current(context: Context): WeatherContext {
        val kma = MarketplaceKmaSource.current(context)
        /**
         * Without the KMA prefix, only the summary and updated lines are set, and every other
         * field keeps its default.
         */
        if (!kma.sourceLabel.startsWith("KMA")) {
            return WeatherContext(
                MarketplaceI18n.t(context, "Weather unavailable"),
                "KMA · " + MarketplaceI18n.t(context, "Tap to refresh weather")
            )
        }
        val prefs = context.getSharedPreferences("marketplace_kma_weather_r026", Context.MODE_PRIVATE)
        val updatedAt = prefs.getLong("updated_millis", 0L)
        /**
         * Stale after more than 3,600,000 ms since the stored update time; a missing key reads as
         * 0, so it counts as stale.
         */
        val staleCached = System.currentTimeMillis() - updatedAt > 60L * 60 * 1000
        val dailyForecasts = ArrayList<DailyForecast>()
        repeat(kma.dailyForecasts.size) { index ->
            val forecast = kma.dailyForecasts[index]
            // Indexes 0 and 1 get their own labels; every later index, even a fourth forecast, is
            // labelled as the day after tomorrow.
            val labelKey = when (index) {
                0 -> "Today"
                1 -> "Tomorrow"
                else -> "Day after tomorrow"
            }
            dailyForecasts.add(
                DailyForecast(
                    MarketplaceI18n.t(context, labelKey),
                    forecast.icon,
                    forecast.iconColor,
                    forecast.temperatureText
                )
            )
        }

        return WeatherContext(
            MarketplaceI18n.t(context, kma.summaryText),
            (if (staleCached) MarketplaceI18n.t(context, "Cached weather") + " · " else "") + kma.updatedText,
            kma.icon,
            kma.iconColor,
            MarketplaceI18n.t(context, kma.locationName),
            kma.metaText,
            kma.temperatureText,
            MarketplaceI18n.t(context, "Rain") + ": " + kma.rainProbabilityPercent + "%\n" +
                MarketplaceI18n.t(context, "Feels like") + ": " + kma.feelsLikeC + "°",
            dailyForecasts
        )
    }

    @JvmStatic
    fun fetchLatestAsync(context: Context, force: Boolean, onComplete: Consumer<Boolean>) {
        // Without force the source decides; when no refresh is due, the callback gets true at once
        // on the caller's thread.
        if (!force && !MarketplaceKmaSource.shouldRefresh(context)) {
            onComplete.accept(true)
            return
        }
        MarketplaceKmaSource.fetchLatestAsync(context) { ok ->
            onComplete.accept(ok)
        }
    }
}
