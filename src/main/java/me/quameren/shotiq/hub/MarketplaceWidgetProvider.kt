/*
 * Builds and refreshes a home-screen widget that combines an analog and digital clock, a month
 * calendar, a weather panel with a three-day forecast, notice bells and shortcut buttons in one
 * RemoteViews tree. createViews assembles every section from helper objects each time it is
 * called, and updateAll pushes a fresh tree to every placed instance of this provider. A one-shot
 * alarm fires CLOCK_ACTION about a minute later, and onReceive handles it by redrawing and arming
 * the next alarm, so the clock keeps ticking while any instance exists. Background syncs of
 * trusted time and weather call updateAll again when they finish, and system date, time, zone and
 * locale broadcasts also trigger a redraw.
 */
package me.quameren.shotiq.hub

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale

class MarketplaceWidgetProvider : AppWidgetProvider() {

    /**
     * side is the key passed to MarketplaceMissionNotices. view is the bell, count is its
     * number text, and code is its PendingIntent request code.
     */
    private data class Bell(val side: String, val view: Int, val count: Int, val code: Int)

    companion object {
        private const val TAG = "MARKETPLACE_WIDGET"
        private const val CLOCK_ACTION = "me.quameren.shotiq.marketplace.vaultcam.WIDGET_CLOCK"
        private const val CLOCK_UPDATE_GUARD_MS = 0L

        /**
         * Builds the broadcast that the clock alarm delivers back to this provider. The request
         * code and intent are the same on every call, so each call yields a PendingIntent equal to
         * the earlier ones. That lets scheduleClock replace the pending alarm instead of adding
         * another, and it lets onDisabled cancel it.
         */
        private fun clockIntent(c: Context): PendingIntent =
            PendingIntent.getBroadcast(
                c,
                7901,
                Intent(c, MarketplaceWidgetProvider::class.java).setAction(CLOCK_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        /**
         * Arms a single alarm one minute ahead on the elapsed-realtime clock. It does not repeat,
         * so onReceive must call this again after each tick. It returns without arming when no
         * instance is placed, which ends the chain once the last widget is removed.
         * ELAPSED_REALTIME does not wake the device, so a tick that falls due during sleep is
         * delivered on wake-up.
         */
        private fun scheduleClock(c: Context) {
            val m = AppWidgetManager.getInstance(c)
            val ids = m.getAppWidgetIds(ComponentName(c, MarketplaceWidgetProvider::class.java))
            if (ids.isEmpty()) return
            val a = c.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            val next = SystemClock.elapsedRealtime() + 60_000L
            a.setAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME, next, clockIntent(c))
        }

        @JvmStatic
        fun updateAll(c: Context) {
            val m = AppWidgetManager.getInstance(c)
            val ids = m.getAppWidgetIds(ComponentName(c, MarketplaceWidgetProvider::class.java))
            for (id in ids) {
                m.updateAppWidget(id, createViews(c))
            }
        }

        @JvmStatic
        fun createViews(c: Context): RemoteViews = createViews(c, true)

        @JvmStatic
        fun createViews(c: Context, liveClock: Boolean): RemoteViews {
            val v = RemoteViews(c.packageName, R.layout.mpw_widget_shotiq_hub)
            bindClock(v, c, liveClock)
            bindCalendar(v, c)
            bindWeather(v, MarketplaceWeatherContextProvider.current(c), c)
            // This runs after bindWeather, so the first forecast row always ends up showing the
            // translated "Today" in place of any day label from the forecast data.
            v.setTextViewText(R.id.mpw_widgetWeatherForecastDay0Text, MarketplaceI18n.t(c, "Today"))
            v.setTextViewText(
                R.id.mpw_widgetClockTrustText,
                if (liveClock) "${MarketplaceI18n.t(c, "Device time")}\n${MarketplaceTrustedTime.status(c)}"
                else MarketplaceTrustedTime.status(c),
            )
            v.setTextViewText(R.id.mpw_widgetCalendarLifeHistoryText, "My Schedule")

            // Each bell is visible only when its count is above zero. Counts over 99 display as
            // "99+" (150 → "99+", 7 → "7"), while the content description keeps the exact count.
            // Both bells open the hub with the "notice" target, using their own request codes.
            listOf(
                Bell("order", R.id.mpw_order_bell, R.id.mpw_order_bell_count, 193),
                Bell("trustee", R.id.mpw_trustee_bell, R.id.mpw_trustee_bell_count, 194),
            ).forEach { b ->
                val count = MarketplaceMissionNotices.count(c, b.side)
                v.setViewVisibility(b.view, if (count > 0) View.VISIBLE else View.GONE)
                v.setTextViewText(b.count, if (count > 99) "99+" else count.toString())
                v.setContentDescription(b.view, "${MarketplaceMissionNotices.title(c, b.side)}: $count")
                v.setOnClickPendingIntent(b.view, target(c, b.code, "notice"))
            }
            MarketplaceNotices.unread(c)
            v.setViewVisibility(R.id.mpw_notice_badge, View.GONE)

            // Shortcut request codes come from list position, from 100 for the camera to 107 for
            // the marketplace. They stay apart from the area codes 90–94 and the bell codes
            // 193–194 so that every PendingIntent is distinct.
            listOf(
                R.id.mpw_widgetCameraButton to ("camera" to "Camera"),
                R.id.mpw_widgetRecorderButton to ("recorder" to "Recorder"),
                R.id.mpw_widgetScannerButton to ("scanner" to "QR scanner"),
                R.id.mpw_widgetGalleryButton to ("gallery" to "My Gallery"),
                R.id.mpw_widgetNoticeButton to ("notice" to "Notifications"),
                R.id.mpw_widgetMapButton to ("map" to "Map"),
                R.id.mpw_widgetOrderButton to ("order" to "Create Mission"),
                R.id.mpw_widgetMarketButton to ("market" to "Marketplace"),
            ).forEachIndexed { i, (id, data) ->
                v.setContentDescription(id, MarketplaceI18n.t(c, data.second))
                v.setOnClickPendingIntent(id, target(c, i + 100, data.first))
            }
            v.setOnClickPendingIntent(R.id.mpw_widgetLogoImage, target(c, 90, "account"))
            v.setOnClickPendingIntent(R.id.mpw_widgetClockArea, target(c, 91, "clock"))
            v.setOnClickPendingIntent(R.id.mpw_widgetCalendarArea, target(c, 92, "calendar"))
            v.setOnClickPendingIntent(R.id.mpw_widgetWeatherArea, target(c, 94, "weather"))
            v.setOnClickPendingIntent(R.id.mpw_notice_badge, target(c, 93, "notice"))
            return v
        }

        /**
         * Every shortcut opens MarketplaceHubActivity with a "target" extra that names the
         * section. PendingIntent equality ignores extras, so two calls with the same request code
         * would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the earlier
         * extra. The distinct codes passed by callers keep each target separate.
         */
        private fun target(c: Context, code: Int, name: String): PendingIntent {
            val i = Intent(c, MarketplaceHubActivity::class.java).putExtra("target", name)
            return PendingIntent.getActivity(c, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Only one of the two time views is shown: the live view when liveClock is true, the
         * static text otherwise. The static text and the face bitmap are both drawn from the
         * chosen instant, read in the default time zone.
         */
        private fun bindClock(v: RemoteViews, c: Context, liveClock: Boolean) {
            v.setViewVisibility(R.id.mpw_widgetLiveTimeText, if (liveClock) View.VISIBLE else View.GONE)
            v.setViewVisibility(R.id.mpw_widgetTimeText, if (liveClock) View.GONE else View.VISIBLE)
            val n = java.util.Calendar.getInstance().apply {
                timeInMillis = if (liveClock) System.currentTimeMillis() else MarketplaceTrustedTime.now(c)
            }
            v.setTextViewText(
                R.id.mpw_widgetTimeText,
                SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(n.time),
            )
            v.setImageViewBitmap(R.id.mpw_widgetClockFaceImage, renderClockBitmap(n))
        }

        /**
         * Draws a 420-pixel square face: a white disc of radius 0.43 × 420 ≈ 180.6 px, 60 ticks,
         * the numerals 12, 3, 6 and 9, two captions, hour and minute hands, a hub dot and a faint
         * rounded border. A new bitmap is allocated on every call.
         */
        private fun renderClockBitmap(now: java.util.Calendar): android.graphics.Bitmap {
            val size = 420
            val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)
            val cx = size / 2f
            val cy = size / 2f
            val r = size * 0.43f

            val bg = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                style = android.graphics.Paint.Style.FILL
            }
            val rim = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#CBD5E1")
                strokeWidth = size * 0.018f
                style = android.graphics.Paint.Style.STROKE
            }
            val dotThin = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#475569")
                strokeWidth = size * 0.006f
                strokeCap = android.graphics.Paint.Cap.ROUND
            }
            val dotThick = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#111827")
                strokeWidth = size * 0.011f
                strokeCap = android.graphics.Paint.Cap.ROUND
            }
            val label = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#111827")
                textAlign = android.graphics.Paint.Align.CENTER
                textSize = size * 0.105f
                typeface = android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
            }
            val edge = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#64748B")
                textAlign = android.graphics.Paint.Align.CENTER
                textSize = size * 0.035f
                typeface = android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
            }
            val hourHand = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#111827")
                strokeWidth = size * 0.033f
                strokeCap = android.graphics.Paint.Cap.ROUND
            }
            val minuteHand = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#111827")
                strokeWidth = size * 0.024f
                strokeCap = android.graphics.Paint.Cap.ROUND
            }
            val hubDot = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#00A99D")
                style = android.graphics.Paint.Style.FILL
            }

            canvas.drawColor(android.graphics.Color.TRANSPARENT)
            canvas.drawCircle(cx, cy, r, bg)
            canvas.drawCircle(cx, cy, r, rim)

            for (i in 0 until 60) {
                // The −90° makes index 0 point straight up, because canvas y grows downward: i = 0
                // lands at 12 and i = 15 gives 0°, pointing right at 3. Every fifth tick is major
                // and starts further in, at 0.83r rather than 0.88r.
                val a = Math.toRadians((i * 6 - 90).toDouble())
                val major = i % 5 == 0
                val inner = r * (if (major) 0.83f else 0.88f)
                val outer = r * 0.93f
                val p = if (major) dotThick else dotThin
                canvas.drawLine(
                    cx + kotlin.math.cos(a).toFloat() * inner,
                    cy + kotlin.math.sin(a).toFloat() * inner,
                    cx + kotlin.math.cos(a).toFloat() * outer,
                    cy + kotlin.math.sin(a).toFloat() * outer,
                    p,
                )
            }
            mapOf(0 to "12", 3 to "3", 6 to "6", 9 to "9").forEach { (h, text) ->
                val a = Math.toRadians((h * 30 - 90).toDouble())
                val radius = r * 0.68f
                val fm = label.fontMetrics
                // Shift the baseline so the numeral is vertically centred on its position
                val baseline = cy - (fm.ascent + fm.descent) / 2f
                canvas.drawText(
                    text,
                    cx + kotlin.math.cos(a).toFloat() * radius,
                    baseline + kotlin.math.sin(a).toFloat() * radius,
                    label,
                )
            }
            canvas.drawText("SHOTIQ", cx, cy - r * 0.23f, edge)
            canvas.drawText("TRUSTED TIME", cx, cy + r * 0.43f, edge)

            // HOUR runs 0–11, matching the 12-hour face. At 3:30:00, minuteFloat is 30 and
            // hourFloat is 3.5, so the hour hand sits at 3.5 × 30 − 90 = 15°, just below the 3,
            // and the minute hand at 30 × 6 − 90 = 90°, straight down. There is no second hand;
            // seconds only move the minute hand forward slightly.
            val hour = now.get(java.util.Calendar.HOUR)
            val minute = now.get(java.util.Calendar.MINUTE)
            val second = now.get(java.util.Calendar.SECOND)
            val minuteFloat = minute + second / 60f
            val hourFloat = hour + minuteFloat / 60f
            val hourAngle = Math.toRadians((hourFloat * 30f - 90f).toDouble())
            val minuteAngle = Math.toRadians((minuteFloat * 6f - 90f).toDouble())

            // Draws each hand from a short tail on the opposite side of the centre out to len
            // along the angle.
            fun hand(angle: Double, len: Float, tail: Float, p: android.graphics.Paint) {
                canvas.drawLine(
                    cx - kotlin.math.cos(angle).toFloat() * tail,
                    cy - kotlin.math.sin(angle).toFloat() * tail,
                    cx + kotlin.math.cos(angle).toFloat() * len,
                    cy + kotlin.math.sin(angle).toFloat() * len,
                    p,
                )
            }
            hand(hourAngle, r * 0.48f, r * 0.12f, hourHand)
            hand(minuteAngle, r * 0.72f, r * 0.14f, minuteHand)
            canvas.drawCircle(cx, cy, r * 0.055f, hubDot)
            canvas.drawCircle(cx, cy, r * 0.028f, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
            })

            val border = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#33FFFFFF")
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = size * 0.01f
            }
            canvas.drawRoundRect(
                android.graphics.RectF(size * 0.03f, size * 0.03f, size * 0.97f, size * 0.97f),
                size * 0.08f,
                size * 0.08f,
                border,
            )
            return bitmap
        }

        /**
         * Fills a 42-cell, Sunday-first grid for the current month in the zone given by
         * MarketplaceScheduleData. Holidays are fetched only for the current year in that zone.
         */
        private fun bindCalendar(v: RemoteViews, c: Context) {
            val zone = java.util.TimeZone.getTimeZone(MarketplaceScheduleData.zone(c))
            val data = MarketplaceScheduleData(c)
            val holidays = MarketplaceScheduleHolidays.days(
                c,
                MarketplaceScheduleHolidays.country(c),
                java.util.Calendar.getInstance(zone).get(java.util.Calendar.YEAR),
            )
            val now = java.util.Calendar.getInstance(zone)
            val cal = java.util.Calendar.getInstance(zone).apply {
                set(java.util.Calendar.DAY_OF_MONTH, 1)
            }
            v.setTextViewText(
                R.id.mpw_widgetCalendarMonthText,
                SimpleDateFormat("MMM yyyy", Locale.forLanguageTag(MarketplaceI18n.language(c)))
                    .apply { timeZone = zone }
                    .format(now.time)
                    .uppercase(Locale.forLanguageTag(MarketplaceI18n.language(c))),
            )
            // Every cell is reset first, so cells outside the month stay blank with the normal
            // background.
            for (id in calendarDayIds) {
                v.setTextViewText(id, "")
                v.setTextColor(id, Color.parseColor("#111827"))
                v.setInt(id, "setBackgroundResource", R.drawable.mpw_bg_widget_calendar_day_normal)
            }
            // Number of blank cells before the 1st in a Sunday-first week
            val offset = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1
            val maxDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
            val todayDay = now.get(java.util.Calendar.DAY_OF_MONTH)
            val todayMonth = now.get(java.util.Calendar.MONTH)
            val todayYear = now.get(java.util.Calendar.YEAR)
            val currentMonth = cal.get(java.util.Calendar.MONTH)
            val currentYear = cal.get(java.util.Calendar.YEAR)
            // If the 1st is a Wednesday, DAY_OF_WEEK is 4, offset is 3 and day 1 lands in cell 3,
            // so a 31-day month ends in cell 33. The bounds check skips any index past the 42
            // cells.
            for (day in 1..maxDay) {
                val index = offset + day - 1
                if (index !in calendarDayIds.indices) continue
                val id = calendarDayIds[index]
                v.setTextViewText(id, day.toString())
                // Column 0 is Sunday and shows red, column 6 is Saturday and shows blue, and
                // holidays show red on any weekday. LocalDate months start at 1 while
                // Calendar.MONTH starts at 0, hence the +1.
                val weekIndex = index % 7
                val date = LocalDate.of(currentYear, currentMonth + 1, day)
                // LocalDate.toString gives the ISO yyyy-MM-dd form, which is the key passed to
                // has.
                val isHoliday = holidays.has(date.toString())
                val defaultColor = when {
                    isHoliday -> "#DC2626"
                    weekIndex == 0 -> "#DC2626"
                    weekIndex == 6 -> "#2563EB"
                    else -> "#111827"
                }
                val isToday = day == todayDay && currentMonth == todayMonth && currentYear == todayYear
                if (isToday) {
                    v.setTextColor(id, Color.WHITE)
                    v.setInt(id, "setBackgroundResource", R.drawable.mpw_bg_widget_calendar_day_today)
                } else {
                    v.setTextColor(id, Color.parseColor(defaultColor))
                }
                val hasActivity = MarketplaceScheduleData.contains(
                    data.activity,
                    date,
                    MarketplaceScheduleData.zone(c),
                )
                val hasMission = MarketplaceScheduleData.contains(
                    data.missions,
                    date,
                    MarketplaceScheduleData.zone(c),
                )
                // This runs after the today branch and replaces any background set there. The
                // final cell background therefore comes from MarketplaceScheduleData.background,
                // using the today, activity and mission flags; only the white text colour from the
                // today branch remains.
                v.setInt(
                    id,
                    "setBackgroundResource",
                    MarketplaceScheduleData.background(isToday, hasActivity, hasMission),
                )
            }
        }

        /**
         * Copies the prepared texts of the weather context straight into the views. iconColor must
         * be a string that Color.parseColor accepts, or that call throws IllegalArgumentException.
         */
        private fun bindWeather(
            v: RemoteViews,
            weather: MarketplaceWeatherContextProvider.WeatherContext,
            c: Context,
        ) {
            v.setTextViewText(R.id.mpw_widgetWeatherIconText, weather.icon)
            v.setTextColor(R.id.mpw_widgetWeatherIconText, Color.parseColor(weather.iconColor))
            v.setTextViewText(R.id.mpw_widgetWeatherLocationText, "📍 ${weather.locationName}")
            v.setTextViewText(R.id.mpw_widgetWeatherDescText, weather.summaryText)
            v.setTextViewText(R.id.mpw_widgetWeatherMetaText, weather.metaText)
            v.setTextViewText(R.id.mpw_widgetWeatherUpdatedText, weather.updatedText)
            v.setTextViewText(R.id.mpw_widgetWeatherTempText, weather.temperatureText)
            v.setTextViewText(R.id.mpw_widgetWeatherRainText, weather.rainText)
            bindForecastPlaceholders(v, weather, c)
        }

        private fun bindForecastPlaceholders(
            v: RemoteViews,
            weather: MarketplaceWeatherContextProvider.WeatherContext,
            c: Context,
        ) {
            // At most three daily entries are used; a missing entry falls back to a placeholder
            // row.
            val days = weather.dailyForecasts.take(3)

            Log.d(
                TAG,
                "KMA_DAILY_BIND count=${days.size} ${days.joinToString(prefix = "[", postfix = "]") {
                    "${it.dayLabel}:${it.icon}:${it.temperatureText}"
                }}",
            )

            bindForecastRow(
                v,
                R.id.mpw_widgetWeatherForecastDay0Text,
                R.id.mpw_widgetWeatherForecastIcon0Text,
                R.id.mpw_widgetWeatherForecastHigh0Text,
                R.id.mpw_widgetWeatherForecastLow0Text,
                days.getOrNull(0),
                "Today",
            )

            bindForecastRow(
                v,
                R.id.mpw_widgetWeatherForecastDay1Text,
                R.id.mpw_widgetWeatherForecastIcon1Text,
                R.id.mpw_widgetWeatherForecastHigh1Text,
                R.id.mpw_widgetWeatherForecastLow1Text,
                days.getOrNull(1),
                MarketplaceI18n.t(c, "Tomorrow"),
            )

            bindForecastRow(
                v,
                R.id.mpw_widgetWeatherForecastDay2Text,
                R.id.mpw_widgetWeatherForecastIcon2Text,
                R.id.mpw_widgetWeatherForecastHigh2Text,
                R.id.mpw_widgetWeatherForecastLow2Text,
                days.getOrNull(2),
                MarketplaceI18n.t(c, "Day after tomorrow"),
            )
        }

        private fun bindForecastRow(
            v: RemoteViews,
            dayViewId: Int,
            iconViewId: Int,
            highTempViewId: Int,
            lowTempViewId: Int,
            forecast: MarketplaceWeatherContextProvider.DailyForecast?,
            fallbackDayLabel: String,
        ) {
            // With no forecast, the row shows the fallback label, a "--" icon in a light colour,
            // and "--°" for both temperatures.
            val (highTemp, lowTemp) = splitForecastTemperatures(forecast?.temperatureText)
            v.setTextViewText(dayViewId, forecast?.dayLabel ?: fallbackDayLabel)
            v.setTextViewText(iconViewId, forecast?.icon ?: "--")
            v.setTextColor(iconViewId, Color.parseColor(forecast?.iconColor ?: "#E0F2FE"))
            v.setTextViewText(highTempViewId, highTemp)
            v.setTextViewText(lowTempViewId, lowTemp)
        }

        /**
         * Splits on runs of whitespace and uses only the first two tokens: "21° 14°" → ("21°",
         * "14°"), "--  15°" → ("--°", "15°"), and null or blank → ("--°", "--°").
         */
        private fun splitForecastTemperatures(temperatureText: String?): Pair<String, String> {
            val tokens = temperatureText
                ?.trim()
                ?.split(Regex("\\s+"))
                ?.filter { it.isNotBlank() }
                .orEmpty()

            val highTemp = tokens.getOrNull(0)?.takeIf { it != "--" } ?: "--°"
            val lowTemp = tokens.getOrNull(1)?.takeIf { it != "--" } ?: "--°"

            return highTemp to lowTemp
        }

        /**
         * Returns the short weekday name for the next day in the default locale and zone, such as
         * "Tue" in English when today is Monday.
         */
        private fun tomorrowLabel(): String {
            val cal = java.util.Calendar.getInstance().apply {
                add(java.util.Calendar.DAY_OF_MONTH, 1)
            }
            return SimpleDateFormat("EEE", Locale.getDefault()).format(cal.time)
        }

        /**
         * Same as tomorrowLabel, two days ahead.
         */
        private fun dayAfterTomorrowLabel(): String {
            val cal = java.util.Calendar.getInstance().apply {
                add(java.util.Calendar.DAY_OF_MONTH, 2)
            }
            return SimpleDateFormat("EEE", Locale.getDefault()).format(cal.time)
        }

        // Month grid cells: 6 weeks x 7 days
        private val calendarDayIds = intArrayOf(
            R.id.mpw_calDay00, R.id.mpw_calDay01, R.id.mpw_calDay02, R.id.mpw_calDay03, R.id.mpw_calDay04, R.id.mpw_calDay05, R.id.mpw_calDay06,
            R.id.mpw_calDay07, R.id.mpw_calDay08, R.id.mpw_calDay09, R.id.mpw_calDay10, R.id.mpw_calDay11, R.id.mpw_calDay12, R.id.mpw_calDay13,
            R.id.mpw_calDay14, R.id.mpw_calDay15, R.id.mpw_calDay16, R.id.mpw_calDay17, R.id.mpw_calDay18, R.id.mpw_calDay19, R.id.mpw_calDay20,
            R.id.mpw_calDay21, R.id.mpw_calDay22, R.id.mpw_calDay23, R.id.mpw_calDay24, R.id.mpw_calDay25, R.id.mpw_calDay26, R.id.mpw_calDay27,
            R.id.mpw_calDay28, R.id.mpw_calDay29, R.id.mpw_calDay30, R.id.mpw_calDay31, R.id.mpw_calDay32, R.id.mpw_calDay33, R.id.mpw_calDay34,
            R.id.mpw_calDay35, R.id.mpw_calDay36, R.id.mpw_calDay37, R.id.mpw_calDay38, R.id.mpw_calDay39, R.id.mpw_calDay40, R.id.mpw_calDay41,
        )
    }

    /**
     * Runs when the first instance is placed. It starts the tick chain, schedules the weather
     * worker, and requests fresh weather that redraws all instances when it arrives.
     */
    override fun onEnabled(c: Context) {
        super.onEnabled(c)
        scheduleClock(c)
        MarketplaceWeatherWorker.schedule(c)
        MarketplaceWeatherContextProvider.fetchLatestAsync(c, false) { updateAll(c) }
    }

    /**
     * Cancels the pending tick with an equal PendingIntent when the last instance is removed.
     */
    override fun onDisabled(c: Context) {
        (c.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).cancel(clockIntent(c))
        super.onDisabled(c)
    }

    /**
     * Draws right away with current data, then starts a trusted-time sync and a weather fetch that
     * each redraw when they finish. It also re-arms the clock alarm, so a system update restarts
     * the tick chain if it had stopped.
     */
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        ids.forEach { id -> m.updateAppWidget(id, createViews(c)) }
        MarketplaceTrustedTime.syncAsync(c, false) { updateAll(c) }
        MarketplaceNoticeWorker.schedule(c)
        scheduleClock(c)
        MarketplaceWeatherWorker.schedule(c)
        MarketplaceWeatherContextProvider.fetchLatestAsync(c, false) { updateAll(c) }
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and the
     * other callbacks; the actions below are checked after it.
     */
    override fun onReceive(c: Context, i: Intent) {
        super.onReceive(c, i)
        // On each tick, it redraws now with the current values, starts a trusted-time sync that
        // redraws again when it finishes, and then arms the next tick a minute later.
        if (i.action == CLOCK_ACTION) {
            MarketplaceTrustedTime.syncAsync(c, false) { updateAll(c) }
            updateAll(c)
            scheduleClock(c)
        }
        // Date, time, zone and locale changes only trigger a redraw; they do not re-arm the clock
        // alarm.
        if (i.action in listOf(
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_LOCALE_CHANGED,
            )) {
            updateAll(c)
        }
    }
}
