/*
 * Background job that reports one queued share usage event to the server. It reads the event file
 * named by its input id and sends the stored params only while the current registration matches
 * the one saved with the event, then marks the file RECORDED. A registration mismatch, an
 * unrecorded response or any error leads to a retry with the backoff set in
 * MarketplaceShareUsage.schedule.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import org.json.JSONObject;

public final class MarketplaceShareUsageWorker extends Worker {
    public MarketplaceShareUsageWorker(Context context, WorkerParameters params) { super(context, params); }

    @Override public Result doWork() {
        String id = getInputData().getString("event_id");
        // A malformed id is a permanent failure, while a missing file or a non-PENDING state ends
        // with success, so deleted or finished events stop quietly.
        if (id == null || !id.matches("[0-9a-f-]{36}")) return Result.failure();
        File file = MarketplaceShareUsage.file(getApplicationContext(), id); if (!file.isFile()) return Result.success();
        try {
            JSONObject row = MarketplaceAnchorConfig.read(file);
            if (!"PENDING".equals(row.optString("state"))) return Result.success();
            JSONObject registered = row.getJSONObject("registration"), current = MarketplaceAnchorConfig.registration(getApplicationContext());
            for (String key : new String[]{"account_id", "device_id", "key_id"})
                if (!registered.getString(key).equals(current.getString(key))) return Result.retry();
            JSONObject response = MarketplaceMissionClient.callAt(getApplicationContext(), "/api/device/shares", "share_usage", row.getJSONObject("params"));
            if (!response.optBoolean("recorded")) return Result.retry();
            row.put("state", "RECORDED").put("last_error", ""); MarketplaceAnchorConfig.write(file, row); return Result.success();
        } catch (Exception e) {
            // Best-effort note of the failure; if this write also fails, the retry is still
            // returned.
            try { JSONObject row = MarketplaceAnchorConfig.read(file); row.put("last_error", "REPORT_INCOMPLETE"); MarketplaceAnchorConfig.write(file, row); }
            catch (Exception ignored) {}
            return Result.retry();
        }
    }
}
