/*
 * Obtains a Firebase Cloud Messaging token and keeps it in a private preferences file. `start`
 * initializes Firebase and checks that the default app carries this class's project, sender and
 * app ids. It then requests a token asynchronously, and `saveToken` stores the token with its
 * SHA-256 digest. Each step writes a `token_status` value, plus a `last_event` name with a
 * timestamp, and logs it. A saved token triggers `MarketplacePushBind.schedule`, which reads
 * `token`, `token_status` and `token_sha256` back from these same preferences.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

final class MarketplacePush {
    static final String PREFS = "marketplace_mission_push_r077", SENDER = "YOUR_GCM_SENDER_ID";
    static final String APP = "YOUR_FIREBASE_APP_ID", PROJECT = "YOUR_FIREBASE_PROJECT_ID";
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * Only the latest event survives, because each call overwrites `last_event` and `event_at`.
     */
    static void event(Context c, String name) { prefs(c).edit().putString("last_event", name).putLong("event_at", System.currentTimeMillis()).apply(); Log.i("SHOTIQ_PUSH_R077", name); }
    /**
     * Any exception counts as not configured, for example when no default FirebaseApp exists and
     * `getInstance` throws; all three ids must match exactly.
     */
    static boolean configured(Context c) {
        try { FirebaseApp app = FirebaseApp.getInstance();
            return PROJECT.equals(app.getOptions().getProjectId()) && SENDER.equals(app.getOptions().getGcmSenderId()) && APP.equals(app.getOptions().getApplicationId());
        } catch (Exception e) { return false; }
    }
    static void start(Context context) {
        // The application context is captured by the token callback, so it is used instead of the
        // caller's context, which may not outlive the request.
        Context c = context.getApplicationContext();
        try {
            FirebaseApp.initializeApp(c);
            // On a mismatch no token is requested and `token_status` stays `CONFIG_MISMATCH`.
            if (!configured(c)) { prefs(c).edit().putString("token_status", "CONFIG_MISMATCH").apply(); event(c, "CONFIG_MISMATCH"); return; }
            prefs(c).edit().putString("token_status", "REQUESTING").apply();
            // The listener fires later, so `token_status` reads `REQUESTING` until it does.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful()) saveToken(c, task.getResult());
                    else { prefs(c).edit().putString("token_status", "FAILED").apply(); event(c, "TOKEN_REQUEST_FAILED"); }
                } catch (Exception e) { event(c, "TOKEN_CALLBACK_FAILED"); }
            });
        } catch (Exception e) { prefs(c).edit().putString("token_status", "INIT_FAILED").apply(); event(c, "INIT_FAILED"); }
    }
    /**
     * The configuration is checked again here because this method can be called apart from
     * `start`; tokens that are null, empty or longer than 8192 characters are refused.
     */
    static synchronized void saveToken(Context c, String token) {
        if (!configured(c) || token == null || token.isEmpty() || token.length() > 8192) { event(c, "TOKEN_REJECTED"); return; }
        String hash; try { hash = HashUtil.sha256HexOfText(token); } catch (Exception e) { event(c, "TOKEN_HASH_FAILED"); return; }
        // With no earlier digest the default is "", so a first save always reports
        // `TOKEN_READY_CHANGED`.
        boolean changed = !hash.equals(prefs(c).getString("token_sha256", ""));
        prefs(c).edit().putString("token", token).putString("token_sha256", hash).putString("token_status", "READY")
            .putLong("token_checked_at", System.currentTimeMillis()).apply();
        event(c, changed ? "TOKEN_READY_CHANGED" : "TOKEN_READY");
        MarketplacePushBind.schedule(c);
    }
}
