/*
 * Resolves a holiday calendar region and the public holidays for a year, merging a bundled asset
 * with per-year data fetched over HTTP and cached in private SharedPreferences. The region is a
 * saved two-letter code or, failing that, a guess from the device time zone. days() starts from
 * the bundled map and overlays the cached map key by key, so a fetched name wins for the same
 * date. fetch() stores results under "CC.year" with a "CC.year.checked" timestamp, and both
 * coverage() and the one-day throttle in fetch() read those keys.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceScheduleHolidays {
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("marketplace_schedule_r030", Context.MODE_PRIVATE); }

    static String country(Context context) {
        String saved = prefs(context).getString("country", "");
        // Only a saved value of exactly two uppercase letters counts; an empty or malformed value
        // falls through to the time-zone guess, and any zone other than the two listed gives "",
        // which coverage() reports as needing a region.
        if (saved.matches("[A-Z]{2}")) return saved;
        String zone = ZoneId.systemDefault().getId();
        return "Asia/Seoul".equals(zone) ? "KR" : "Asia/Tokyo".equals(zone) ? "JP" : "";
    }
    static void select(Context context, String country, String source) {
        if (!country.matches("[A-Z]{2}")) throw new IllegalArgumentException("Invalid country");
        // The source label is stored beside the country in the same edit, and apply() writes it
        // asynchronously.
        prefs(context).edit().putString("country", country).putString("source", source).apply();
    }
    static JSONObject bundled(Context context, String country, int year) {
        // The whole asset is read and parsed on every call; a read or JSON error, a missing
        // country or a missing year all yield an empty object rather than an exception.
        try (InputStream input = context.getAssets().open("schedule-holidays-r030.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
            while ((n = input.read(b)) != -1) out.write(b, 0, n);
            JSONObject db = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONObject byYear = db.optJSONObject(country);
            JSONObject days = byYear == null ? null : byYear.optJSONObject(String.valueOf(year));
            return days == null ? new JSONObject() : days;
        } catch (Exception ignored) { return new JSONObject(); }
    }
    static JSONObject days(Context context, String country, int year) {
        JSONObject result = bundled(context, country, year);
        try {
            // A cached entry such as "KR.2025" is a JSON object of date to name; if parsing or
            // copying fails, the bundled entries remain, along with any cached keys already
            // copied.
            JSONObject live = new JSONObject(prefs(context).getString(country + "." + year, "{}"));
            Iterator<String> keys = live.keys();
            while (keys.hasNext()) { String key = keys.next(); result.put(key, live.getString(key)); }
        } catch (Exception ignored) {}
        return result;
    }
    static String coverage(Context context, String country, int year) {
        if (country.isEmpty()) return MarketplaceI18n.t(context, "Choose calendar region");
        // A cached fetch decides the reported source ahead of bundled data, even when the cached
        // map is empty.
        if (prefs(context).contains(country + "." + year)) return MarketplaceI18n.t(context, "Public holidays") + " · " + (prefs(context).getLong(country + "." + year + ".checked", 0) > 0 ? "Nager.Date" : "");
        if (bundled(context, country, year).length() > 0) return MarketplaceI18n.t(context, "Public holidays") + " · " + ("KR".equals(country) ? "KASI / KASA" : "Cabinet Office");
        return MarketplaceI18n.t(context, "Holiday data unavailable for this year.");
    }
    static boolean fetch(Context context, String country, int year) throws Exception {
        // Bad codes and years outside 1900 to 2200 return false without network access, as a
        // throttled call does, so false means nothing was fetched; real failures throw instead.
        if (!country.matches("[A-Z]{2}") || year < 1900 || year > 2200) return false;
        SharedPreferences store = prefs(context); String key = country + "." + year;
        // 86,400,000 ms is one day: a check stored 10 hours ago with the result key present skips
        // the request, but a timestamp without a stored result still refetches.
        if (System.currentTimeMillis() - store.getLong(key + ".checked", 0) < 86400000L && store.contains(key)) return false;
        // Redirects are not followed, so a redirect answer fails the 200 check below and throws.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).callTimeout(12, TimeUnit.SECONDS).build();
        try (Response response = client.newCall(new Request.Builder().url("https://nagerholidays.com/api/v3/publicholidays/" + year + "/" + country).build()).execute()) {
            if (response.code() != 200 || response.body() == null) throw new Exception("Holiday data unavailable");
            ByteArrayOutputStream body = new ByteArrayOutputStream(); byte[] b = new byte[4096]; InputStream input = response.body().byteStream(); int n;
            // The body is capped at 262,144 bytes (256 KiB), checked before each chunk is written.
            while ((n = input.read(b)) != -1) { if (body.size() + n > 262144) throw new Exception("Holiday response too large"); body.write(b, 0, n); }
            JSONArray rows = new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
            JSONObject result = new JSONObject();
            for (int i = 0; i < rows.length(); i++) {
                // A single row with another country or a date outside the requested year aborts
                // the whole fetch, leaving the previous cache untouched.
                JSONObject row = rows.getJSONObject(i); if (!country.equals(row.getString("countryCode"))) throw new Exception("Holiday region mismatch");
                LocalDate date = LocalDate.parse(row.getString("date")); if (date.getYear() != year) throw new Exception("Holiday year mismatch");
                JSONArray types = row.optJSONArray("types"); boolean publicDay = false;
                if (types != null) for (int j = 0; j < types.length(); j++) if ("Public".equals(types.optString(j))) publicDay = true;
                // Only rows typed "Public" and flagged global are kept, keyed by ISO date,
                // preferring localName over name; a later row for the same date overwrites an
                // earlier one.
                if (publicDay && row.optBoolean("global", false)) result.put(date.toString(), row.optString("localName", row.optString("name")));
            }
            // The timestamp is written together with the result, which starts the one-day
            // throttle.
            store.edit().putString(key, result.toString()).putLong(key + ".checked", System.currentTimeMillis()).apply();
            return true;
        }
    }
}
