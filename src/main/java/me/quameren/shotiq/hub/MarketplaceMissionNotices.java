/*
 * Fetches, shows and marks read the mission notices for two sides, "order" and "trustee", using
 * "inbox" and "notice_read" calls to MarketplaceMissionClient. refresh fetches the inbox on a
 * single background thread, stores it with MarketplaceNotices.save and updates widgets. page
 * builds a screen whose loader fetches on the caller's worker and lists the unread notices of one
 * side or both. Tapping a notice sends a read receipt, stores the confirmed snapshot with this
 * class's save, rebuilds the page and opens the matching screen. cached and count read only what
 * save last wrote.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceMissionNotices {
    /**
     * A single thread runs refresh tasks one after another, and the refreshing flag drops any call
     * made while a task is queued or running.
     */
    private static final ExecutorService REFRESH = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock; it is set before a task is queued and cleared in that task's
     * finally block, so a failed call does not block later refreshes.
     */
    private static boolean refreshing;
    /**
     * Stored text that does not parse yields an empty object instead of an exception, so count
     * then returns 0.
     */
    static JSONObject cached(Context c) { try { return new JSONObject(MarketplaceNotices.prefs(c).getString("dual_mission_notices", "{}")); } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * A null argument leaves the stored value unchanged.
     */
    static void save(Context c, JSONObject notices) { if (notices != null) MarketplaceNotices.prefs(c).edit().putString("dual_mission_notices", notices.toString()).apply(); }
    /**
     * Reads counts.<side> from the stored snapshot; a missing counts object or side gives 0.
     */
    static int count(Context c, String side) { JSONObject notices = cached(c); JSONObject counts = notices.optJSONObject("counts"); return counts == null ? 0 : counts.optInt(side); }
    /**
     * Any side other than "order" gets the trustee title, and languages other than ja and ko get
     * English.
     */
    static String title(Context c, String side) { String lang = MarketplaceI18n.language(c); return side.equals("order") ? (lang.equals("ja") ? "依頼の通知" : lang.equals("ko") ? "의뢰 알림" : "Order notices") : (lang.equals("ja") ? "受託の通知" : lang.equals("ko") ? "수탁 알림" : "Trustee notices"); }
    // Fetches the inbox in the background; only one refresh runs at a time.
    static void refresh(AppCompatActivity activity, Runnable done) {
        // Until MarketplaceAnchorConfig reports ready, nothing is fetched and done is never run.
        if (!MarketplaceAnchorConfig.ready(activity)) return;
        // The check and the set happen under one lock, so two callers cannot both start a fetch.
        synchronized (MarketplaceMissionNotices.class) { if (refreshing) return; refreshing = true; }
        REFRESH.execute(() -> {
            try {
                JSONObject result = MarketplaceMissionClient.call(activity, "inbox", new JSONObject());
                MarketplaceNotices.save(activity, result);
                MarketplaceWidgetProvider.updateAll(activity);
                // done runs on the UI thread and only while the activity is alive; on any failure
                // above it is not run at all.
                activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) done.run(); });
            } catch (Exception ignored) {
            } finally { synchronized (MarketplaceMissionNotices.class) { refreshing = false; } }
        });
    }
    static void overview(AppCompatActivity activity, ExecutorService worker) { page(activity, worker, "all"); }
    /**
     * Uses the title_i18n entry for the current language, falling back to the plain title when the
     * map or that language entry is missing.
     */
    static String itemTitle(Context c, JSONObject item) { JSONObject tr = item.optJSONObject("title_i18n"); return tr == null ? item.optString("title") : tr.optString(MarketplaceI18n.language(c), item.optString("title")); }
    static String details(Context c, JSONObject item) {
        String lang = MarketplaceI18n.language(c);
        JSONObject summary = item.optJSONObject("summary");
        // Falls back to the English summary when the current language has none.
        String text = summary == null ? "" : summary.optString(lang, summary.optString("en"));
        // Long summaries are cut: a 200-character summary shows its first 180 characters plus an
        // ellipsis, while 180 or fewer show in full.
        if (!text.isEmpty()) return "\n" + (text.length() > 180 ? text.substring(0, 180) + "…" : text);
        String applicationsLabel = lang.equals("ja") ? "応募" : lang.equals("ko") ? "지원" : "Applications";
        String submissionsLabel = lang.equals("ja") ? "提出" : lang.equals("ko") ? "제출" : "Submissions";
        // Without a summary, the two counts are shown instead, reading 0 when absent.
        return "\n" + applicationsLabel + ": " + item.optInt("application_count") + " · " + submissionsLabel + ": " + item.optInt("submission_count");
    }
    static void page(AppCompatActivity activity, ExecutorService worker, String requestedSide) {
        String sideTitle = requestedSide.equals("all")
            ? MarketplaceI18n.t(activity, "Notifications") : title(activity, requestedSide);
        LinearLayout body = MarketplaceHomeActivity.page(activity, sideTitle);
        TextView status = MarketplaceHomeActivity.label(activity, "");
        body.addView(status);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
        // A one-element array holds the loader, so the same Runnable serves the first load and the
        // Refresh button.
        final Runnable[] load = new Runnable[1];
        load[0] = () -> {
            status.setText(MarketplaceI18n.t(activity, "Loading…"));
            worker.execute(() -> {
                try {
                    final JSONObject fresh = MarketplaceMissionClient.call(activity, "inbox", new JSONObject());
                    MarketplaceNotices.save(activity, fresh);
                    // Rows come from this freshly fetched snapshot, while the status counts come
                    // from this class's own stored copy.
                    final JSONObject snap = fresh.optJSONObject("mission_notices");
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        // The list is cleared first, so a repeated load replaces entries instead
                        // of appending them.
                        list.removeAllViews();
                        status.setText(title(activity, "order") + ": " + count(activity, "order") + "\n" + title(activity, "trustee") + ": " + count(activity, "trustee"));
                        for (String side : requestedSide.equals("all") ? new String[]{"order", "trustee"} : new String[]{requestedSide}) {
                            list.addView(MarketplaceHomeActivity.label(activity, title(activity, side)));
                            JSONArray arr = snap == null ? null : snap.optJSONArray(side);
                            // A side missing from the snapshot shows an error and returns from the
                            // whole UI callback, so later sides are not drawn and the widget
                            // update below does not run.
                            if (arr == null) {
                                MarketplaceFeedback.show(activity, MarketplaceI18n.t(activity, "Notifications could not refresh."), true);
                                return;
                            }
                            int unread = 0;
                            for (int k = 0; k < arr.length(); k++) {
                                JSONObject n = arr.optJSONObject(k);
                                if (n != null && n.optBoolean("unread")) unread += 1;
                            }
                            // The empty message depends on the unread count because read notices
                            // are never listed.
                            if (unread == 0) list.addView(MarketplaceHomeActivity.label(activity, MarketplaceI18n.t(activity, "No notifications.")));
                            for (int j = 0; j < arr.length(); j++) {
                                JSONObject notice = arr.optJSONObject(j);
                                // Only unread notices get a button; read ones are skipped.
                                if (notice == null || !notice.optBoolean("unread")) continue;
                                // Settlement notices omit the translated state line.
                                String label = (notice.optBoolean("unread") ? "● " : "") + itemTitle(activity, notice)
                                    + (notice.optString("kind").equals("settlement") ? "" : "\n" + MarketplaceI18n.t(activity, notice.optString("state")))
                                    + details(activity, notice);
                                Button b = MarketplaceHomeActivity.button(activity, list, label, () -> {
                                    // The receipt is sent off the UI thread; getString throws on a
                                    // missing id or fingerprint, and the catch below then shows
                                    // the error message.
                                    worker.execute(() -> {
                                        try {
                                            JSONObject receiptRequest = new JSONObject();
                                            receiptRequest.put("side", side);
                                            receiptRequest.put("id", notice.getString("id"));
                                            receiptRequest.put("fingerprint", notice.getString("fingerprint"));
                                            JSONObject receipt = MarketplaceMissionClient.call(activity, "notice_read", receiptRequest);
                                            // A stale rejection means the stored fingerprint no
                                            // longer matches. The id is looked up in the returned
                                            // snapshot and the request is retried once with the
                                            // current fingerprint. If the id is absent there, no
                                            // retry happens and the check below fails.
                                            if (!receipt.optBoolean("ok") && receipt.optBoolean("stale")) {
                                                JSONObject latestSnapshot = receipt.optJSONObject("mission_notices");
                                                JSONArray latestSide = latestSnapshot == null ? null : latestSnapshot.optJSONArray(side);
                                                if (latestSide != null) {
                                                    for (int latestIndex = 0; latestIndex < latestSide.length(); latestIndex++) {
                                                        JSONObject latest = latestSide.optJSONObject(latestIndex);
                                                        if (latest != null && latest.optString("id").equals(notice.optString("id"))) {
                                                            receiptRequest.put("fingerprint", latest.getString("fingerprint"));
                                                            receipt = MarketplaceMissionClient.call(activity, "notice_read", receiptRequest);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // After at most one retry, a receipt that is not ok,
                                            // or one without a snapshot, is treated as a failure.
                                            if (!receipt.optBoolean("ok")) throw new Exception("Notice read was not acknowledged");
                                            JSONObject confirmed = receipt.optJSONObject("mission_notices");
                                            if (confirmed == null) throw new Exception("Notice receipt snapshot missing");
                                            // Only a confirmed snapshot replaces the stored copy
                                            // that count reads.
                                            save(activity, confirmed);
                                            // For trustee notices, the item with the same id in
                                            // MarketplaceNotices' displayed snapshot is also
                                            // marked read; if it is not there, nothing changes.
                                            if (side.equals("trustee") && receipt.optBoolean("ok")) {
                                                JSONObject dual = new JSONObject();
                                                JSONObject displayed = MarketplaceNotices.items(MarketplaceNotices.snapshot(activity)).optJSONObject(notice.optString("id"));
                                                if (displayed != null) {
                                                    dual.put(notice.optString("id"), displayed);
                                                    MarketplaceNotices.markDisplayedRead(activity, dual);
                                                }
                                            }
                                            MarketplaceWidgetProvider.updateAll(activity);
                                            activity.runOnUiThread(() -> {
                                                if (activity.isFinishing() || activity.isDestroyed()) return;
                                                // The page is rebuilt first, which starts a new
                                                // load, and navigation follows.
                                                page(activity, worker, requestedSide);
                                                // Settlement notices open the finance page for that
                                                // payout, and order notices open the order page for
                                                // that mission. Other trustee notices get a null
                                                // path and open MarketplaceMissionActivity with the
                                                // id as an extra.
                                                String path = notice.optString("kind").equals("settlement") ? "/mps/finance.html?payout=" + notice.optString("id") : side.equals("order") ? "/mps/order.html?mission=" + notice.optString("id") : null;
                                                if (path != null) MarketplaceWebActivity.open(activity, path, notice.optString("kind").equals("settlement") ? "Account" : "Home");
                                                else activity.startActivity(new Intent(activity, MarketplaceMissionActivity.class).putExtra("notice_mission_id", notice.optString("id")));
                                            });
                                        } catch (Exception ignored) {
                                            activity.runOnUiThread(() -> { if (!activity.isDestroyed()) MarketplaceFeedback.show(activity, MarketplaceI18n.t(activity, "Notifications could not refresh."), true); });
                                        }
                                    });
                                });
                                // Every button reaching here is unread, and each side gets its own
                                // rounded background.
                                if (notice.optBoolean("unread")) b.setBackground(MarketplaceChrome.rounded(side.equals("order") ? 0xff174b75 : 0xff742b3b));
                            }
                        }
                        // Widgets refresh only after all requested sides have been drawn.
                        MarketplaceWidgetProvider.updateAll(activity);
                    });
                } catch (Exception ignored) {
                    // A failed fetch leaves the previous list and the loading status in place and
                    // adds a retry hint.
                    activity.runOnUiThread(() -> {
                        if (!activity.isDestroyed()) MarketplaceFeedback.show(activity, MarketplaceI18n.t(activity, "Notifications could not refresh.") + "\n" + MarketplaceI18n.t(activity, "Check connection and retry."), true);
                    });
                }
            });
        };
        MarketplaceHomeActivity.button(activity, body, MarketplaceI18n.t(activity, "Mission and transaction details"), () -> MarketplaceWebActivity.open(activity, "/mps/notice.html", "Notifications"));
        // Refresh reruns the same loader.
        MarketplaceHomeActivity.button(activity, body, MarketplaceI18n.t(activity, "Refresh"), load[0]);
        // The first load starts as soon as the page is built.
        load[0].run();
    }
}
