package standin;

import static standin.StandInServer.Fail;
import static standin.StandInServer.Part;
import static standin.StandInServer.Reply;
import static standin.StandInServer.Req;
import static standin.StandInServer.jcs;
import static standin.StandInServer.randomBase32;
import static standin.StandInServer.randomHex;
import static standin.StandInServer.requireString;
import static standin.StandInServer.sha256Hex;
import static standin.StandInServer.unb64;
import static standin.StandInServer.utf8;
import static standin.StandInServer.verifyEcdsa;
import static standin.StandInState.isoNow;
import static standin.StandInState.now;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the MobilCam side's servers: the Reality Center at hub-api.example (operator login, device registration,
 * evidence requests, results, self requests that get a Verify URL after a few polls), the SHOTIQ Platform at
 * platform.example and dev-tunnel.example (UploadClient's endpoints, including mobilcam/evidence/upload) and the ARL Test
 * Center, whose URL the user types: https://arl.example (also answered at https://127.0.0.1 and https://localhost).
 */
final class CenterHosts implements StandInServer.Host {
    private static final Set<String> REASONS = Set.of("insurance", "police", "court", "personal", "other");
    private final StandInState s;

    CenterHosts(StandInState state) { s = state; }

    @Override public Reply handle(Req r) throws Exception {
        synchronized (s) {
            if (r.host.equals("hub-api.example")) return center(r);
            if (r.host.equals("platform.example") || r.host.equals("dev-tunnel.example")) return platform(r);
            return arl(r);
        }
    }

    private static Reply error(int status, String code) throws Exception { return Reply.json(status, new JSONObject().put("ok", false).put("error", code)); }

    // ---- Reality Center ----

    private Reply center(Req r) throws Exception {
        String path = r.path;
        if (path.equals("/api/v1/reality-vault/operators/login")) {
            r.require("POST");
            JSONObject b = r.json();
            if (!"shotiq.reality_vault.operator_login.v1".equals(b.optString("schema_version"))) return error(400, "unsupported_schema");
            JSONObject operator = s.operators.get(b.optString("email_add").trim().toLowerCase(Locale.ROOT));
            if (operator == null || !sha256Hex(utf8(operator.getString("salt") + b.optString("password"))).equals(operator.getString("password_sha256"))) return error(401, "invalid_credentials");
            operator.put("last_login_at", isoNow());
            return Reply.ok(new JSONObject().put("ok", true).put("operator_id", operator.getString("operator_id")).put("email_add", operator.getString("email_add"))
                .put("operator", new JSONObject().put("operator_id", operator.getString("operator_id")).put("last_login_at", operator.getString("last_login_at"))));
        }
        if (path.equals("/api/v1/mobilcam/devices/register")) {
            r.require("POST");
            JSONObject b = r.json();
            if (!"shotiq.mobilcam.device.v1".equals(b.optString("schema_version"))) return error(400, "unsupported_schema");
            JSONObject operator = s.operators.get(b.optString("email_add").trim().toLowerCase(Locale.ROOT));
            if (operator == null || !operator.getString("operator_id").equals(b.optString("operator_id"))) return error(403, "operator_not_recognised");
            if (b.optString("device_id").isEmpty() || !b.optString("device_id").equals(b.optString("provider_device_id"))) return error(422, "invalid_device_id");
            if (b.optString("fcm_token").isEmpty()) return error(422, "missing_fcm_token");
            JSONObject previous = s.centerDevices.get(b.getString("device_id"));
            s.centerDevices.put(b.getString("device_id"), new JSONObject(b.toString()).put("registered_at", previous == null ? isoNow() : previous.getString("registered_at")).put("updated_at", isoNow()));
            return Reply.ok(new JSONObject().put("ok", true).put("device_id", b.getString("device_id")).put("status", previous == null ? "registered" : "updated"));
        }
        if (path.startsWith("/api/v1/mobilcam/requests/")) {
            r.require("GET");
            JSONObject request = s.centerRequests.get(path.substring(26));
            if (request == null) return error(404, "request_not_found");
            return Reply.ok(new JSONObject().put("ok", true).put("request", request));
        }
        if (path.equals("/api/v1/mobilcam/results")) {
            r.require("POST");
            JSONObject b = r.json();
            if (!"shotiq.mobilcam.result.v1".equals(b.optString("schema_version"))) return error(400, "unsupported_schema");
            if (!s.centerDevices.containsKey(b.optString("device_id"))) return error(403, "device_not_registered");
            String type = b.optString("result_type");
            if (type.equals("match_summary")) {
                if (!s.centerRequests.containsKey(b.optString("request_id"))) return error(404, "request_not_found");
                JSONArray matches = b.optJSONArray("matches");
                int count = b.optInt("matched_count", -1);
                if (matches == null || matches.length() != Math.min(count, 50) || !b.optString("upload_status").equals(count == 0 ? "no_match" : "matched_local_only"))
                    return error(422, "invalid_match_summary");
            } else if (type.equals("platform_upload_result")) {
                String receipt = b.optString("receipt_id");
                if (b.optString("upload_status").equals("platform_uploaded") && (!s.platformUploads.containsKey(receipt) || !s.platformUploads.get(receipt).getString("verify_url").equals(b.optString("verify_url"))))
                    return error(422, "unknown_platform_receipt");
            } else return error(400, "unknown_result_type");
            String id = "res_" + randomHex(10);
            s.centerResults.add(new JSONObject(b.toString()).put("result_id", id).put("received_at", isoNow()));
            return Reply.ok(new JSONObject().put("ok", true).put("result_id", id));
        }
        if (path.equals("/api/v1/reality-vault/self-requests")) {
            r.require("POST");
            JSONObject b = r.json();
            if (!"shotiq.reality_vault.self_request.v1".equals(b.optString("schema_version"))) return error(400, "unsupported_schema");
            if (!REASONS.contains(b.optString("reason_code")) || b.optString("reason_code").equals("other") && b.optString("reason_text").trim().isEmpty()) return error(422, "invalid_reason");
            JSONObject operator = s.operators.get(b.optString("email_add").trim().toLowerCase(Locale.ROOT));
            if (operator == null || !operator.getString("operator_id").equals(b.optString("operator_id"))) return error(403, "operator_not_recognised");
            if (b.optString("evidence_id").isEmpty()) return error(422, "missing_evidence_id");
            String id = "sr_" + randomHex(10);
            s.selfRequests.put(id, new JSONObject(b.toString()).put("self_request_id", id).put("request_status", "received").put("polls", 0).put("created_at", isoNow()));
            return Reply.ok(new JSONObject().put("ok", true).put("self_request", new JSONObject().put("self_request_id", id).put("request_status", "received")));
        }
        if (path.startsWith("/api/v1/reality-vault/self-requests/")) {
            r.require("GET");
            JSONObject request = s.selfRequests.get(path.substring(36));
            if (request == null) return error(404, "self_request_not_found");
            int polls = request.getInt("polls") + 1;
            request.put("polls", polls);
            // The Center takes a few polls to prepare the Verify page: received → processing → issued.
            if (polls == 2) request.put("request_status", "processing");
            if (polls >= 3 && !request.has("verify_url")) {
                String receipt = "rcpt_" + randomHex(10);
                for (JSONObject upload : s.platformUploads.values()) if (upload.optString("evidence_id").equals(request.getString("evidence_id"))) receipt = upload.getString("receipt_id");
                request.put("request_status", "verify_url_issued").put("receipt_id", receipt).put("verify_url", "https://center.verify.example/self-requests/" + request.getString("self_request_id"));
            }
            JSONObject view = new JSONObject().put("self_request_id", request.getString("self_request_id")).put("request_status", request.getString("request_status"))
                .put("evidence_id", request.getString("evidence_id")).put("verify_url", request.optString("verify_url", "")).put("receipt_id", request.optString("receipt_id", ""));
            return Reply.ok(new JSONObject().put("ok", true).put("self_request", view));
        }
        return error(404, "not_found");
    }

    // ---- SHOTIQ Platform ----

    private Reply platform(Req r) throws Exception {
        String path = r.path;
        switch (path) {
            case "/api/v1/missions": {
                r.require("POST");
                String code = r.json().optString("code");
                if (!code.matches("[A-Z]{2,8}")) return error(422, "invalid_code");
                JSONObject mission = s.platformMissions.get(code);
                if (mission == null) s.platformMissions.put(code, mission = new JSONObject().put("mission_id", "pm_" + code.toLowerCase(Locale.ROOT) + "_" + randomHex(6)).put("code", code).put("created_at", isoNow()));
                return Reply.ok(new JSONObject().put("ok", true).put("mission", mission));
            }
            case "/api/v1/session/start": {
                r.require("POST");
                JSONObject b = r.json();
                boolean known = false;
                for (JSONObject mission : s.platformMissions.values()) known |= mission.getString("mission_id").equals(b.optString("mission_id"));
                if (!known) return error(404, "mission_not_found");
                int ttl = b.optInt("ttl_sec", 0);
                if (ttl < 60 || ttl > 86400) return error(422, "invalid_ttl");
                String id = "ses_" + randomHex(12);
                JSONObject session = new JSONObject().put("session_id", id).put("session_nonce", randomHex(16)).put("atid_seed", randomBase32(16)).put("mission_id", b.getString("mission_id"))
                    .put("reporter_id", b.optString("reporter_id")).put("expires_at", Instant.ofEpochMilli(now() + ttl * 1000L).toString()).put("captures", 0);
                s.platformSessions.put(id, session);
                return Reply.ok(new JSONObject().put("ok", true).put("session", session));
            }
            case "/api/v1/session/next": {
                r.require("POST");
                JSONObject session = s.platformSessions.get(r.json().optString("session_id"));
                if (session == null || Instant.parse(session.getString("expires_at")).toEpochMilli() < now()) return error(404, "session_not_found_or_expired");
                session.put("captures", session.getInt("captures") + 1);
                return Reply.ok(new JSONObject().put("ok", true).put("capture", new JSONObject().put("capture_id", session.getString("session_id") + "-" + session.getInt("captures")).put("capture_nonce", randomHex(16))));
            }
            case "/api/v1/key/register": {
                r.require("POST");
                Map<String, Part> form = StandInServer.multipart(r);
                String kid = form.containsKey("kid") ? form.get("kid").text().trim() : "", spki = form.containsKey("pubkey_spki_b64") ? form.get("pubkey_spki_b64").text().trim() : "";
                if (kid.isEmpty()) return error(422, "missing_kid");
                StandInServer.ecKey(unb64(spki));
                JSONObject known = s.platformKeys.get(kid);
                if (known != null && !known.getString("spki").equals(spki)) return error(409, "kid_conflict");
                s.platformKeys.put(kid, new JSONObject().put("kid", kid).put("spki", spki).put("registered_at", isoNow()));
                return Reply.ok(new JSONObject().put("ok", true).put("kid", kid));
            }
            case "/api/v1/asset/upload": return assetUpload(r);
            case "/api/v1/mobilcam/evidence/upload": return evidenceUpload(r);
            case "/api/v1/atid/lookup": {
                r.require("GET");
                String atid = r.params.getOrDefault("atid", "").toUpperCase(Locale.ROOT);
                for (JSONObject upload : s.platformUploads.values()) if (atid.equals(upload.optString("atid")))
                    return Reply.ok(new JSONObject().put("ok", true).put("atid", atid).put("receipt_id", upload.getString("receipt_id")).put("verify_url", upload.getString("verify_url")));
                return error(404, "atid_not_found");
            }
            case "/api/v1/reporter/assets": {
                r.require("GET");
                String reporter = r.params.getOrDefault("reporter_id", "");
                if (reporter.isEmpty()) return error(422, "missing_reporter_id");
                JSONArray items = new JSONArray();
                for (JSONObject upload : s.platformUploads.values()) if (reporter.equals(upload.optString("reporter_id"))) items.put(hero(upload));
                return Reply.ok(new JSONObject().put("ok", true).put("reporter_id", reporter).put("items", items));
            }
            default:
        }
        if (path.matches("/api/v1/missions/[^/]+/heroes")) {
            r.require("GET");
            String mission = path.split("/")[4];
            JSONArray heroes = new JSONArray();
            for (JSONObject upload : s.platformUploads.values()) if (mission.equals(upload.optString("mission_id"))) heroes.put(hero(upload));
            return Reply.ok(new JSONObject().put("ok", true).put("mission_id", mission).put("heroes", heroes));
        }
        if (path.startsWith("/api/v1/receipts/")) {
            r.require("DELETE");
            JSONObject removed = s.platformUploads.remove(path.substring(17));
            if (removed == null) return error(404, "receipt_not_found");
            s.blobs.remove("platform:" + removed.getString("receipt_id"));
            return Reply.ok(new JSONObject().put("ok", true).put("message", "Receipt deleted"));
        }
        if (path.startsWith("/assets/")) {
            byte[] bytes = s.blobs.get("platform:" + path.substring(8));
            if (bytes == null) return error(404, "asset_not_found");
            return new Reply(200, s.platformUploads.get(path.substring(8)).getString("mime_type"), bytes);
        }
        return error(404, "not_found");
    }

    private static JSONObject hero(JSONObject upload) throws Exception {
        return new JSONObject().put("receipt_id", upload.getString("receipt_id")).put("atid", upload.optString("atid")).put("received_at", upload.getString("received_at"))
            .put("hero_image_url", "https://platform.example/assets/" + upload.getString("receipt_id")).put("verify_url", upload.getString("verify_url"))
            .put("asset_type", upload.optString("asset_type")).put("asset_url", "https://platform.example/assets/" + upload.getString("receipt_id"))
            .put("asset_name", upload.optString("file_name")).put("mime_type", upload.getString("mime_type"));
    }

    private JSONObject receipt(Part file, String assetType) throws Exception {
        String id = "rcpt_" + randomHex(10), atid = randomBase32(10);
        JSONObject upload = new JSONObject().put("receipt_id", id).put("atid", atid).put("asset_sha256", sha256Hex(file.bytes)).put("file_name", file.filename)
            .put("mime_type", file.type == null ? "application/octet-stream" : file.type).put("asset_type", assetType).put("received_at", isoNow())
            .put("verify_url", "https://platform.verify.example/receipts/" + id);
        s.platformUploads.put(id, upload);
        s.blobs.put("platform:" + id, file.bytes);
        return upload;
    }

    /** UploadClient.uploadSingle: the meta's shotiq_sig must verify (ES256 over the JCS payload) under a registered kid. */
    private Reply assetUpload(Req r) throws Exception {
        r.require("POST");
        Map<String, Part> form = StandInServer.multipart(r);
        Part file = form.get("file"), metaPart = form.get("meta");
        if (file == null || metaPart == null || file.bytes.length == 0) return error(422, "missing_parts");
        JSONObject meta;
        try { meta = new JSONObject(metaPart.text()); } catch (Exception e) { return error(400, "invalid_meta"); }
        JSONObject sig = meta.optJSONObject("shotiq_sig");
        if (sig == null || !"ES256".equals(sig.optString("alg")) || sig.optJSONObject("payload") == null) return error(422, "missing_signature");
        JSONObject key = s.platformKeys.get(sig.optString("kid"));
        if (key == null) return error(403, "unknown_kid");
        if (!verifyEcdsa(unb64(key.getString("spki")), utf8(jcs(sig.getJSONObject("payload"))), unb64(sig.optString("sig", "-")))) return error(422, "invalid_signature");
        String hash = meta.optString("hash_original");
        if (!hash.isEmpty() && !hash.equalsIgnoreCase(sha256Hex(file.bytes))) return error(422, "hash_mismatch");
        JSONObject upload = receipt(file, meta.optString("asset_type", "image")).put("mission_id", meta.optString("mission_id")).put("session_id", meta.optString("session_id"))
            .put("reporter_id", meta.optString("reporter_id")).put("kid", key.getString("kid"));
        return Reply.ok(new JSONObject().put("ok", true).put("receipt_id", upload.getString("receipt_id")).put("verify_url", upload.getString("verify_url")).put("atid", upload.getString("atid")));
    }

    /**
     * UploadClient.uploadMobilCamEvidence: the seal's record hash, the original's hash and the local verify record must
     * agree; the meta must hash to the seal's meta_hash unless the upload is a selected provision (whose meta the device
     * rewrites), and where the signing key is known the device signature over the meta must verify.
     */
    private Reply evidenceUpload(Req r) throws Exception {
        r.require("POST");
        Map<String, Part> form = StandInServer.multipart(r);
        for (String name : new String[]{"original", "meta", "local_verify", "seal", "upload_context"}) if (!form.containsKey(name)) return error(422, "missing_" + name);
        JSONObject meta, verify, seal, context;
        try {
            meta = new JSONObject(form.get("meta").text()); verify = new JSONObject(form.get("local_verify").text());
            seal = new JSONObject(form.get("seal").text()); context = new JSONObject(form.get("upload_context").text());
        } catch (Exception e) { return error(400, "invalid_json_part"); }
        JSONObject record = new JSONObject(seal.toString());
        record.remove("vault_record_hash");
        if (!sha256Hex(utf8(jcs(record))).equals(seal.optString("vault_record_hash"))) return error(422, "seal_record_hash_mismatch");
        if (!sha256Hex(form.get("original").bytes).equals(seal.optString("asset_sha256"))) return error(422, "original_hash_mismatch");
        for (String field : new String[]{"evidence_id", "asset_sha256", "meta_hash", "vault_record_hash"})
            if (!verify.optString(field).equals(seal.optString(field))) return error(422, "local_verify_mismatch");
        boolean provision = !context.optString("selection_id").isEmpty() || !context.optString("provision_mode").isEmpty();
        boolean metaSealed = sha256Hex(utf8(jcs(meta))).equals(seal.optString("meta_hash"));
        if (!metaSealed && !provision) return error(422, "meta_hash_mismatch");
        String signature = "key_unknown";
        JSONObject deviceSignature = verify.optJSONObject("device_signature");
        String spki = deviceSignature == null ? null : knownKey(deviceSignature.optString("kid"));
        if (spki != null && metaSealed) {
            if (!verifyEcdsa(unb64(spki), utf8(jcs(meta)), unb64(seal.optString("device_signature", "-")))) return error(422, "invalid_device_signature");
            signature = "verified";
        }
        if (!context.optString("evidence_id").isEmpty() && !context.getString("evidence_id").equals(seal.optString("evidence_id"))) return error(422, "evidence_id_mismatch");
        JSONObject upload = receipt(form.get("original"), meta.optString("asset_type", context.optString("asset_type"))).put("evidence_id", seal.optString("evidence_id"))
            .put("upload_request_id", context.optString("upload_request_id")).put("request_id", context.optString("request_id")).put("selection_id", context.optString("selection_id"))
            .put("device_id", context.optString("device_id")).put("reporter_id", context.optString("reporter_id")).put("operator_id", context.optString("operator_id"))
            .put("seal_hash", seal.getString("vault_record_hash")).put("meta_sealed", metaSealed).put("device_signature", signature);
        return Reply.ok(new JSONObject().put("ok", true).put("receipt_id", upload.getString("receipt_id")).put("verify_url", upload.getString("verify_url"))
            .put("evidence_id", seal.optString("evidence_id")).put("atid", upload.getString("atid")).put("seal_hash", seal.getString("vault_record_hash"))
            .put("meta_sealed", metaSealed).put("device_signature", signature).put("received_at", upload.getString("received_at")));
    }
    /** The SPKI for a key id: a key registered with the platform, or a device key enrolled with the Marketplace (key_id = sha256 of the SPKI). */
    private String knownKey(String kid) throws Exception {
        if (kid.isEmpty()) return null;
        if (s.platformKeys.containsKey(kid)) return s.platformKeys.get(kid).getString("spki");
        for (JSONObject account : s.accounts.values()) {
            JSONObject device = account.optJSONObject("device");
            if (device != null && device.getString("key_id").equals(kid)) return device.getString("public_key_spki_b64url");
        }
        return null;
    }

    // ---- ARL Test Center ----

    private Reply arl(Req r) throws Exception {
        String[] parts = r.path.split("/");
        if (r.path.equals("/api/v1/target-realities/manifest")) {
            r.require("POST");
            JSONObject manifest = r.json();
            String id = manifest.optString("target_reality_id");
            JSONArray segments = manifest.optJSONArray("segments");
            if (!"ai.reality_language.target_reality.v1".equals(manifest.optString("schema_version"))) return error(400, "unsupported_schema");
            if (!id.matches("[A-Za-z0-9_.-]{1,128}") || segments == null || segments.length() != 6 || manifest.optInt("segment_count") != 6) return error(422, "invalid_manifest");
            for (int i = 0; i < 6; i++) if (!segments.getJSONObject(i).optString("asset_sha256").matches("[0-9a-f]{64}")) return error(422, "invalid_segment_hash");
            JSONObject previous = s.targetRealities.get(id);
            if (previous != null && previous.getString("state").equals("FINALIZED")) return error(409, "already_finalized");
            s.targetRealities.put(id, new JSONObject().put("target_reality_id", id).put("manifest", manifest).put("received", new JSONObject()).put("state", "RECEIVING").put("created_at", isoNow()));
            return Reply.ok(new JSONObject().put("ok", true).put("target_reality_id", id).put("state", "RECEIVING"));
        }
        if (parts.length == 7 && r.path.startsWith("/api/v1/target-realities/") && parts[5].equals("segments")) {
            r.require("POST");
            JSONObject reality = s.targetRealities.get(parts[4]);
            if (reality == null) return error(404, "target_reality_not_found");
            Part segment = StandInServer.multipart(r).get("segment");
            if (segment == null) return error(422, "missing_segment");
            JSONObject expected = null;
            JSONArray segments = reality.getJSONObject("manifest").getJSONArray("segments");
            for (int i = 0; i < segments.length(); i++) if (String.valueOf(segments.getJSONObject(i).opt("segment_no")).equals(parts[6])) expected = segments.getJSONObject(i);
            if (expected == null) return error(404, "segment_not_in_manifest");
            if (!sha256Hex(segment.bytes).equals(expected.getString("asset_sha256"))) return error(422, "segment_hash_mismatch");
            reality.getJSONObject("received").put(parts[6], new JSONObject().put("bytes", segment.bytes.length).put("sha256", sha256Hex(segment.bytes)).put("at", isoNow()));
            return Reply.ok(new JSONObject().put("ok", true).put("segment_no", parts[6]).put("received", reality.getJSONObject("received").length()));
        }
        if (parts.length == 6 && r.path.startsWith("/api/v1/target-realities/") && parts[5].equals("finalize")) {
            r.require("POST");
            JSONObject reality = s.targetRealities.get(parts[4]);
            if (reality == null) return error(404, "target_reality_not_found");
            if (reality.getJSONObject("received").length() != 6) return error(409, "segments_missing");
            reality.put("state", "FINALIZED").put("finalized_at", isoNow());
            return Reply.ok(new JSONObject().put("ok", true).put("target_reality_id", parts[4]).put("state", "FINALIZED")
                .put("detail_url", "https://" + r.host + "/target-realities/" + parts[4]));
        }
        if (parts.length == 3 && parts[1].equals("target-realities")) {
            JSONObject reality = s.targetRealities.get(parts[2]);
            if (reality == null) return error(404, "target_reality_not_found");
            return Reply.text(200, "text/html; charset=utf-8", "<!doctype html><html><body><h1>Target Reality " + parts[2] + "</h1><p>" + reality.getString("state")
                + " · " + reality.getJSONObject("received").length() + " / 6 segments</p></body></html>");
        }
        return error(404, "not_found");
    }
}
