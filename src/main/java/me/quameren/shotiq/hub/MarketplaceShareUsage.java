/*
 * Persists share usage events as JSON files in app storage and delivers them through WorkManager.
 * Each event gets a random UUID that serves as both its file name and its unique work name, and it
 * stays PENDING until the worker marks it RECORDED. resume() scans the folder and reschedules
 * pending events, for example after the process has restarted.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class MarketplaceShareUsage {
    static File file(Context context, String id) { return new File(new File(context.getFilesDir(), "marketplace_share_usage"), id + ".json"); }

    static void enqueue(Context context, MarketplaceShareClient.Prepared share, String kind, String target) {
        try {
            String id = UUID.randomUUID().toString();
            JSONObject params = new JSONObject().put("original_id", share.originalId).put("atid", share.atid)
                    .put("export_sha256", share.exportHash).put("request_id", id).put("kind", kind).put("target", target);
            // The file is written before the work is scheduled, so the worker can read it, and if
            // scheduling fails the PENDING file stays for resume().
            MarketplaceAnchorConfig.write(file(context, id), new JSONObject().put("registration", share.registration)
                    .put("params", params).put("state", "PENDING"));
            schedule(context, id);
        } catch (Exception e) { Log.w("MarketplaceUsage", "Usage queue could not be persisted"); }
    }

    static void schedule(Context context, String id) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MarketplaceShareUsageWorker.class)
                .setInputData(new Data.Builder().putString("event_id", id).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build();
        // KEEP makes scheduling an id whose work still exists a no-op, so resume() can run
        // repeatedly without duplicate workers.
        WorkManager.getInstance(context).enqueueUniqueWork("marketplace-share-usage-" + id, ExistingWorkPolicy.KEEP, request);
    }

    static void resume(Context context) {
        File[] files = new File(context.getFilesDir(), "marketplace_share_usage").listFiles(); if (files == null) return;
        for (File file : files) {
            try {
                String id = file.getName().replaceFirst("\\.json$", "");
                // Only names of 36 lowercase hex or hyphen characters, the UUID form, with state
                // PENDING are rescheduled; unreadable files are skipped.
                if (id.matches("[0-9a-f-]{36}") && "PENDING".equals(MarketplaceAnchorConfig.read(file).optString("state")))
                    schedule(context, id);
            } catch (Exception ignored) {}
        }
    }
}
