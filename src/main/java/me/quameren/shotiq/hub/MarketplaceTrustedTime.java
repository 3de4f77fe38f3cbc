/*
 * Keeps a signed UTC sample from the platform's time endpoint in SharedPreferences and derives a
 * corrected clock from it via elapsed realtime. syncAsync runs sync on a single worker thread and
 * merges overlapping requests into one callback list. When a sync finishes, widgets are updated
 * and the callbacks run on the main thread. A default-network callback starts a sync when a
 * validated network appears. valid, now, uncertainty, details and evidence read the stored sample,
 * which counts only for 15 minutes within the same boot; otherwise now falls back to the phone
 * clock.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class MarketplaceTrustedTime {
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("marketplace_trusted_time_r028", Context.MODE_PRIVATE); }
    private static int boot(Context c) { return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
    /**
     * Milliseconds since the sample was stored, or -1 if there is no sample, the boot count is
     * unavailable, or the device rebooted since. It does not apply the 15-minute limit that valid
     * does.
     */
    private static synchronized long age(Context c) { SharedPreferences p = prefs(c); long e = p.getLong("elapsed", -1); return e < 0 || boot(c) < 0 || p.getInt("boot", -2) != boot(c) ? -1 : SystemClock.elapsedRealtime() - e; }
    static synchronized boolean valid(Context c) { SharedPreferences p = prefs(c); return MarketplaceTimeWindow.valid(p.getLong("utc", 0), p.getLong("elapsed", -1), SystemClock.elapsedRealtime(), p.getInt("boot", -2), boot(c)); }
    /**
     * Stored UTC already includes half the round trip; adding the sample's age projects it
     * forward. Example: sample age 30,000 ms gives stored utc + 30,000.
     */
    static synchronized long now(Context c) { return valid(c) ? prefs(c).getLong("utc", 0) + age(c) : System.currentTimeMillis(); }
    static synchronized String status(Context c) { return MarketplaceI18n.t(c, valid(c) ? "Trusted Time · Synced" : prefs(c).contains("utc") ? "Trusted Time · Refresh required" : "Trusted Time · Not synced"); }
    /**
     * Stored base uncertainty plus 50 ppm drift of the sample age, rounded up. Example: age
     * 600,000 ms → (30,000,000 + 999,999) / 1,000,000 = 30 ms added.
     */
    static synchronized long uncertainty(Context c) { return prefs(c).getLong("uncertainty", 0) + (Math.max(0, age(c)) * 50L + 999999L) / 1000000L; }
    static synchronized String details(Context c) {
        if (!valid(c)) return status(c) + "\n" + MarketplaceI18n.t(c, "Phone time (not synchronized)") + (prefs(c).contains("sample_utc") ? "\n" + MarketplaceI18n.t(c, "Last sync: ") + DateFormat.getDateTimeInstance().format(new Date(prefs(c).getLong("sample_utc", 0))) : "");
        // "Last sync" shows the server's raw utc_ms, without the round-trip correction. Phone
        // difference is the corrected clock minus phone time, in signed seconds.
        return MarketplaceI18n.t(c, "Source: SHOTIQ Platform UTC") + "\n" + MarketplaceI18n.t(c, "Last sync: ") + DateFormat.getDateTimeInstance().format(new Date(prefs(c).getLong("sample_utc", 0))) + "\n" + MarketplaceI18n.t(c, "Phone difference: ") + String.format(Locale.US, "%+.3f s", (now(c) - System.currentTimeMillis()) / 1000.0) + "\n" + MarketplaceI18n.t(c, "Estimated uncertainty: ") + "±" + String.format(Locale.US, "%.3f s", uncertainty(c) / 1000.0);
    }
    static synchronized JSONObject evidence(Context c) throws Exception {
        // Built at seal time. When unsynced, only schema and status are recorded; the estimate and
        // the stored signed response are added only while the sample is valid.
        JSONObject o = new JSONObject(); o.put("schema", "shotiq.capture-time-context.v1"); o.put("status", valid(c) ? "SYNCED" : "UNSYNCED"); o.put("recorded_at_seal", true);
        if (valid(c)) { SharedPreferences p = prefs(c); o.put("estimated_utc_ms", now(c)); o.put("estimated_uncertainty_ms", uncertainty(c)); o.put("sample_age_ms", age(c)); o.put("signed_sample", new JSONObject(p.getString("sample", "{}"))); }
        return o;
    }
    /**
     * observing, syncing, callbacks and lastAttempt are guarded by the class lock; lastSuccess is
     * volatile because the worker writes it outside that lock.
     */
    private static boolean observing;
    private static boolean syncing; private static final List<Runnable> callbacks = new ArrayList<>();
    private static long lastAttempt = -1;
    /**
     * Registers one callback per process. If registration throws, observing stays false and the
     * next syncAsync tries again.
     */
    private static synchronized void observe(Context c) {
        if (observing) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                private boolean connected;
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    boolean good = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    // Only a change from not-validated to validated starts a sync. Clearing
                    // lastAttempt lifts the 60-second throttle, but a still-valid sample still
                    // skips the sync since force is false.
                    if (good && !connected) { connected = true; synchronized (MarketplaceTrustedTime.class) { lastAttempt = -1; } syncAsync(c, false, null); } else if (!good) connected = false;
                }
                @Override public void onLost(Network network) { connected = false; }
            });
            observing = true;
        } catch (Exception ignored) {}
    }
    private static volatile boolean lastSuccess;
    static boolean lastSyncSucceeded() { return lastSuccess; }
    static synchronized void syncAsync(Context ctx, boolean force, Runnable done) {
        final Context c = ctx.getApplicationContext();
        observe(c);
        long now = SystemClock.elapsedRealtime();
        // While a sync is running, new callers just queue their callback for that run's
        // completion.
        if (syncing) { if (done != null) callbacks.add(done); return; }
        // Unless forced, skips the network when the sample is valid or the last attempt was under
        // 60 s ago, but still runs done on the main thread.
        if (!force && (valid(c) || (lastAttempt >= 0 && now - lastAttempt < 60000))) {
            if (done != null) new Handler(Looper.getMainLooper()).post(done); return; }
        syncing = true; lastAttempt = now; if (done != null) callbacks.add(done);
        WORK.execute(() -> { try { sync(c); lastSuccess = true; } catch (Exception ignored) { lastSuccess = false; } finally {
            final List<Runnable> ready;
            // Callbacks are copied and cleared under the lock, so requests arriving after this
            // point start a fresh sync.
            synchronized (MarketplaceTrustedTime.class) { syncing = false; ready = new ArrayList<>(callbacks); callbacks.clear(); }
            new Handler(Looper.getMainLooper()).post(() -> { MarketplaceWidgetProvider.updateAll(c); for (Runnable r : ready) r.run(); });
        } });
    }
    private static void sync(Context c) throws Exception {
        // Random 32-hex-digit nonce that the signed payload must echo back, tying the response to
        // this request.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        JSONObject pin;
        try (InputStream in = c.getAssets().open("trusted-time-public-r028.json")) {
            // Reads the pinned key file with a single read into 8 KiB; an empty result or a full
            // buffer is rejected rather than parsed.
            byte[] b = new byte[8192]; int n = in.read(b);
            if (n <= 0 || n == b.length) throw new Exception("Invalid time pin");
            pin = new JSONObject(new String(b, 0, n, StandardCharsets.UTF_8));
        }
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).callTimeout(8, TimeUnit.SECONDS).build();
        // Boot count and start time are captured before the request so the round trip and reboot
        // checks cover the whole call.
        int bc = boot(c); long t0 = SystemClock.elapsedRealtime();
        try (Response r = http.newCall(new Request.Builder().url("https://marketplace.example/api/public/time?nonce=" + nonce).header("Cache-Control", "no-cache").build()).execute()) {
            if (r.code() != 200 || r.body() == null) throw new Exception("Time unavailable");
            ByteArrayOutputStream out = new ByteArrayOutputStream(); InputStream in = r.body().byteStream(); byte[] b = new byte[1024]; int n;
            // Stops reading once the body would pass 8,192 bytes.
            while ((n = in.read(b)) != -1) { if (out.size() + n > 8192) throw new Exception("Oversize sample"); out.write(b, 0, n); }
            byte[] raw = out.toByteArray();
            JSONObject o = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            long end = SystemClock.elapsedRealtime();
            long rtt = end - t0;
            // Samples with a round trip over 2 s, or taken across a reboot, are discarded.
            if (rtt < 0 || rtt > 2000 || bc < 0 || bc != boot(c)) throw new Exception("Unreliable time sample");
            byte[] key = decode(pin.getString("public_key_spki_b64url"));
            byte[] payload = decode(o.getString("payload_b64url"));
            // The pinned key id is the SHA-256 of the bundled public key.
            String kid = hex(MessageDigest.getInstance("SHA-256").digest(key));
            if (!kid.equals(pin.getString("key_id"))) throw new Exception("Invalid pin");
            if (!MarketplaceTimeSignature.verify(key, payload, decode(o.getString("signature_b64url")))) throw new Exception("Invalid time signature");
            JSONObject s = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // Besides nonce and key id, the payload must declare the 900,000 ms validity and 1,000
            // ms precision floor that MarketplaceTimeWindow and the uncertainty formula assume.
            if (!nonce.equals(s.getString("nonce")) || !kid.equals(s.getString("key_id")) || !"shotiq.platform-time.v1".equals(s.getString("schema")) || s.getLong("valid_for_ms") != 900000L || s.getLong("precision_floor_ms") != 1000 || s.getLong("utc_ms") <= 0) throw new Exception("Invalid time sample");
            // Example: utc_ms X and rtt 400 store utc X + 200 and uncertainty 401 / 2 + 1000 =
            // 1,200 ms, anchored to the end elapsed time. commit writes synchronously under the
            // class lock.
            synchronized (MarketplaceTrustedTime.class) { prefs(c).edit().putLong("utc", s.getLong("utc_ms") + rtt / 2).putLong("sample_utc", s.getLong("utc_ms")).putLong("elapsed", end).putInt("boot", bc).putLong("uncertainty", (rtt + 1) / 2 + 1000).putString("sample", o.toString()).commit(); }
        }
    }
    /**
     * Base64url without padding or line wrapping, used for the pinned key, payload and signature.
     */
    private static byte[] decode(String s) { return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
    /**
     * Lowercase hex, two digits per byte; masking with 255 stops negative bytes from
     * sign-extending.
     */
    private static String hex(byte[] b) { StringBuilder x = new StringBuilder(); for (byte v : b) x.append(String.format(Locale.US, "%02x", v & 255)); return x.toString(); }
}
