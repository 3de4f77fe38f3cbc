/*
 * Builds device state for camera tests without going through the Mission screen. signIn imports a
 * device config carrying a random receipt key, and it does nothing when a config is already ready.
 * capture first calls signIn, because it reads the registration that the import leaves. It then
 * writes a Mission snapshot as the prepared capture context and opens a capture session. It
 * returns a CameraActivity intent carrying the ids.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.json.JSONObject;

/** A signed-in device and a Mission prepared online, as the Mission screen leaves them before it opens the camera. */
final class MarketplaceMissionFixture {
    private MarketplaceMissionFixture() {}

    static void signIn(Context context) throws Exception {
        // Returning early keeps an existing config and key, so repeated calls within one context
        // all use the same registration.
        if (MarketplaceAnchorConfig.ready(context)) return;
        // The key is 32 random bytes; its key_id below is the SHA-256 hex of the same bytes.
        byte[] receiptKey = new byte[32];
        new SecureRandom().nextBytes(receiptKey);
        MarketplaceAnchorConfig.importConfig(context, new JSONObject()
                .put("schema_version", "shotiq.marketplace.device-config.v1").put("account_id", "acct-test-1")
                .put("gateway_url", "https://gateway-primary.example")
                .put("receipt_public_key", new JSONObject().put("algorithm", "Ed25519").put("canonicalization", "shotiq.ascii-json.sorted.v1")
                        .put("public_key_b64url", MarketplaceAnchorProtocol.b64(receiptKey)).put("key_id", HashUtil.sha256HexOfBytes(receiptKey)))
                .toString());
    }

    /** The camera intent for a Mission whose capture window starts and ends the given seconds from now. */
    static Intent capture(Context context, long startInSeconds, long endInSeconds, int captureCount) throws Exception {
        signIn(context);
        // The boot_count setting is written before the prepared context is saved with the current
        // elapsed-realtime clock.
        Settings.Global.putInt(context.getContentResolver(), "boot_count", 1);
        // The id hashes only the start offset and capture count; for example start 60 and count 2
        // hash "mission-60-2", so two calls that differ only in end share one id.
        String missionId = "mission_" + HashUtil.sha256HexOfText("mission-" + startInSeconds + "-" + captureCount);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // Start and end are offsets from now in UTC; a negative start gives a window that is
        // already open.
        byte[] snapshot = new JSONObject().put("conditions", new JSONObject().put("title", "Test Mission")
                .put("start", now.plusSeconds(startInSeconds).toString()).put("end", now.plusSeconds(endInSeconds).toString())
                .put("capture_count", captureCount)).toString().getBytes(StandardCharsets.UTF_8);
        // Account, device and key ids are copied from the registration the config import produced,
        // so the prepared context matches this device.
        JSONObject registration = MarketplaceAnchorConfig.registration(context);
        JSONObject prepared = new JSONObject().put("schema_version", "shotiq.marketplace.capture-context.v1")
                .put("account_id", registration.getString("account_id")).put("device_id", registration.getString("device_id"))
                .put("key_id", registration.getString("key_id")).put("mission_id", missionId).put("prepared_at", now.toString())
                .put("snapshot_b64url", MarketplaceAnchorProtocol.b64(snapshot)).put("snapshot_sha256", HashUtil.sha256HexOfBytes(snapshot));
        // The prepared context is stored with the current elapsedRealtime alongside it.
        MarketplaceMissionCaptureStore.savePrepared(context, missionId, prepared, SystemClock.elapsedRealtime());
        // A new session id is opened for this Mission after its prepared context exists.
        String sessionId = MarketplaceMissionCaptureStore.newSession(context, missionId);
        // reporter_id, owner_key and user_mail all carry the account id from the registration.
        return new Intent(context, CameraActivity.class).putExtra("mission_id", missionId).putExtra("session_id", sessionId)
                .putExtra("reporter_id", registration.getString("account_id")).putExtra("owner_key", registration.getString("account_id"))
                .putExtra("user_mail", registration.getString("account_id"));
    }
}
