/*
 * Prepares a locally sealed original for sharing: it registers the share with the server, uploads
 * the file unless the server already has it, downloads the server-made export into a fresh cache
 * folder and checks that copy against the identities, sizes and hashes the server announced. Both
 * raw transfers use one shared client with long timeouts and no redirects. The registration read
 * at the start is compared again at the end, so an account, device or key change in between aborts
 * the share. A verified result is returned as Prepared and also queued as a usage event.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class MarketplaceShareClient {
    /**
     * 100 MiB, that is 104,857,600 bytes; it bounds both the uploaded original and the downloaded
     * copy.
     */
    static final long LIMIT = 100L * 1024L * 1024L;
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();

    /**
     * Each failed step throws, so the caller gets either a verified Prepared or an exception;
     * failures in the download stage also delete the partial copy.
     */
    static Prepared prepare(Context context, String id) throws Exception {
        int rotation = MarketplaceShareOrientation.get(context, id);
        JSONObject registration = MarketplaceAnchorConfig.registration(context);
        MobilCamVaultStore.SealedEvidence local = MobilCamVaultStore.getSealedEvidence(context, id);
        JSONObject meta = MarketplaceAnchorConfig.read(local.metaFile), seal = MarketplaceAnchorConfig.read(local.sealFile);
        // The receipt is kept so its signature can be compared with the one the server returns for
        // the download.
        JSONObject receipt = MarketplaceAnchorStore.requireSubmissionReady(context, id);
        // Empty originals and originals over LIMIT are rejected before any network call.
        if (local.originalFile.length() <= 0 || local.originalFile.length() > LIMIT) throw new IllegalStateException(MarketplaceI18n.t(context, "Share files up to 100 MiB."));
        // The seal is copied and sent without vault_record_hash, which travels separately as
        // seal_hash; the loaded seal itself stays unchanged.
        JSONObject record = new JSONObject(seal.toString()); record.remove("vault_record_hash");
        // Meta and record are JCS-canonicalized before base64url encoding, so the sent bytes do
        // not depend on JSON key order.
        JSONObject prepare = new JSONObject().put("original_id", id)
                .put("meta_utf8_b64url", MarketplaceAnchorProtocol.b64(JcsCanonicalizer.canonicalize(meta).getBytes(StandardCharsets.UTF_8)))
                .put("record_utf8_b64url", MarketplaceAnchorProtocol.b64(JcsCanonicalizer.canonicalize(record).getBytes(StandardCharsets.UTF_8)))
                .put("seal_hash", seal.getString("vault_record_hash")).put("agreed_share", true).put("share_rotation", rotation);
        JSONObject upload = MarketplaceMissionClient.callAt(context, "/api/device/shares", "share_prepare", prepare);
        // When the server reports already_uploaded the upload is skipped; otherwise it must name
        // exactly the fixed upload path the request below uses with the returned token.
        if (!upload.optBoolean("already_uploaded")) {
            if (!"/api/device/shares/upload".equals(upload.getString("upload_path"))) throw new IllegalStateException("Unexpected upload path");
            Request request = new Request.Builder().url("https://share-service.example/api/device/shares/upload")
                    .header("Origin", "https://share-service.example").header("X-MP-Upload-Token", upload.getString("upload_token"))
                    .post(RequestBody.create(local.originalFile, MediaType.parse(meta.getString("mime_type")))).build();
            try (Response response = HTTP.newCall(request).execute()) {
                if (response.body() == null) throw new IllegalStateException("Empty share response");
                JSONObject result = new JSONObject(new String(MarketplaceAnchorStore.boundedRead(response.body().byteStream(), 65_536), StandardCharsets.UTF_8));
                // The status is checked after parsing so the server's detail can go into the
                // message; a body that is not JSON throws a parse error instead.
                if (response.code() != 200 || !result.optBoolean("uploaded")) throw new IllegalStateException("HTTP " + response.code() + " · " + result.optString("detail", "Share upload failed"));
            }
        }
        JSONObject download = MarketplaceMissionClient.callAt(context, "/api/device/shares", "share_download", new JSONObject().put("original_id", id).put("share_rotation", rotation));
        // The rotation echoed back must equal the one sent; a mismatch means the orientation
        // setting changed between the two calls.
        if (download.getInt("share_rotation") != rotation) throw new IllegalStateException("Share orientation changed; retry");
        String atid = download.getString("atid"), mime = download.getString("mime_type"), url = download.getString("verify_url");
        // The atid must be ten base32 characters, the verify URL must equal the locally derived
        // one, the download path must be the fixed one, and the original hash and receipt
        // signature must match local data.
        if (!atid.matches("[A-Z2-7]{10}") || !url.equals(MarketplaceQRPolicy.urlForId(atid)) || !"/api/device/shares/download".equals(download.getString("download_path")) || !meta.getString("asset_sha256").equals(download.getString("original_sha256")) || !receipt.getString("signature").equals(download.getJSONObject("receipt").getString("signature")))
            throw new IllegalStateException("Share verification identity mismatch");
        // Only these six MIME types map to an extension; any other is rejected before anything is
        // written.
        String ext = switch (mime) { case "image/jpeg" -> "jpg"; case "image/png" -> "png"; case "video/mp4" -> "mp4"; case "audio/mp4" -> "m4a"; case "audio/aac" -> "aac"; case "audio/wav" -> "wav"; default -> throw new IllegalStateException("Unsupported share type"); };
        File root = new File(context.getCacheDir(), "marketplace_shares");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Share cache unavailable");
        // A random UUID folder per call keeps repeated or concurrent shares from overwriting each
        // other's copies.
        File folder = new File(root, UUID.randomUUID().toString()); if (!folder.mkdirs()) throw new IOException("Share cache unavailable");
        File copy = new File(folder, "SHOTIQ_QR_" + atid + "." + ext);
        Request downloadRequest = new Request.Builder().url("https://share-service.example/api/device/shares/download")
                .header("Origin", "https://share-service.example").header("X-MP-Download-Token", download.getString("download_token")).get().build();
        try (Response response = HTTP.newCall(downloadRequest).execute()) {
            if (response.code() != 200 || response.body() == null) throw new IllegalStateException("HTTP " + response.code() + " · Share download failed");
            MessageDigest hash = MessageDigest.getInstance("SHA-256"); long total = 0; byte[] b = new byte[32768]; int n;
            try (InputStream input = response.body().byteStream(); OutputStream output = new FileOutputStream(copy)) {
                // The running total is checked against both LIMIT and the announced export_bytes,
                // so an oversized body stops early instead of filling the cache.
                while ((n = input.read(b)) != -1) { total += n; if (total > LIMIT || total > download.getLong("export_bytes")) throw new IOException("Share download too large"); hash.update(b, 0, n); output.write(b, 0, n); }
            }
            StringBuilder digest = new StringBuilder(); for (byte value : hash.digest()) digest.append(String.format(Locale.US, "%02x", value & 255));
            // The digest is lowercase two-digit hex per byte (0x0A gives "0a") and must equal
            // export_sha256 exactly, with the byte count equal to export_bytes.
            if (total != download.getLong("export_bytes") || !digest.toString().equals(download.getString("export_sha256"))) throw new IOException("Share copy hash verification failed");
            JSONObject currentRegistration = MarketplaceAnchorConfig.registration(context);
            for (String key : new String[]{"account_id", "device_id", "key_id"}) if (!registration.getString(key).equals(currentRegistration.getString(key))) throw new IOException("Account changed while preparing share");
            // The download response is kept as verification.json, minus the download token.
            JSONObject evidence = new JSONObject(download.toString()); evidence.remove("download_token");
            MarketplaceAnchorConfig.write(new File(folder, "verification.json"), evidence);
            Prepared prepared = new Prepared(copy, mime, atid, url, id, registration, download.getString("export_sha256"));
            // enqueue logs its own failures instead of throwing, so queuing problems do not fail a
            // finished share.
            MarketplaceShareUsage.enqueue(context, prepared, "COPY_RECEIVED", "NONE");
            return prepared;
        } catch (Exception e) {
            // Removes the copy and then its folder; the folder deletion only succeeds once the
            // folder is empty.
            copy.delete(); folder.delete(); throw e;
        }
    }

    /**
     * Holds the verified copy and its identities; registration is the snapshot from the start of
     * prepare(), which usage reporting compares against later.
     */
    static final class Prepared {
        final File file; final String mime, atid, verifyUrl, originalId, exportHash; final JSONObject registration;
        Prepared(File f, String m, String a, String v, String id, JSONObject r, String h) { file = f; mime = m; atid = a; verifyUrl = v; originalId = id; registration = r; exportHash = h; }
    }
}
