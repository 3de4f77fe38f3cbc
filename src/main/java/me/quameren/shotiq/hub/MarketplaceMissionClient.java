/*
 * Sends signed device requests to a fixed list of endpoints under ORIGIN. The envelope carries the
 * registration ids, a random request_id, issued_at in epoch seconds, and params as base64url JSON.
 * It is signed with a keystore ECDSA key over the canonical form of its sorted fields. The
 * response body is capped at 1 MiB and parsed as JSON. A non-200 status becomes HttpFailure, and a
 * result is returned only if the registration is unchanged after the call.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class MarketplaceMissionClient {
    /**
     * Used both for the request URL and for the Origin header.
     */
    static final String ORIGIN = "https://api.example";
    /**
     * One shared client for all calls. With redirects off, a 3xx response comes back as is and
     * fails the 200 check below.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
    /**
     * Carries the HTTP status so callers can branch on it.
     */
    static final class HttpFailure extends IllegalStateException {
        final int status; HttpFailure(int status, String detail){ super(detail); this.status = status; }
    }

    static JSONObject call(Context context, String action, JSONObject params) throws Exception {
        return callAt(context, "/api/device/missions", action, params);
    }

    static JSONObject callAt(Context context, String path, String action, JSONObject params) throws Exception {
        return callAtForRegistration(context, path, action, params, null);
    }

    /**
     * expectedRegistration is optional. When it is null, the check before sending is skipped.
     */
    static JSONObject callAtForRegistration(
        Context context, String path, String action, JSONObject params, JSONObject expectedRegistration
    ) throws Exception {
        // Exact matches only. Any other path throws before the registration is read or anything is
        // signed.
        if (!path.equals("/api/device/missions")
            && !path.equals("/api/device/submissions")
            && !path.equals("/api/device/transactions")
            && !path.equals("/api/device/listings")
            && !path.equals("/api/device/listing-transactions")
            && !path.equals("/api/device/shares")
            && !path.equals("/api/device/mission-push")) {
            throw new IllegalArgumentException("Unsupported Mission endpoint");
        }
        JSONObject reg = MarketplaceAnchorConfig.registration(context);
        if (expectedRegistration != null) {
            for (String key : new String[]{"account_id","device_id","key_id"}) {
                if (!reg.getString(key).equals(expectedRegistration.getString(key))) {
                    throw new IllegalStateException("Registration changed before request");
                }
            }
        }
        // TreeMap keeps keys sorted, so canonical() sees a fixed order. The signature is added to
        // the envelope afterwards and is not itself signed.
        Map<String, Object> signed = new TreeMap<>();
        signed.put("schema_version", "shotiq.marketplace.mission-device.v1");
        signed.put("action", action);
        signed.put("account_id", reg.getString("account_id"));
        signed.put("device_id", reg.getString("device_id"));
        signed.put("key_id", reg.getString("key_id"));
        signed.put("request_id", UUID.randomUUID().toString());
        signed.put("issued_at", Instant.now().getEpochSecond());
        signed.put("params_b64url", MarketplaceAnchorProtocol.b64(
            params.toString().getBytes(StandardCharsets.UTF_8)));
        JSONObject envelope = new JSONObject(signed);
        // Makes sure the key exists before it is used to sign.
        KeystoreSigner signer = new KeystoreSigner();
        signer.ensureKeyExists();
        envelope.put("signature", MarketplaceAnchorProtocol.b64(signer.signSha256WithEcdsa(
            MarketplaceAnchorProtocol.canonical(signed))));
        Request request = new Request.Builder().url(ORIGIN + path)
            .header("Origin", ORIGIN).post(RequestBody.create(envelope.toString(),
            MediaType.parse("application/json; charset=utf-8"))).build();
        try (Response response = HTTP.newCall(request).execute()) {
            if (response.body() == null) {
                throw new IllegalStateException("Empty Mission response");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[8192];
            while (true) {
                int read = in.read(buffer);
                if (read == -1) break;
                // The size is checked before each write. Holding 1,045,000 bytes with 8192 more
                // read gives 1,053,192, over 1,048,576, so the call throws. The body is parsed
                // before the status check, so a non-JSON error body throws a JSON error rather
                // than HttpFailure.
                if (out.size() + read > 1024 * 1024) {
                    throw new IllegalStateException("Mission response too large");
                }
                out.write(buffer, 0, read);
            }
            JSONObject result = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            if (response.code() != 200) {
                // Push endpoint failures use fixed text. The other endpoints pass on the server's
                // detail.
                throw new HttpFailure(response.code(), "HTTP " + response.code() + " · "
                    + (path.equals("/api/device/mission-push")
                       ? "Push request rejected"
                       : result.optString("detail", "Mission request failed")));
            }
            // Reads the registration again, so a sign-out or account switch during the call
            // discards the result.
            JSONObject currentRegistration = MarketplaceAnchorConfig.registration(context);
            for (String key : new String[]{"account_id","device_id","key_id"}) {
                if (!reg.getString(key).equals(currentRegistration.getString(key))) {
                    throw new IllegalStateException(MarketplaceI18n.t(context,
                        "Account changed. Refresh this screen."));
                }
            }
            return result;
        }
    }
}
