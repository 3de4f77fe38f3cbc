package me.quameren.shotiq.hub;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The background inbox check: every 15 minutes (and on a Mission push) while signed in, saves the
 * inbox and posts notification 7101 when something changed. Sign-out cancels both.
 */
public final class MarketplaceNoticeWorker extends Worker {
  static final String WORK_NAME = "marketplace_inbox";
  static final int NOTIFICATION_ID = 7101;
  private static final String CHANNEL = "marketplace_inbox";

  public MarketplaceNoticeWorker(Context context, WorkerParameters params) { super(context, params); }

  static void schedule(Context context) {
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MarketplaceNoticeWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build();
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
  }

  /**
   * Notices are saved only when the registration is the same before and after the call, so a
   * sign-out or account change during the request stores nothing.
   */
  @Override public Result doWork() {
    Context c = getApplicationContext();
    if (!MarketplaceAnchorConfig.ready(c)) return Result.success();
    try {
      JSONObject before = MarketplaceAnchorConfig.registration(c);
      JSONObject inbox = MarketplaceMissionClient.call(c, "inbox", new JSONObject());
      JSONObject after = MarketplaceAnchorConfig.registration(c);
      for (String key : new String[]{"account_id", "device_id", "key_id"}) if (!before.optString(key).equals(after.optString(key))) return Result.success();
      int changed = MarketplaceNotices.save(c, inbox);
      MarketplaceWidgetProvider.updateAll(c);
      if (changed > 0) notifyInbox(c);
      return Result.success();
    } catch (Exception e) {
      return Result.retry();
    }
  }

  /** Opens the notices page (the hub's "notice" target) when tapped. Skipped without permission. */
  static void notifyInbox(Context context) {
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, MarketplaceI18n.t(context, "Notifications"), NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(context, MarketplaceHubActivity.class).putExtra("target", "notice").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent tap = PendingIntent.getActivity(context, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    int unread = MarketplaceNotices.unread(context);
    int notices = MarketplaceMissionNotices.count(context, "order") + MarketplaceMissionNotices.count(context, "trustee");
    manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.mpw_ic_hub_notice)
        .setContentTitle(MarketplaceI18n.t(context, "Notifications"))
        .setContentText(MarketplaceI18n.t(context, "Mission list") + ": " + unread + " · " + MarketplaceI18n.t(context, "Notifications") + ": " + notices)
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build());
  }
}
