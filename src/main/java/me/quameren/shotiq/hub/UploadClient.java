/*
 * Wraps one HTTP server's JSON API for the app: fetching the latest mission, opening a session and
 * drawing capture tokens, registering a public key, uploading captured files with their metadata,
 * looking up verify links by ATID, and listing, fetching and deleting receipts. Each public call
 * builds an OkHttp request against the normalized base URL and runs it synchronously. It reads the
 * whole body as text, checks the HTTP status and the JSON "ok" flag, and packs the outcome into a
 * small result object. Every method returns a result instead of throwing; failures carry a message
 * that starts with "HTTP", "NG" or "EX", or a fixed reason. The ids chain from call to call: a
 * mission id feeds startSession, whose session_id feeds nextCapture.
 */
package me.quameren.shotiq.hub;

import android.util.Log;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold no per-call state, only the base URL and one OkHttpClient shared by every
 * request, so one instance can serve repeated calls.
 */
public class UploadClient {
    private static final String TAG = "UploadClient";
    /**
     * Carries no charset parameter; every JSON body below is turned into UTF-8 bytes explicitly
     * before it is wrapped.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    /**
     * Scheme and authority only, prefixed to every request path; rawBaseUrl is kept just for log
     * lines.
     */
    private final String baseUrl;
    private final String rawBaseUrl;
    private final OkHttpClient http;

    /**
     * A null base becomes "", so requests then go to a bare path such as "/api/v1/missions", and
     * OkHttp rejects that as an invalid URL inside each call's try block.
     */
    public UploadClient(String baseUrl) {
        this.rawBaseUrl = trimSlash(baseUrl);
        this.baseUrl = normalizeApiBaseUrl(this.rawBaseUrl);
        // A connect gets 30 s, each read or write gets 180 s of inactivity, and the whole call,
        // including any retries, is capped at 240 s.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .callTimeout(240, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // Logs whether normalization changed the address, which shows when a configured path
        // prefix was dropped.
        if (!this.rawBaseUrl.equals(this.baseUrl)) {
            Log.i(TAG, "API_BASE_NORMALIZED raw=" + this.rawBaseUrl + " normalized=" + this.baseUrl);
        } else {
            Log.i(TAG, "API_BASE=" + this.baseUrl);
        }
    }

    /**
     * Trims whitespace, then removes every trailing slash, not just one: "host/api///" becomes
     * "host/api". Null yields "" so callers never see null.
     */
    private static String trimSlash(String s) {
        if (s == null) return "";
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static String normalizeApiBaseUrl(String input) {
        String s = trimSlash(input);
        if (s.isEmpty()) return "";
        try {
            // java.net.URI throws on malformed input; the catch below then keeps the trimmed
            // string unchanged.
            URI u = new URI(s);
            String scheme = u.getScheme();
            String authority = u.getRawAuthority();
            // Input without a scheme, such as "host:8080" or a bare host name, lacks a scheme or
            // an authority, so it is returned as given rather than rebuilt into a broken URL.
            if (scheme == null || scheme.trim().isEmpty() || authority == null || authority.trim().isEmpty()) {
                return s;
            }
            // getRawAuthority keeps any user info, port and percent-escapes exactly as they were
            // written.
            return scheme + "://" + authority;
        } catch (Exception ignored) {
            return s;
        }
    }


    /**
     * On failure ok is false, message holds the reason and missionId is null.
     */
    public static class LatestMissionResult {
        public final boolean ok;
        public final String message;
        public final String missionId;

        public LatestMissionResult(boolean ok, String message, String missionId) {
            this.ok = ok;
            this.message = message;
            this.missionId = missionId;
        }
    }


    /**
     * session is non-null only when ok is true.
     */
    public static class SessionStartResult {
        public final boolean ok;
        public final String message;
        public final SessionInfo session;

        public SessionStartResult(boolean ok, String message, SessionInfo session) {
            this.ok = ok;
            this.message = message;
            this.session = session;
        }
    }

    /**
     * Built only from a successful /session/start reply; all three strings come from required JSON
     * fields, so none is null.
     */
    public static class SessionInfo {
        public final String sessionId;
        public final String sessionNonce;
        public final String atidSeed;

        public SessionInfo(String sessionId, String sessionNonce, String atidSeed) {
            this.sessionId = sessionId;
            this.sessionNonce = sessionNonce;
            this.atidSeed = atidSeed;
        }
    }

    /**
     * capture is non-null only when ok is true.
     */
    public static class NextCaptureResult {
        public final boolean ok;
        public final String message;
        public final NextCaptureInfo capture;

        public NextCaptureResult(boolean ok, String message, NextCaptureInfo capture) {
            this.ok = ok;
            this.message = message;
            this.capture = capture;
        }
    }

    public static class NextCaptureInfo {
        public final String captureId;
        public final String captureNonce;

        public NextCaptureInfo(String captureId, String captureNonce) {
            this.captureId = captureId;
            this.captureNonce = captureNonce;
        }
    }

    /**
     * httpCode is 0 when no response was received or validation failed before the request;
     * bodyJsonOrNull is null when the body was empty or never read.
     */
    public static class UploadResult {
        public final boolean ok;
        public final String message;
        public final int httpCode;
        public final JSONObject bodyJsonOrNull;

        public UploadResult(boolean ok, String message, int httpCode, JSONObject bodyJsonOrNull) {
            this.ok = ok;
            this.message = message;
            this.httpCode = httpCode;
            this.bodyJsonOrNull = bodyJsonOrNull;
        }
    }

    /**
     * On failure atid may still hold the cleaned ATID, and receiptId or verifyUrl may hold
     * whatever the error reply contained.
     */
    public static class AtidLookupResult {
        public final boolean ok;
        public final String message;
        public final String atid;
        public final String receiptId;
        public final String verifyUrl;
        public final JSONObject bodyJsonOrNull;

        public AtidLookupResult(
                boolean ok,
                String message,
                String atid,
                String receiptId,
                String verifyUrl,
                JSONObject bodyJsonOrNull
        ) {
            this.ok = ok;
            this.message = message;
            this.atid = atid;
            this.receiptId = receiptId;
            this.verifyUrl = verifyUrl;
            this.bodyJsonOrNull = bodyJsonOrNull;
        }
    }

    /**
     * heroes is always a list, empty on every failure path, so callers can iterate without a null
     * check.
     */
    public static class MissionHeroesResult {
        public final boolean ok;
        public final String message;
        public final String missionId;
        public final List<HeroItem> heroes;

        public MissionHeroesResult(boolean ok, String message, String missionId, List<HeroItem> heroes) {
            this.ok = ok;
            this.message = message;
            this.missionId = missionId;
            this.heroes = heroes;
        }
    }

    /**
     * One gallery entry. The constructor maps every null to "", so readers can call trim or
     * isEmpty on any field.
     */
    public static class HeroItem {
        public final String receiptId;
        public final String atid;
        public final String receivedAt;
        public final String heroImageUrl;
        public final String verifyUrl;
        public final String assetType;
        public final String assetUrl;
        public final String assetName;
        public final String transcript;
        public final String mimeType;

        /**
         * Used for mission heroes, where the server sends no asset details: the item becomes an
         * image with MIME type image/jpeg and an empty asset URL.
         */
        public HeroItem(String receiptId, String atid, String receivedAt, String heroImageUrl, String verifyUrl) {
            this(receiptId, atid, receivedAt, heroImageUrl, verifyUrl, "image", "", "", "", "image/jpeg");
        }

        public HeroItem(
                String receiptId,
                String atid,
                String receivedAt,
                String heroImageUrl,
                String verifyUrl,
                String assetType,
                String assetUrl,
                String assetName,
                String transcript,
                String mimeType
        ) {
            this.receiptId = receiptId == null ? "" : receiptId;
            this.atid = atid == null ? "" : atid;
            this.receivedAt = receivedAt == null ? "" : receivedAt;
            this.heroImageUrl = heroImageUrl == null ? "" : heroImageUrl;
            this.verifyUrl = verifyUrl == null ? "" : verifyUrl;
            this.assetType = assetType == null ? "" : assetType;
            this.assetUrl = assetUrl == null ? "" : assetUrl;
            this.assetName = assetName == null ? "" : assetName;
            this.transcript = transcript == null ? "" : transcript;
            this.mimeType = mimeType == null ? "" : mimeType;
        }

        /**
         * Audio is recognised from either signal. An asset type of " Audio " is trimmed and
         * lower-cased to "audio" and matches; an empty type with MIME "AUDIO/MP4" also matches
         * through the lower-cased prefix check.
         */
        public boolean isAudioAsset() {
            String t = assetType == null ? "" : assetType.trim().toLowerCase(Locale.US);
            return "audio".equals(t) || (mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("audio/"));
        }

        /**
         * Audio items always preview their asset URL, even when a hero image is set. Other items
         * prefer a non-blank hero image and fall back to the asset URL, giving "" when both are
         * empty.
         */
        public String primaryPreviewUrl() {
            if (isAudioAsset()) return assetUrl != null ? assetUrl : "";
            if (heroImageUrl != null && !heroImageUrl.trim().isEmpty()) return heroImageUrl;
            return assetUrl != null ? assetUrl : "";
        }
    }

    /**
     * reporterId holds the id the server echoed back, or the cleaned request id when the reply had
     * none.
     */
    public static class ReporterHeroesResult {
        public final boolean ok;
        public final String message;
        public final String reporterId;
        public final List<HeroItem> heroes;

        public ReporterHeroesResult(boolean ok, String message, String reporterId, List<HeroItem> heroes) {
            this.ok = ok;
            this.message = message;
            this.reporterId = reporterId;
            this.heroes = heroes;
        }
    }

    /**
     * ok can be true with a JSON body that lacks an "ok" field; see deleteReceipt.
     */
    public static class DeleteReceiptResult {
        public final boolean ok;
        public final String message;
        public final String receiptId;
        public final int httpCode;
        public final JSONObject bodyJsonOrNull;

        public DeleteReceiptResult(boolean ok, String message, String receiptId, int httpCode, JSONObject bodyJsonOrNull) {
            this.ok = ok;
            this.message = message;
            this.receiptId = receiptId;
            this.httpCode = httpCode;
            this.bodyJsonOrNull = bodyJsonOrNull;
        }
    }

    public static class CaptureToken {
        public final String captureId;
        public final String captureNonce;

        public CaptureToken(String captureId, String captureNonce) {
            this.captureId = captureId;
            this.captureNonce = captureNonce;
        }
    }

    /**
     * POSTs the fixed code "ETC" and succeeds only on a 2xx reply whose JSON has ok=true and a
     * non-blank mission.mission_id, which is returned trimmed.
     */
    public LatestMissionResult getLatestMission() {
        try {
            String path = "/api/v1/missions";
            JSONObject body = new JSONObject().put("code", "ETC");

            // "Connection: close" asks the server to close the socket after this reply, so these
            // calls do not leave a pooled connection behind for reuse.
            Request req = new Request.Builder()
                    .url(baseUrl + path)
                    .header("Connection", "close")
                    .post(RequestBody.create(body.toString().getBytes("UTF-8"), JSON))
                    .build();

            // execute() blocks the calling thread until a reply arrives or a timeout fires;
            // try-with-resources closes the response on every return path.
            try (Response resp = http.newCall(req).execute()) {
                ResponseBody rb = resp.body();
                // string() reads and consumes the whole body, so it is read once here and the text
                // is reused for both the error message and parsing.
                String s = (rb != null) ? resp.body().string() : "";
                if (!resp.isSuccessful()) return new LatestMissionResult(false, "HTTP " + resp.code() + " " + s, null);

                // A 2xx body that is not JSON throws here and is reported through the catch as an
                // "EX" result.
                JSONObject jo = new JSONObject(s);
                boolean ok = jo.optBoolean("ok", false);
                if (!ok) return new LatestMissionResult(false, "NG " + s, null);

                JSONObject mobj = jo.optJSONObject("mission");
                String mid = (mobj != null) ? mobj.optString("mission_id", "") : "";
                // A missing mission object and an empty id both end here, since optString supplies
                // "" in either case.
                if (mid == null || mid.trim().isEmpty()) return new LatestMissionResult(false, "mission_id missing", null);

                return new LatestMissionResult(true, "ok", mid.trim());
            }
        } catch (Exception e) {
            // Catches JSON, I/O and timeout failures alike, so callers only ever need to inspect
            // ok and message.
            return new LatestMissionResult(false, "EX " + e.getMessage(), null);
        }
    }

    public SessionStartResult startSession(String missionId, int ttlSec) {
        return startSession(missionId, ttlSec, null, null, false);
    }

    /**
     * Unlike getLatestMission, success does not look at an "ok" field: any 2xx reply carrying
     * session.session_id, session_nonce and atid_seed counts, and a missing field makes
     * getJSONObject or getString throw into the "EX" path.
     */
    public SessionStartResult startSession(String missionId, int ttlSec, String externalTmt, String reporterId, boolean reviqMode) {
        try {
            String path = "/api/v1/session/start";
            JSONObject body = new JSONObject()
                    .put("mission_id", missionId)
                    .put("ttl_sec", ttlSec);

            // A non-blank external TMT is sent trimmed under both the "tmt" and the "external_tmt"
            // key; a blank one omits both keys.
            if (externalTmt != null && !externalTmt.trim().isEmpty()) {
                body.put("tmt", externalTmt.trim());
                body.put("external_tmt", externalTmt.trim());
            }
            if (reporterId != null && !reporterId.trim().isEmpty()) {
                body.put("reporter_id", reporterId.trim());
            }
            // The flag is only ever sent as true; when it is off the key is left out entirely
            // rather than sent as false.
            if (reviqMode) {
                body.put("reviq", true);
            }

            Request req = new Request.Builder()
                    .url(baseUrl + path)
                    .header("Connection", "close")
                    .post(RequestBody.create(body.toString().getBytes("UTF-8"), JSON))
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                ResponseBody rb = resp.body();
                String s = (rb != null) ? resp.body().string() : "";
                if (!resp.isSuccessful()) {
                    return new SessionStartResult(false, "HTTP " + resp.code() + " " + s, null);
                }
                JSONObject jo = new JSONObject(s);
                // getJSONObject and getString throw when a key is absent, so a partial session
                // object fails the whole call instead of yielding null fields.
                JSONObject sess = jo.getJSONObject("session");
                SessionInfo info = new SessionInfo(
                        sess.getString("session_id"),
                        sess.getString("session_nonce"),
                        sess.getString("atid_seed")
                );
                return new SessionStartResult(true, "ok", info);
            }
        } catch (Exception e) {
            return new SessionStartResult(false, "EX " + e.getMessage(), null);
        }
    }

    /**
     * Asks the server for the next capture id and nonce in the given session; as with
     * startSession, any 2xx reply with both capture fields counts as success.
     */
    public NextCaptureResult nextCapture(String sessionId) {
        try {
            String path = "/api/v1/session/next";
            JSONObject body = new JSONObject().put("session_id", sessionId);

            Request req = new Request.Builder()
                    .url(baseUrl + path)
                    .header("Connection", "close")
                    .post(RequestBody.create(body.toString().getBytes("UTF-8"), JSON))
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                ResponseBody rb = resp.body();
                String s = (rb != null) ? resp.body().string() : "";
                if (!resp.isSuccessful()) {
                    return new NextCaptureResult(false, "HTTP " + resp.code() + " " + s, null);
                }
                JSONObject jo = new JSONObject(s);
                // Both capture fields are required; if either is absent, the JSONException becomes
                // an "EX" result.
                JSONObject cap = jo.getJSONObject("capture");
                NextCaptureInfo info = new NextCaptureInfo(
                        cap.getString("capture_id"),
                        cap.getString("capture_nonce")
                );
                return new NextCaptureResult(true, "ok", info);
            }
        } catch (Exception e) {
            return new NextCaptureResult(false, "EX " + e.getMessage(), null);
        }
    }

    /**
     * Sends the key id and public key as multipart form fields, passing the key string through
     * unchanged under the form name "pubkey_spki_b64".
     */
    public UploadResult registerKey(String kid, String pubkeySpkiB64Url) {
        try {
            String path = "/api/v1/key/register";

            // Form type yields multipart/form-data, with each part named by its field.
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            mb.addFormDataPart("kid", kid);
            mb.addFormDataPart("pubkey_spki_b64", pubkeySpkiB64Url);

            Request req = new Request.Builder()
                    .url(baseUrl + path)
                    .header("Connection", "close")
                    .post(mb.build())
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                ResponseBody rb = resp.body();
                String s = (rb != null) ? resp.body().string() : "";
                if (!resp.isSuccessful()) return new UploadResult(false, "HTTP " + resp.code() + " " + s, resp.code(), null);
                // A 2xx reply with an empty body is still ok, with a null JSON object; a non-empty
                // body that is not JSON throws and comes back as "EX" with code 0.
                JSONObject jo = s.isEmpty() ? null : new JSONObject(s);
                return new UploadResult(true, "ok", resp.code(), jo);
            }
        } catch (Exception e) {
            return new UploadResult(false, "EX " + e.getMessage(), 0, null);
        }
    }

    /**
     * Posts one file plus its metadata as a "meta" text part. Success needs both a 2xx status and
     * ok=true in the reply JSON; a 2xx reply without it returns ok=false with "verify NG:" and the
     * body.
     */
    public UploadResult uploadSingle(File file, JSONObject metaObj) {
        try {
            String path = "/api/v1/asset/upload";

            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            mb.addFormDataPart("meta", metaObj.toString());

            // The part's content type comes from MimeUtil.guessMime applied to the file name, and
            // the file's name is sent as the part's filename.
            RequestBody fileBody = RequestBody.create(file, MediaType.parse(MimeUtil.guessMime(file.getName())));
            mb.addFormDataPart("file", file.getName(), fileBody);

            Request req = new Request.Builder()
                    .url(baseUrl + path)
                    .header("Connection", "close")
                    .post(mb.build())
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                ResponseBody rb = resp.body();
                String s = (rb != null) ? resp.body().string() : "";
                // The body is parsed before the status check so error replies can return their
                // JSON too; a non-JSON error page therefore throws and is reported as "EX" with
                // code 0 instead of "HTTP".
                JSONObject jo = s.isEmpty() ? null : new JSONObject(s);

                if (!resp.isSuccessful()) {
                    return new UploadResult(false, "HTTP " + resp.code() + " " + s, resp.code(), jo);
                }

                boolean ok = (jo != null) && jo.optBoolean("ok", false);
                String msg = ok ? "ok" : ("verify NG: " + s);
                return new UploadResult(ok, msg, resp.code(), jo);
            }
        } catch (Exception e) {
            return new UploadResult(false, "EX " + e.getMessage(), 0, null);
        }
    }

    /**
     * Sends one original file plus three JSON side files and a context object in a single
     * multipart request; as in uploadSingle, success needs a 2xx status and ok=true in the reply.
     */
    public UploadResult uploadMobilCamEvidence(
            File originalFile,
            File metaFile,
            File localVerifyFile,
            File sealFile,
            JSONObject uploadContext
    ) {
        try {
            // Files are checked in a fixed order and only the first missing or non-regular one is
            // reported, with code 0 and no request sent.
            if (originalFile == null || !originalFile.exists() || !originalFile.isFile()) {
                return new UploadResult(false, "original file missing", 0, null);
            }
            if (metaFile == null || !metaFile.exists() || !metaFile.isFile()) {
                return new UploadResult(false, "meta.json missing", 0, null);
            }
            if (localVerifyFile == null || !localVerifyFile.exists() || !localVerifyFile.isFile()) {
                return new UploadResult(false, "local_verify.json missing", 0, null);
            }
            if (sealFile == null || !sealFile.exists() || !sealFile.isFile()) {
                return new UploadResult(false, "seal.json missing", 0, null);
            }

            String path = "/api/v1/mobilcam/evidence/upload";
            // Unlike the JSON constant above, this type states charset=utf-8, since these parts
            // are sent straight from the files' bytes.
            MediaType jsonFileMedia = MediaType.parse("application/json; charset=utf-8");

            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            mb.addFormDataPart(
                    "original",
                    originalFile.getName(),
                    RequestBody.create(originalFile, MediaType.parse(MimeUtil.guessMime(originalFile.getName())))
            );
            // Part filenames are fixed as meta.json, local_verify.json and seal.json whatever the
            // local files are called; only the original keeps its own name.
            mb.addFormDataPart("meta", "meta.json", RequestBody.create(metaFile, jsonFileMedia));
            mb.addFormDataPart("local_verify", "local_verify.json", RequestBody.create(localVerifyFile, jsonFileMedia));
            mb.addFormDataPart("seal", "seal.json", RequestBody.create(sealFile, jsonFileMedia));
            // A null context is sent as "{}", so the upload_context part is always present.
            mb.addFormDataPart("upload_context", uploadContext == null ? new JSONObject().toString() : uploadContext.toString());

            Request req = new Request.Builder()
                    .url(baseUrl + path)
                    .header("Connection", "close")
                    .post(mb.build())
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                ResponseBody rb = resp.body();
                String s = (rb != null) ? resp.body().string() : "";
                JSONObject jo = s.isEmpty() ? null : new JSONObject(s);

                if (!resp.isSuccessful()) {
                    return new UploadResult(false, "HTTP " + resp.code() + " " + s, resp.code(), jo);
                }

                boolean ok = (jo != null) && jo.optBoolean("ok", false);
                String msg = ok ? "ok" : ("mobilcam upload NG: " + s);
                return new UploadResult(ok, msg, resp.code(), jo);
            }
        } catch (Exception e) {
            return new UploadResult(false, "EX " + e.getMessage(), 0, null);
        }
    }

    /**
     * Builds upload metadata from the item, adds the item's optional fields, chooses which file to
     * send and delegates to uploadSingle. Because JSONObject.put replaces existing keys, these
     * additions override any same-named keys in the payload JSON.
     */
    public UploadResult uploadCapturedItem(CapturedItem item, long reviqUserIdFallback, boolean preferOverlayFile) {
        try {
            if (item == null) return new UploadResult(false, "item is null", 0, null);

            // CapturedItem.toUploadPayload receives the fallback user id; the keys it produces
            // come from UploadPayload.toJson.
            UploadPayload payload = item.toUploadPayload(reviqUserIdFallback);
            JSONObject metaObj = payload.toJson();
            // Blank or null optional values are left out rather than sent as empty strings; each
            // present one is sent trimmed.
            if (item.atid != null && !item.atid.trim().isEmpty()) metaObj.put("atid", item.atid.trim());

            if (item.reporterId != null && !item.reporterId.trim().isEmpty()) metaObj.put("reporter_id", item.reporterId.trim());
            if (item.reviqMode) metaObj.put("reviq", true);
            if (item.returnUrl != null && !item.returnUrl.trim().isEmpty()) metaObj.put("return", item.returnUrl.trim());

            File sendFile = item.file;
            // The overlay copy is sent only when the caller asks for it and the file exists;
            // otherwise the plain capture is sent. overlay_applied is always set, true or false,
            // to record which file went up.
            if (preferOverlayFile && item.overlayFile != null && item.overlayFile.exists()) {
                sendFile = item.overlayFile;
                metaObj.put("overlay_applied", true);
            } else {
                metaObj.put("overlay_applied", false);
            }

            // A null item.file or metadata failure surfaces as an exception inside uploadSingle or
            // here, and both turn into an "EX" result.
            return uploadSingle(sendFile, metaObj);
        } catch (Exception e) {
            return new UploadResult(false, "EX " + e.getMessage(), 0, null);
        }
    }

    /**
     * Sends the plain capture file, never the overlay copy.
     */
    public UploadResult uploadCapturedItem(CapturedItem item, long reviqUserIdFallback) {
        return uploadCapturedItem(item, reviqUserIdFallback, false);
    }

    /**
     * Resolves an ATID to its receipt and verify URL. Success needs a JSON reply with ok=true and
     * a non-blank verify_url, which is then forced to request the HTML format.
     */
    public AtidLookupResult lookupVerifyByAtid(String atid) {
        try {
            // The ATID is trimmed and upper-cased before it is checked and sent, in Locale.US so
            // that a device in a Turkish locale sends the same letters.
            String cleanAtid = atid == null ? "" : atid.trim().toUpperCase(Locale.US);
            if (cleanAtid.isEmpty()) {
                return new AtidLookupResult(false, "ATID is empty", null, null, null, null);
            }

            // URLEncoder gives form encoding, so a space in the ATID would become "+" in the query
            // string.
            String encoded = URLEncoder.encode(cleanAtid, "UTF-8");
            String path = "/api/v1/atid/lookup?atid=" + encoded;
            String lookupUrl = baseUrl + path;
            // Logs both base values next to the final URL so a dropped path prefix can be spotted
            // in the log.
            Log.i(TAG, "ATID_LOOKUP_URL=" + lookupUrl + " raw_base=" + rawBaseUrl + " normalized_base=" + baseUrl);

            Request req = new Request.Builder()
                    .url(lookupUrl)
                    .get()
                    .header("Accept", "application/json")
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                String body = resp.body() != null ? resp.body().string() : "";
                String trimmed = body == null ? "" : body.trim();
                String contentType = resp.header("Content-Type", "");
                Log.i(TAG, "ATID_LOOKUP_CODE=" + resp.code());
                Log.i(TAG, "ATID_LOOKUP_CONTENT_TYPE=" + contentType);
                // Only the first 120 characters of the body are logged, which keeps large replies
                // out of the log.
                Log.i(TAG, "ATID_LOOKUP_BODY_HEAD=" + (trimmed.length() > 120 ? trimmed.substring(0, 120) : trimmed));

                // An empty body is reported before any parsing, so the caller gets a clear reason
                // instead of a JSON exception.
                if (trimmed.isEmpty()) {
                    return new AtidLookupResult(false, "empty response from ATID lookup", cleanAtid, null, null, null);
                }

                // A body not starting with "{", such as an HTML error or proxy page, is reported
                // with its URL, content type and first 80 characters instead of being handed to
                // the JSON parser.
                if (!trimmed.startsWith("{")) {
                    String head = trimmed.length() > 80 ? trimmed.substring(0, 80) : trimmed;
                    String msg = "ATID lookup returned non-JSON response. "
                            + "url=" + lookupUrl
                            + " contentType=" + contentType
                            + " head=" + head;
                    return new AtidLookupResult(false, msg, cleanAtid, null, null, null);
                }

                // The body is parsed before the status check so an error reply's "error" field can
                // become the message; a body that starts with "{" but is not valid JSON lands in
                // the catch.
                JSONObject jo = new JSONObject(trimmed);

                // On an error status the message prefers the server's "error" text and falls back
                // to "HTTP <code>".
                if (!resp.isSuccessful()) {
                    String msg = jo.optString("error", "HTTP " + resp.code());
                    return new AtidLookupResult(
                            false,
                            msg,
                            cleanAtid,
                            jo.optString("receipt_id", ""),
                            jo.optString("verify_url", ""),
                            jo
                    );
                }

                boolean ok = jo.optBoolean("ok", false);
                String verifyUrl = jo.optString("verify_url", "");
                String receiptId = jo.optString("receipt_id", "");

                // A 2xx reply still fails when ok is false or verify_url is blank; the receipt id
                // and raw verify URL are passed back anyway.
                if (!ok || verifyUrl == null || verifyUrl.trim().isEmpty()) {
                    String msg = jo.optString("error", "verify_url missing");
                    return new AtidLookupResult(false, msg, cleanAtid, receiptId, verifyUrl, jo);
                }

                // A URL such as .../v/7 becomes .../v/7?format=html, while .../v?id=7 becomes
                // .../v?id=7&format=html.
                verifyUrl = ensureHtmlFormatUrl(verifyUrl.trim());
                return new AtidLookupResult(true, "ok", cleanAtid, receiptId, verifyUrl, jo);
            }
        } catch (Exception e) {
            // This path returns the atid argument as given, not the trimmed and upper-cased form
            // used above.
            return new AtidLookupResult(false, "EX " + e.getMessage(), atid, null, null, null);
        }
    }

    /**
     * Adds format=html unless the text already contains that string anywhere; null and blank input
     * give "", so empty verify URLs stay empty.
     */
    private static String ensureHtmlFormatUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return "";
        if (u.contains("format=html")) return u;
        // An existing "?" means a query is already present, so the new parameter is joined with
        // "&".
        if (u.contains("?")) return u + "&format=html";
        return u + "?format=html";
    }

    /**
     * Lists a mission's hero items. Success needs a 2xx status and ok=true, and a missing "heroes"
     * array yields an empty list rather than a failure.
     */
    public MissionHeroesResult getMissionHeroes(String missionId) {
        try {
            // The mission id is placed into the path as given, without encoding.
            String path = "/api/v1/missions/" + missionId + "/heroes";
            Request req = new Request.Builder()
                    .url(baseUrl + path)
                    .get()
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                ResponseBody rb = resp.body();
                String s = (rb != null) ? resp.body().string() : "";
                if (!resp.isSuccessful()) {
                    return new MissionHeroesResult(false, "HTTP " + resp.code() + " " + s, missionId, new ArrayList<>());
                }

                JSONObject jo = new JSONObject(s);
                boolean ok = jo.optBoolean("ok", false);
                if (!ok) {
                    return new MissionHeroesResult(false, "NG " + s, missionId, new ArrayList<>());
                }

                JSONArray arr = jo.optJSONArray("heroes");
                List<HeroItem> out = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.optJSONObject(i);
                        if (it == null) continue;
                        // Entries that are not JSON objects are skipped above; the others use the
                        // short constructor, so every mission hero is treated as an image.
                        out.add(new HeroItem(
                                it.optString("receipt_id", ""),
                                it.optString("atid", ""),
                                it.optString("received_at", ""),
                                it.optString("hero_image_url", ""),
                                it.optString("verify_url", "")
                        ));
                    }
                }

                // The server's mission_id wins when present; the requested id is used only when
                // the key is absent.
                return new MissionHeroesResult(
                        true,
                        "ok",
                        jo.optString("mission_id", missionId),
                        out
                );
            }
        } catch (Exception e) {
            // Failures keep the requested mission id and an empty list, matching the other failure
            // paths.
            return new MissionHeroesResult(false, "EX " + e.getMessage(), missionId, new ArrayList<>());
        }
    }

    /**
     * Lists a reporter's assets. It accepts several reply shapes and field names and maps each
     * entry into a full HeroItem with asset type, URL, name, transcript and MIME type.
     */
    public ReporterHeroesResult getReporterHeroes(String reporterId) {
        // A null or blank id fails before any request is made, so no empty query is ever sent.
        String cleanReporterId = reporterId == null ? "" : reporterId.trim();
        if (cleanReporterId.isEmpty()) {
            return new ReporterHeroesResult(false, "reporter_id is empty", "", new ArrayList<>());
        }

        try {
            String encoded = URLEncoder.encode(cleanReporterId, "UTF-8");
            String path = "/api/v1/reporter/assets?reporter_id=" + encoded;
            String url = baseUrl + path;
            Log.i(TAG, "REPORTER_HEROES_URL=" + url + " reporter_id=" + cleanReporterId);

            Request req = new Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .get()
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                String body = resp.body() != null ? resp.body().string() : "";
                String trimmed = body == null ? "" : body.trim();
                String contentType = resp.header("Content-Type", "");
                Log.i(TAG, "REPORTER_HEROES_CODE=" + resp.code());
                Log.i(TAG, "REPORTER_HEROES_CONTENT_TYPE=" + contentType);
                Log.i(TAG, "REPORTER_HEROES_BODY_HEAD=" + (trimmed.length() > 160 ? trimmed.substring(0, 160) : trimmed));

                if (trimmed.isEmpty()) {
                    return new ReporterHeroesResult(false, "empty response from reporter gallery", cleanReporterId, new ArrayList<>());
                }

                if (!trimmed.startsWith("{")) {
                    String head = trimmed.length() > 80 ? trimmed.substring(0, 80) : trimmed;
                    String msg = "reporter gallery returned non-JSON. url=" + url + " contentType=" + contentType + " head=" + head;
                    return new ReporterHeroesResult(false, msg, cleanReporterId, new ArrayList<>());
                }

                JSONObject jo = new JSONObject(trimmed);
                if (!resp.isSuccessful()) {
                    String msg = jo.optString("error", "HTTP " + resp.code());
                    return new ReporterHeroesResult(false, msg, cleanReporterId, new ArrayList<>());
                }

                boolean ok = jo.optBoolean("ok", false);
                if (!ok) {
                    String msg = jo.optString("error", "NG " + trimmed);
                    return new ReporterHeroesResult(false, msg, cleanReporterId, new ArrayList<>());
                }

                // The list is read from "items", else "assets", else "heroes"; when none exists
                // the result is an empty list that still counts as success.
                JSONArray arr = jo.optJSONArray("items");
                if (arr == null) arr = jo.optJSONArray("assets");
                if (arr == null) arr = jo.optJSONArray("heroes");
                List<HeroItem> out = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.optJSONObject(i);
                        if (it == null) continue;
                        // Each second key is read only when the first key is absent; a present but
                        // empty value is kept. The asset type falls back to marker_type and then
                        // to "image". mime_type defaults to "", so audio detection here depends on
                        // the asset type.
                        out.add(new HeroItem(
                                it.optString("receipt_id", it.optString("asset_id", "")),
                                it.optString("atid", ""),
                                it.optString("received_at", ""),
                                it.optString("hero_image_url", ""),
                                ensureHtmlFormatUrl(it.optString("verify_url", "")),
                                it.optString("asset_type", it.optString("marker_type", "image")),
                                it.optString("asset_url", it.optString("original_url", "")),
                                it.optString("asset_name", ""),
                                it.optString("transcript", it.optString("stt_text", "")),
                                it.optString("mime_type", "")
                        ));
                    }
                }

                // The reporter id echoed by the server takes precedence over the cleaned request
                // id.
                return new ReporterHeroesResult(
                        true,
                        "ok",
                        jo.optString("reporter_id", cleanReporterId),
                        out
                );
            }
        } catch (Exception e) {
            return new ReporterHeroesResult(false, "EX " + e.getMessage(), cleanReporterId, new ArrayList<>());
        }
    }

    /**
     * Deletes one receipt. Unlike the other calls, a 2xx reply with no JSON body, or JSON without
     * an "ok" field, counts as success.
     */
    public DeleteReceiptResult deleteReceipt(String receiptId) {
        String rid = receiptId == null ? "" : receiptId.trim();
        if (rid.isEmpty()) {
            return new DeleteReceiptResult(false, "receipt_id is empty", "", 0, null);
        }

        try {
            String encoded = URLEncoder.encode(rid, "UTF-8");
            // The receipt id is form-encoded and used as the last path segment.
            String url = baseUrl + "/api/v1/receipts/" + encoded;
            Log.i(TAG, "DELETE_RECEIPT_URL=" + url);

            Request req = new Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .delete()
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                String body = resp.body() != null ? resp.body().string() : "";
                String trimmed = body == null ? "" : body.trim();
                JSONObject jo = null;
                // JSON is parsed only when the body looks like an object, so an empty or
                // plain-text reply leaves jo null instead of throwing; a body that starts with "{"
                // but is malformed still throws into the catch.
                if (!trimmed.isEmpty() && trimmed.startsWith("{")) {
                    jo = new JSONObject(trimmed);
                }

                // The error message prefers the server's "error" field; without JSON it becomes
                // "HTTP <code>" followed by the raw body.
                if (!resp.isSuccessful()) {
                    String msg = jo != null
                            ? jo.optString("error", "HTTP " + resp.code())
                            : "HTTP " + resp.code() + " " + trimmed;
                    return new DeleteReceiptResult(false, msg, rid, resp.code(), jo);
                }

                // ok defaults to true here, so only an explicit "ok": false in a 2xx reply marks
                // the delete as failed.
                boolean ok = jo == null || jo.optBoolean("ok", true);
                // Uses the server's "message" when present, else "ok" or "NG" to match the flag.
                String msg = jo != null ? jo.optString("message", ok ? "ok" : "NG") : "ok";
                return new DeleteReceiptResult(ok, msg, rid, resp.code(), jo);
            }
        } catch (Exception e) {
            // Keeps the cleaned receipt id so callers can tell which delete failed.
            return new DeleteReceiptResult(false, "EX " + e.getMessage(), rid, 0, null);
        }
    }
}
