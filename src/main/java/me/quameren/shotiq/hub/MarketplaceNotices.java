package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last inbox and when it was checked, the assigned Missions by id, and which of them were
 * marked read as displayed. A Mission counts as unread until it is marked read in its current
 * form, so a changed Mission is unread again. save also keeps the dual_mission_notices cache
 * (order/trustee notices and their counts) current from the inbox.
 */
final class MarketplaceNotices {
    private MarketplaceNotices() {}
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("marketplace_notices", Context.MODE_PRIVATE); }
    /**
     * Returns how many Missions are new or changed since the last saved inbox, plus how many
     * unread order/trustee notices were not in the cache before.
     */
    static synchronized int save(Context c, JSONObject inbox) {
        if (inbox == null) return 0;
        JSONObject before = items(snapshot(c)), after = items(inbox); int changed = 0;
        for (Iterator<String> it = after.keys(); it.hasNext(); ) { String id = it.next(); JSONObject old = before.optJSONObject(id); if (old == null || !mark(old).equals(mark(after.optJSONObject(id)))) changed++; }
        JSONObject notices = inbox.optJSONObject("mission_notices");
        if (notices != null) { JSONObject cached = MarketplaceMissionNotices.cached(c); for (String side : new String[]{"order", "trustee"}) { JSONArray now = notices.optJSONArray(side); for (int i = 0; now != null && i < now.length(); i++) { JSONObject n = now.optJSONObject(i); if (n != null && n.optBoolean("unread") && !seen(cached.optJSONArray(side), n)) changed++; } } }
        SharedPreferences.Editor edit = prefs(c).edit().putString("inbox", inbox.toString()).putLong("checked", System.currentTimeMillis());
        if (notices != null) edit.putString("dual_mission_notices", notices.toString());
        edit.apply();
        return changed;
    }
    static JSONObject snapshot(Context c) { try { return new JSONObject(prefs(c).getString("inbox", "{}")); } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * The inbox's assigned Missions keyed by id, in inbox order; entries without an id are left out.
     */
    static JSONObject items(JSONObject inbox) {
        JSONObject out = new JSONObject(); JSONArray assigned = inbox == null ? null : inbox.optJSONArray("assigned");
        for (int i = 0; assigned != null && i < assigned.length(); i++) { JSONObject m = assigned.optJSONObject(i); if (m != null && !m.optString("id").isEmpty()) try { out.put(m.optString("id"), m); } catch (Exception ignored) { } }
        return out;
    }
    static synchronized int unread(Context c) {
        JSONObject items = items(snapshot(c)), read = readMarks(c); int count = 0;
        for (Iterator<String> it = items.keys(); it.hasNext(); ) { String id = it.next(); if (!mark(items.optJSONObject(id)).equals(read.optString(id))) count++; }
        return count;
    }
    static synchronized void markDisplayedRead(Context c, JSONObject displayedById) {
        if (displayedById == null) return; JSONObject read = readMarks(c);
        for (Iterator<String> it = displayedById.keys(); it.hasNext(); ) { String id = it.next(); JSONObject m = displayedById.optJSONObject(id); if (m != null) try { read.put(id, mark(m)); } catch (Exception ignored) { } }
        prefs(c).edit().putString("read", read.toString()).apply();
    }
    private static JSONObject readMarks(Context c) { try { return new JSONObject(prefs(c).getString("read", "{}")); } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * A Mission's current form: the hash of its canonical JSON.
     */
    private static String mark(JSONObject mission) { try { return HashUtil.sha256HexOfText(JcsCanonicalizer.canonicalize(mission)); } catch (Exception e) { return mission.toString(); } }
    private static boolean seen(JSONArray cached, JSONObject notice) {
        for (int i = 0; cached != null && i < cached.length(); i++) { JSONObject n = cached.optJSONObject(i); if (n != null && n.optString("id").equals(notice.optString("id")) && n.optString("fingerprint").equals(notice.optString("fingerprint"))) return true; }
        return false;
    }
}
