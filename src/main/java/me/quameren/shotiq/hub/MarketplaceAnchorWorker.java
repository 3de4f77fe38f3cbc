/*
 * Runs one anchor attempt per WorkManager job, for the evidence id given in its input data.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class MarketplaceAnchorWorker extends Worker {
    public MarketplaceAnchorWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
    @Override public ListenableWorker.Result doWork() {
        String id = getInputData().getString("evidence_id");
        // A missing id fails without retry. Otherwise a true result from attempt ends the job, and
        // false asks WorkManager to retry with the backoff set when it was scheduled.
        if (id == null || id.isEmpty()) return ListenableWorker.Result.failure();
        return MarketplaceAnchorStore.attempt(getApplicationContext(), id)
                ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }
}
