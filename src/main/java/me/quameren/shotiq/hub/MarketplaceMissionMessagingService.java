/*
 * Handles Firebase tokens and messages for Mission inbox updates. A refreshed token is saved. An
 * incoming message must pass four checks in order: push is configured and the sender matches, the
 * data kind is mission_inbox_updated with no notification payload, the device is signed in, and
 * the recipient ids match the registration. A message that passes updates the push stats and
 * queues one network-bound MarketplaceNoticeWorker job. Each outcome is logged as an event string,
 * and exceptions are logged and swallowed.
 */
package me.quameren.shotiq.hub;

import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public final class MarketplaceMissionMessagingService extends FirebaseMessagingService {
    /**
     * A failed save is logged, not thrown.
     */
    @Override public void onNewToken(String token) {
        try { MarketplacePush.saveToken(this, token); }
        catch (Exception error) { MarketplacePush.event(this, "TOKEN_REFRESH_FAILED"); }
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        try {
            if (!MarketplacePush.configured(this)
                || !MarketplacePush.SENDER.equals(message.getFrom())) {
                MarketplacePush.event(this, "MESSAGE_SOURCE_REJECTED");
                return;
            }
            Map<String, String> data = message.getData();
            // Only data-only messages are accepted. Any message carrying a notification payload is
            // rejected.
            if (!"mission_inbox_updated".equals(data.get("kind"))
                || message.getNotification() != null) {
                MarketplacePush.event(this, "MESSAGE_KIND_REJECTED");
                return;
            }
            if (!MarketplaceAnchorConfig.ready(this)) {
                MarketplacePush.event(this, "MESSAGE_SIGNED_OUT");
                return;
            }
            JSONObject identity = MarketplaceAnchorConfig.registration(this);
            // A missing data key yields null, which never equals the stored value, so the message
            // is rejected.
            for (String key : new String[]{"account_id","device_id","key_id"}) {
                if (!identity.getString(key).equals(data.get(key))) {
                    MarketplacePush.event(this, "MESSAGE_RECIPIENT_REJECTED");
                    return;
                }
            }
            long now = System.currentTimeMillis();
            // Reads push_count and writes it back plus one. apply() saves in the background.
            MarketplacePush.prefs(this).edit()
                .putLong("push_received_at", now)
                .putLong("push_sent_at", message.getSentTime())
                .putInt("push_count",
                    MarketplacePush.prefs(this).getInt("push_count", 0) + 1)
                .apply();
            Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest.Builder work = new OneTimeWorkRequest.Builder(
                MarketplaceNoticeWorker.class).setConstraints(constraints);
            // Expedited work is asked for only on SDK 31+ for high-priority messages. If the
            // expedited quota is used up, the job runs as normal work.
            if (Build.VERSION.SDK_INT >= 31
                && message.getPriority() == RemoteMessage.PRIORITY_HIGH) {
                work.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            }
            // Under one unique name, APPEND_OR_REPLACE chains a new check after any pending one,
            // and starts a fresh chain if the previous one failed or was cancelled.
            WorkManager.getInstance(this).enqueueUniqueWork(
                "marketplace_mission_push_inbox_r077", ExistingWorkPolicy.APPEND_OR_REPLACE,
                work.build());
            MarketplacePush.event(this, "INBOX_CHECK_ENQUEUED");
        } catch (Exception error) {
            MarketplacePush.event(this, "MESSAGE_PROCESSING_FAILED");
        }
    }
}
