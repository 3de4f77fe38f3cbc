/*
 * A WorkManager worker that makes sure the server holds the current push token for the current
 * anchor registration (account, device and key ids). `schedule` reduces the registration and token
 * digest to one fingerprint. It returns early if that fingerprint was bound less than 15 minutes
 * ago or queued less than a minute ago; otherwise it enqueues unique, network-constrained work.
 * `doWork` asks for `push_status` and sends `push_bind` when the status does not match,
 * re-checking registration and token after each network call. It then stores the bound fingerprint
 * and `checked_at`, which keeps later `schedule` calls quiet. Outcomes are written as `status` in
 * this class's own preferences.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class MarketplacePushBind extends Worker {
    /**
     * `PREFS` is the binding preferences file and `PATH` is the endpoint used for both the status
     * call and the bind call.
     */
    static final String PREFS = "marketplace_mission_push_binding_r081", PATH = "/api/device/mission-push";
    private static final String WORK = "marketplace_mission_push_binding_r081";
    /**
     * Fifteen minutes, or 900,000 ms.
     */
    private static final long FRESH_MS = 15L * 60L * 1000L;
    public MarketplacePushBind(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    static void event(Context c, String name) { prefs(c).edit().putString("status", name).putLong("event_at", System.currentTimeMillis()).apply(); Log.i("SHOTIQ_PUSH_BIND_R081", name); }
    /**
     * Joins the three ids with "|". A missing key throws `JSONException`, so a registration or
     * status without ids is treated as a failure by every caller.
     */
    static String identity(JSONObject r) throws Exception { return r.getString("account_id") + "|" + r.getString("device_id") + "|" + r.getString("key_id"); }
    /**
     * Returns the stored token only if Firebase still matches, the status is `READY`, the token is
     * 20 to 4096 characters from the allowed set, and its digest equals the stored `token_sha256`;
     * otherwise it throws.
     */
    static String token(Context c) throws Exception {
        SharedPreferences p = MarketplacePush.prefs(c); String t = p.getString("token", "");
        if (!MarketplacePush.configured(c) || !"READY".equals(p.getString("token_status", "")) || !t.matches("[A-Za-z0-9:._-]{20,4096}")
                || !HashUtil.sha256HexOfText(t).equals(p.getString("token_sha256", ""))) throw new IllegalStateException("Push token not ready");
        return t;
    }
    /**
     * Detects a registration or token that changed while a network call was in flight.
     * `capturedToken` is the value read at the start of `doWork`.
     */
    static boolean current(Context c, JSONObject reg, String capturedToken) throws Exception {
        return MarketplaceAnchorConfig.ready(c) && identity(reg).equals(identity(MarketplaceAnchorConfig.registration(c)))
            && capturedToken.equals(token(c));
    }
    /**
     * A missing `checked_at` defaults to 0, which makes the age huge and so stale. A negative age
     * from a clock set back is also stale. Example: bound 10 minutes ago gives 600,000 < 900,000,
     * so fresh.
     */
    static boolean fresh(SharedPreferences p, String fingerprint, long now) {
        long age = now - p.getLong("checked_at", 0);
        return fingerprint.equals(p.getString("bound_fingerprint", "")) && age >= 0 && age < FRESH_MS;
    }
    static synchronized void schedule(Context context) {
        Context c = context.getApplicationContext();
        try {
            if (!MarketplaceAnchorConfig.ready(c)) return;
            // If the token is not ready this throws, the catch below swallows it, and nothing is
            // queued until `saveToken` calls again.
            String token = token(c), registration = identity(MarketplaceAnchorConfig.registration(c));
            // Binding is keyed on the registration identity plus the token digest
            String fingerprint = HashUtil.sha256HexOfText(registration + "|" + HashUtil.sha256HexOfText(token));
            SharedPreferences p = prefs(c); long now = System.currentTimeMillis();
            if (fresh(p, fingerprint, now)) return;
            // Debounces repeated calls: the same fingerprint queued under 60,000 ms ago is not
            // queued again.
            long since = now - p.getLong("queued_at", 0);
            if (fingerprint.equals(p.getString("queued_fingerprint", "")) && since >= 0 && since < 60_000L) return;
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(MarketplacePushBind.class).setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build();
            // `APPEND_OR_REPLACE` chains this request after any pending run of the same unique
            // name, or starts a new chain if the previous one failed or was cancelled.
            WorkManager.getInstance(c).enqueueUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, job);
            p.edit().putString("queued_fingerprint", fingerprint).putLong("queued_at", now).apply();
        } catch (Exception ignored) {}
    }
    /**
     * Ends this run as a success so it does not retry with stale values, and lets `schedule` queue
     * a run built from the new registration or token.
     */
    private Result changed(Context c) { event(c, "IDENTITY_OR_TOKEN_CHANGED"); schedule(c); return Result.success(); }
    @NonNull @Override public Result doWork() {
        // Without a registration there is nothing to bind, and returning success avoids pointless
        // retries.
        Context c = getApplicationContext(); if (!MarketplaceAnchorConfig.ready(c)) return Result.success();
        try {
            JSONObject reg = MarketplaceAnchorConfig.registration(c); String token = token(c), tokenHash = HashUtil.sha256HexOfText(token), identity = identity(reg);
            String fingerprint = HashUtil.sha256HexOfText(identity + "|" + tokenHash); SharedPreferences p = prefs(c); long now = System.currentTimeMillis();
            if (fresh(p, fingerprint, now)) return Result.success();
            event(c, "CHECKING");
            // Asks the server first, so an existing matching binding costs no bind request.
            JSONObject status = MarketplaceMissionClient.callAtForRegistration(c, PATH, "push_status", new JSONObject(), reg);
            if (!current(c, reg, token)) return changed(c);
            if (!matches(status, reg, tokenHash)) {
                // The server version must be a non-negative whole number
                Object version = status.opt("version"); if (!(version instanceof Number) || ((Number) version).doubleValue() != ((Number) version).longValue() || ((Number) version).longValue() < 0) throw new IllegalStateException("Push status invalid");
                // Example: a version of 3.0 is sent as 3, while 3.5 or -1 was already rejected
                // above. The bind carries that version back with the raw token and this app's
                // Firebase ids.
                JSONObject params = new JSONObject().put("version", ((Number) version).longValue()).put("token", token).put("project_id", MarketplacePush.PROJECT)
                    .put("sender_id", MarketplacePush.SENDER).put("app_id", MarketplacePush.APP).put("package_name", "com.example.marketplace.app");
                // The re-check sits between the two network calls, so a token replaced during
                // `push_status` is never bound.
                if (!current(c, reg, token)) return changed(c); status = MarketplaceMissionClient.callAtForRegistration(c, PATH, "push_bind", params, reg);
            }
            if (!current(c, reg, token)) return changed(c);
            // The bind response must itself match; otherwise the exception falls into the generic
            // retry below.
            if (!matches(status, reg, tokenHash)) throw new IllegalStateException("Push binding not confirmed");
            // The server version is read from whichever response confirmed the binding.
            p.edit().putString("bound_fingerprint", fingerprint).putString("account_id", reg.getString("account_id")).putString("device_id", reg.getString("device_id"))
                .putString("key_id", reg.getString("key_id")).putString("token_sha256", tokenHash).putLong("server_version", status.getLong("version"))
                .putLong("checked_at", System.currentTimeMillis()).apply(); event(c, "BOUND"); return Result.success();
        } catch (MarketplaceMissionClient.HttpFailure e) {
            // These codes end the work with `failure`, and no retry follows. Any other HTTP status
            // retries with the exponential backoff set in `schedule`, starting at 30 seconds.
            if (e.status == 401 || e.status == 403 || e.status == 422) { event(c, "AUTHORIZATION_OR_CONFIG_REJECTED"); return Result.failure(); }
            event(c, e.status == 409 ? "BINDING_CONFLICT_RETRY" : "SERVER_RETRY"); return Result.retry();
        } catch (Exception e) { event(c, "BINDING_RETRY"); return Result.retry(); }
    }
    /**
     * A status of version 0 passes the earlier non-negative check but never matches here, because
     * the version must be positive. A status missing any id makes `identity` throw rather than
     * return false.
     */
    static boolean matches(JSONObject status, JSONObject reg, String tokenHash) throws Exception {
        return status.optBoolean("registered", false) && tokenHash.equals(status.optString("token_sha256", ""))
            && identity(reg).equals(identity(status)) && status.getLong("version") > 0;
    }
}
