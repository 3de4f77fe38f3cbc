/*
 * Reads the notices snapshot into two lists of date ranges. `activity` holds at most one range,
 * built from the profile's `available_from` and `available_until`. `missions` holds one range per
 * assigned mission that is not archived and is in an assigned state. Entries missing a required
 * field are skipped silently. The static helpers test whether any range covers a day, choose the
 * time zone from the holiday country, and pick a day-cell drawable.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceScheduleData {
    static final int GREEN = 0xFF5DF2A1, RED = 0xFFFF6C80;
    final List<MarketplaceScheduleRange> activity = new ArrayList<>(), missions = new ArrayList<>();
    MarketplaceScheduleData(Context c) {
        JSONObject inbox = MarketplaceNotices.snapshot(c), p = inbox.optJSONObject("profile");
        // If either availability field is missing, `getString` throws and the profile adds no
        // range.
        if (p != null) try {
            activity.add(new MarketplaceScheduleRange(p.optString("area"), "", p.getString("available_from"), p.getString("available_until")));
        } catch (Exception ignored) {}
        JSONArray assigned = inbox.optJSONArray("assigned"); if (assigned == null) return;
        for (int i = 0; i < assigned.length(); i++) {
            JSONObject m = assigned.optJSONObject(i);
            if (m == null || m.optBoolean("ui_archived") || !MarketplaceScheduleRange.assignedState(m.optString("state"))) continue;
            try { JSONObject q = m.getJSONObject("conditions");
                // A missing title falls back to "Mission", but `id`, `start` and `end` are
                // required.
                missions.add(new MarketplaceScheduleRange(q.optString("title", "Mission"), m.getString("id"), q.getString("start"), q.getString("end")));
            } catch (Exception ignored) {}
        }
    }
    /**
     * Returns false for an empty list.
     */
    static boolean contains(List<MarketplaceScheduleRange> list, LocalDate day, ZoneId zone) {
        for (MarketplaceScheduleRange r : list) if (r.contains(day, zone)) return true;
        return false;
    }
    static ZoneId zone(Context c) {
        String country = MarketplaceScheduleHolidays.country(c);
        // "KR" maps to Asia/Seoul and "JP" to Asia/Tokyo; any other country, or none, uses the
        // device's default zone.
        return "KR".equals(country) ? ZoneId.of("Asia/Seoul") : "JP".equals(country) ? ZoneId.of("Asia/Tokyo") : ZoneId.systemDefault();
    }
    /**
     * Precedence is both, then green only, then red only, then plain, and each has its own variant
     * for today.
     */
    static int background(boolean today, boolean green, boolean red) {
        if (green && red) return today ? R.drawable.mpw_schedule_today_both : R.drawable.mpw_schedule_both;
        if (green) return today ? R.drawable.mpw_schedule_today_green : R.drawable.mpw_schedule_green;
        if (red) return today ? R.drawable.mpw_schedule_today_red : R.drawable.mpw_schedule_red;
        return today ? R.drawable.mpw_bg_widget_calendar_day_today : R.drawable.mpw_bg_widget_calendar_day_normal;
    }
}
