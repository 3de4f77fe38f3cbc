/*
 * Keeps the device's marketplace configuration as a JSON file in app-private storage, checks its
 * schema, account ID and receipt key on every load, and builds the public registration record from
 * it. importConfig validates the new text, archives the previous account's file when the account
 * changes, writes the new file and clears the signed_out flag. load refuses while that flag is set
 * and validates again after each read, so ready() and registration() fail for a missing, altered
 * or signed-out configuration. ownsPhoto compares the current registration with the IDs sealed
 * alongside a photo. Every static synchronized method locks the class, so an import's read,
 * archive and write steps cannot interleave with another read or write.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MarketplaceAnchorConfig {
    private MarketplaceAnchorConfig() {}
    /**
     * Everything this class stores lives under this folder inside getFilesDir(), which other apps
     * cannot read.
     */
    static File root(Context context) { return new File(context.getFilesDir(), "marketplace_anchor"); }
    static File configFile(Context context) { return new File(root(context), "config.json"); }
    /** Synchronized with write: AtomicFile's read deletes a new file still being written, which would drop that write. */
    static synchronized JSONObject read(File file) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        return new JSONObject(new String(atomic.readFully(), StandardCharsets.UTF_8));
    }
    static synchronized void write(File file, JSONObject value) throws Exception {
        File directory = file.getParentFile();
        // The folder is checked or created before AtomicFile starts, so a failure here throws
        // without leaving a half-written file.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) throw new IllegalStateException("Local persistence unavailable");
        // AtomicFile writes to a side file and finishWrite swaps it in, so readers see either the
        // whole old JSON or the whole new JSON.
        AtomicFile atomic = new AtomicFile(file); FileOutputStream out = atomic.startWrite();
        try { out.write(value.toString().getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(out); }
        catch (Exception error) { atomic.failWrite(out); throw error; }
    }
    static JSONObject load(Context context) throws Exception {
        // The signed_out flag is checked before the file is read, so a valid config on disk is
        // still refused after sign-out.
        if (context.getSharedPreferences("marketplace_account", Context.MODE_PRIVATE).getBoolean("signed_out", false)) throw new IllegalStateException(MarketplaceI18n.t(context,"Sign in to use this device."));
        JSONObject value = read(configFile(context)); validate(value); return value;
    }
    /**
     * Any failure counts as not ready: no file, bad JSON, a failed check or the signed_out flag.
     */
    public static boolean ready(Context context) { try { load(context); return true; } catch (Exception ignored) { return false; } }
    public static synchronized void importConfig(Context context, String text) throws Exception {
        // This counts UTF-16 chars, not bytes, so it bounds the string before parsing.
        if (text.length() > 8192) throw new IllegalArgumentException("Config too large");
        JSONObject value = new JSONObject(text); validate(value);
        // On a first import there is no file yet, so nothing is archived.
        if (configFile(context).isFile()) {
            JSONObject old = read(configFile(context));
            // Keep the previous account's configuration when switching accounts
            if (!old.getString("account_id").equals(value.getString("account_id"))) {
                // The archive is named by the SHA-256 hex of the old account ID, so each account
                // keeps one archive and a later switch away from it overwrites it. It is written
                // before the new config, so a failed archive write leaves the current config in
                // place.
                File archive = new File(new File(root(context), "account_configs"), HashUtil.sha256HexOfText(old.getString("account_id")) + ".json");
                write(archive, old);
            }
        }
        write(configFile(context), value);
        // commit() is synchronous, so a load() right after import already sees the cleared flag;
        // it runs only if the config write succeeded.
        context.getSharedPreferences("marketplace_account", Context.MODE_PRIVATE).edit().putBoolean("signed_out", false).commit();
    }
    static void validate(JSONObject value) throws Exception {
        // getString throws JSONException on a missing field, so absent fields fail the same way as
        // wrong ones.
        if (!"shotiq.marketplace.device-config.v1".equals(value.getString("schema_version"))) throw new IllegalArgumentException("Config schema mismatch");
        // 1 to 128 chars, first one letter or digit; "team:01" passes, "_team" and "" fail.
        if (!value.getString("account_id").matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) throw new IllegalArgumentException("Invalid account ID");
        // Only the known gateway endpoints are accepted
        if (!(value.getString("gateway_url").equals("https://gateway-primary.example") || value.getString("gateway_url").equals("https://gateway-secondary.example"))) throw new IllegalArgumentException("Unexpected Marketplace Gateway URL");
        JSONObject key = value.getJSONObject("receipt_public_key");
        byte[] raw = MarketplaceAnchorProtocol.unb64(key.getString("public_key_b64url"));
        // The key must decode to exactly 32 bytes, and key_id must equal the SHA-256 hex of those
        // bytes, so the ID cannot point to a different key.
        if (raw.length != 32 || !"Ed25519".equals(key.getString("algorithm")) || !"shotiq.ascii-json.sorted.v1".equals(key.getString("canonicalization")) || !HashUtil.sha256HexOfBytes(raw).equals(key.getString("key_id"))) throw new IllegalArgumentException("Receipt public key invalid");
    }
    static boolean ownsPhoto(Context context, String photoId) {
        try {
            // Any error, such as no sealed evidence, no seed file or a signed-out device, makes
            // this return false.
            File seed = new File(MobilCamVaultStore.getSealedEvidence(context, photoId).evidenceDir, "marketplace_anchor_seed.json");
            JSONObject sealed = read(seed).getJSONObject("request_base"); JSONObject current = registration(context);
            for (String field : new String[]{"account_id", "device_id", "key_id"}) if (!current.getString(field).equals(sealed.getString(field))) return false;
            return true;
        } catch (Exception ignored) { return false; }
    }
    public static JSONObject registration(Context context) throws Exception {
        // The keystore key is created if absent before its public key is read, so the first
        // registration on a device also generates its key.
        JSONObject config = load(context); KeystoreSigner signer = new KeystoreSigner(); signer.ensureKeyExists();
        byte[] spki = MarketplaceAnchorProtocol.unb64(signer.getPublicKeySpkiBase64Url());
        // key_id here is the SHA-256 hex of the device's SPKI bytes; the record carries only IDs
        // and the public key.
        return new JSONObject().put("schema_version", "shotiq.marketplace.device-registration.v1").put("account_id", config.getString("account_id")).put("device_id", MobilCamOperatorStore.getOrCreateDeviceId(context)).put("key_id", HashUtil.sha256HexOfBytes(spki)).put("public_key_spki_b64url", MarketplaceAnchorProtocol.b64(spki));
    }
}
