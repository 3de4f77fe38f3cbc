/*
 * Refreshes weather data in the background and then updates widgets. schedule registers one unique
 * periodic job every 30 minutes that needs a network; KEEP leaves an already scheduled job
 * untouched. doWork blocks its worker thread on a latch until the asynchronous fetch calls back.
 * Success maps to Result.success; failure, timeout or interruption map to Result.retry.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MarketplaceWeatherWorker extends Worker {
  public MarketplaceWeatherWorker(Context context, WorkerParameters params) { super(context, params); }

  static void schedule(Context context) {
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MarketplaceWeatherWorker.class, 30, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build();
    WorkManager.getInstance(context).enqueueUniquePeriodicWork("marketplace_weather", ExistingPeriodicWorkPolicy.KEEP, request);
  }

  @Override public Result doWork() {
    final CountDownLatch latch = new CountDownLatch(1);
    // A one-element array lets the lambda hand back its result; countDown after the write makes it
    // visible once await returns.
    final boolean[] success = new boolean[]{false};
    MarketplaceWeatherContextProvider.fetchLatestAsync(getApplicationContext(), false, ok -> {
      success[0] = ok;
      MarketplaceWidgetProvider.updateAll(getApplicationContext());
      latch.countDown();
    });
    try {
      // Waits at most 180 seconds, so a callback that never arrives gives retry rather than a hung
      // worker.
      if (!latch.await(180, TimeUnit.SECONDS)) return Result.retry();
      return success[0] ? Result.success() : Result.retry();
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching the exception cleared.
      Thread.currentThread().interrupt();
      return Result.retry();
    }
  }
}
