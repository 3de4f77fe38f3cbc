package standin;

import static standin.StandInServer.Fail;
import static standin.StandInServer.Reply;
import static standin.StandInServer.Req;
import static standin.StandInServer.b64;
import static standin.StandInServer.canonical;
import static standin.StandInServer.ecKey;
import static standin.StandInServer.flat;
import static standin.StandInServer.jcs;
import static standin.StandInServer.randomBase32;
import static standin.StandInServer.randomHex;
import static standin.StandInServer.requireString;
import static standin.StandInServer.sha256Hex;
import static standin.StandInServer.signEd25519;
import static standin.StandInServer.unb64;
import static standin.StandInServer.utf8;
import static standin.StandInServer.verifyEcdsa;
import static standin.StandInState.isoNow;
import static standin.StandInState.now;

import java.nio.charset.StandardCharsets;
import java.security.interfaces.ECPublicKey;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Marketplace servers: service.example (sign-up, login, device enrolment), api.example (the signed
 * Mission device API), the token-checked upload and download hosts share-service.example, marketplace-mission.example and
 * marketplace.example (which also serves the signed trusted time), and the anchor gateways gateway-primary.example and
 * gateway-secondary.example, which sign Ed25519 receipts.
 */
final class MarketplaceHosts implements StandInServer.Host {
    static final String ID = "[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}", EMAIL = "[^@\\s]{1,64}@[^@\\s]{1,190}\\.[^@\\s]{2,}";
    static final String SHARE_VERIFY = "https://platform.verify.example/marketplace/verify/share/";
    private static final Set<String> ENVELOPE = Set.of("schema_version", "action", "account_id", "device_id", "key_id", "request_id", "issued_at", "params_b64url", "signature");
    private final StandInState s;

    MarketplaceHosts(StandInState state) { s = state; }

    @Override public Reply handle(Req r) throws Exception {
        synchronized (s) {
            switch (r.host) {
                case "service.example": return account(r);
                case "api.example": return device(r);
                case "share-service.example":
                    if (r.path.equals("/api/device/shares/upload")) return shareUpload(r);
                    if (r.path.equals("/api/device/shares/download")) return shareDownload(r);
                    break;
                case "marketplace-mission.example": if (r.path.equals("/api/device/listings/upload")) return listingUpload(r); break;
                case "marketplace.example":
                    if (r.path.equals("/api/public/time")) return time(r);
                    if (r.path.equals("/api/device/submissions/upload")) return submissionUpload(r);
                    break;
                default: if (r.path.equals("/api/v1/vault/anchors")) return anchor(r);
            }
            throw new Fail(404, "not_found");
        }
    }

    static void origin(Req r, String expected) { if (!expected.equals(r.header("Origin"))) throw new Fail(403, "origin_rejected"); }

    // ---- service.example: accounts and enrolment ----

    private Reply account(Req r) throws Exception {
        r.require("POST"); origin(r, "https://service.example");
        JSONObject body = r.json();
        switch (r.path) {
            case "/api/vault/signup": {
                String name = requireString(body, "account"), password = requireString(body, "password");
                if (!name.matches(ID) && !name.matches(EMAIL)) throw new Fail(422, "invalid_account");
                if (password.length() < 8) throw new Fail(422, "weak_password");
                if (s.accountByLogin(name) != null) throw new Fail(409, "account_already_exists");
                s.createAccount(name, password, "candidate");
                return Reply.ok(new JSONObject().put("created", true));
            }
            case "/api/login": {
                String name = requireString(body, "account"), password = requireString(body, "password");
                JSONObject account = s.accountByLogin(name);
                if (account == null) throw new Fail(401, "invalid_credentials");
                JSONArray failures = account.optJSONArray("failures") == null ? new JSONArray() : account.getJSONArray("failures"), recent = new JSONArray();
                for (int i = 0; i < failures.length(); i++) if (failures.getLong(i) > now() - 600_000L) recent.put(failures.getLong(i));
                account.put("failures", recent);
                if (recent.length() >= 5) throw new Fail(429, "try_later");
                if (!sha256Hex(utf8(account.getString("salt") + password)).equals(account.getString("password_sha256"))) {
                    recent.put(now()); throw new Fail(401, "invalid_credentials");
                }
                account.put("failures", new JSONArray());
                String session = randomHex(32), csrf = randomHex(16);
                s.sessions.put(session, new JSONObject().put("account", account.getString("account")).put("csrf", csrf).put("expires", now() + 3_600_000L));
                return Reply.ok(new JSONObject().put("csrf", csrf).put("user", new JSONObject().put("account", account.getString("account")).put("role", account.getString("role"))))
                    .header("Set-Cookie", "mp_session=" + session + "; Path=/; Secure; HttpOnly; SameSite=Strict");
            }
            case "/api/logout":
                s.sessions.remove(r.cookie("mp_session"));
                return Reply.ok(new JSONObject().put("ok", true)).header("Set-Cookie", "mp_session=; Max-Age=0; Path=/; Secure; HttpOnly; SameSite=Strict");
            case "/api/vault/challenge": {
                JSONObject account = s.account(session(r).getString("account"));
                String device = requireString(body, "device_id"), keyId = requireString(body, "key_id"), spkiText = requireString(body, "public_key_spki_b64url");
                if (!device.matches("[A-Za-z0-9._:-]{1,128}")) throw new Fail(422, "invalid_device_id");
                byte[] spki = unb64(spkiText);
                if (!(ecKey(spki) instanceof ECPublicKey) || ((ECPublicKey) ecKey(spki)).getParams().getCurve().getField().getFieldSize() != 256) throw new Fail(422, "invalid_public_key");
                if (!sha256Hex(spki).equals(keyId)) throw new Fail(422, "key_id_mismatch");
                JSONObject bound = account.optJSONObject("device");
                if (bound != null && !bound.getString("device_id").equals(device)) throw new Fail(409, "device_binding_conflict");
                String challenge = "chl_" + randomHex(16);
                long expires = now() / 1000 + 300;
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("schema_version", "shotiq.marketplace.vault-enroll.v1"); payload.put("account_id", account.getString("account"));
                payload.put("device_id", device); payload.put("key_id", keyId); payload.put("public_key_spki_b64url", spkiText);
                payload.put("challenge_id", challenge); payload.put("expires_at", expires);
                byte[] signing = canonical(payload);
                s.challenges.put(challenge, new JSONObject(payload).put("payload_b64url", b64(signing)));
                return Reply.ok(new JSONObject().put("challenge_id", challenge).put("signing_payload_b64url", b64(signing)).put("expires_at", expires));
            }
            case "/api/vault/enroll": {
                JSONObject account = s.account(session(r).getString("account"));
                JSONObject challenge = s.challenges.remove(requireString(body, "challenge_id"));
                if (challenge == null || challenge.getLong("expires_at") < now() / 1000) throw new Fail(410, "enrollment_expired");
                if (!challenge.getString("account_id").equals(account.getString("account"))) throw new Fail(403, "challenge_not_for_account");
                byte[] spki = unb64(challenge.getString("public_key_spki_b64url"));
                if (!verifyEcdsa(spki, unb64(challenge.getString("payload_b64url")), unb64(requireString(body, "signature")))) throw new Fail(422, "invalid_signature");
                JSONObject bound = account.optJSONObject("device");
                if (bound != null && !bound.getString("device_id").equals(challenge.getString("device_id"))) throw new Fail(409, "device_binding_conflict");
                account.put("device", new JSONObject().put("device_id", challenge.getString("device_id")).put("key_id", challenge.getString("key_id"))
                    .put("public_key_spki_b64url", challenge.getString("public_key_spki_b64url")).put("enrolled_at", isoNow()));
                JSONObject config = new JSONObject().put("schema_version", "shotiq.marketplace.device-config.v1").put("account_id", account.getString("account"))
                    .put("device_id", challenge.getString("device_id")).put("key_id", challenge.getString("key_id"))
                    .put("gateway_url", "https://gateway-primary.example").put("receipt_public_key", s.receiptPublicKey()).put("issued_at", isoNow());
                return Reply.ok(new JSONObject().put("registered", true).put("config", config));
            }
            default: throw new Fail(404, "not_found");
        }
    }

    private JSONObject session(Req r) throws Exception {
        JSONObject session = s.sessions.get(r.cookie("mp_session"));
        if (session == null || session.getLong("expires") < now()) throw new Fail(401, "not_signed_in");
        if (!session.getString("csrf").equals(r.header("X-CSRF-Token"))) throw new Fail(403, "csrf_failed");
        return session;
    }

    // ---- the signed device envelope (api.example and the web session) ----

    static final class Envelope {
        JSONObject account, params; String action;
        String accountId() throws Exception { return account.getString("account"); }
        JSONObject device() throws Exception { return account.getJSONObject("device"); }
    }

    static Envelope envelope(StandInState s, Req r) throws Exception {
        JSONObject body = r.json();
        if (!body.keySet().equals(ENVELOPE)) throw new Fail(400, "invalid_envelope");
        Map<String, Object> signed = flat(body);
        byte[] signature = unb64(String.valueOf(signed.remove("signature")));
        if (!"shotiq.marketplace.mission-device.v1".equals(body.get("schema_version"))) throw new Fail(400, "unsupported_schema");
        if (!String.valueOf(body.get("request_id")).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw new Fail(400, "invalid_request_id");
        if (!(body.get("issued_at") instanceof Integer || body.get("issued_at") instanceof Long)) throw new Fail(400, "invalid_issued_at");
        JSONObject account = s.accounts.get(String.valueOf(body.get("account_id")));
        JSONObject device = account == null ? null : account.optJSONObject("device");
        if (device == null || !device.getString("device_id").equals(body.get("device_id")) || !device.getString("key_id").equals(body.get("key_id")))
            throw new Fail(401, "device_not_enrolled");
        if (Math.abs(now() / 1000 - body.getLong("issued_at")) > 300) throw new Fail(401, "request_expired");
        if (!verifyEcdsa(unb64(device.getString("public_key_spki_b64url")), canonical(signed), signature)) throw new Fail(401, "invalid_signature");
        if (!s.seenRequests.add(device.getString("key_id") + "|" + body.get("request_id"))) throw new Fail(409, "request_replayed");
        Envelope envelope = new Envelope();
        envelope.account = account; envelope.action = body.getString("action");
        try { envelope.params = new JSONObject(new String(unb64(body.getString("params_b64url")), StandardCharsets.UTF_8)); }
        catch (Fail fail) { throw fail; } catch (Exception e) { throw new Fail(400, "invalid_params"); }
        return envelope;
    }

    // ---- api.example: the Mission device API ----

    private Reply device(Req r) throws Exception {
        r.require("POST"); origin(r, "https://api.example");
        Envelope e = envelope(s, r);
        JSONObject p = e.params;
        switch (r.path + " " + e.action) {
            case "/api/device/missions inbox": return Reply.ok(inbox(e.accountId()));
            case "/api/device/missions notice_read": return noticeRead(e, p);
            case "/api/device/missions mission": return Reply.ok(new JSONObject().put("mission", StandInState.publicMission(ownMission(e, p))));
            case "/api/device/missions profile_update": return profileUpdate(e, p);
            case "/api/device/missions terms_exchange": return termsExchange(e, p);
            case "/api/device/missions capture_prepare": return capturePrepare(e, p);
            case "/api/device/mission-push push_status": return Reply.ok(pushState(e));
            case "/api/device/mission-push push_bind": return pushBind(e, p);
            case "/api/device/shares share_prepare": return sharePrepare(e, p);
            case "/api/device/shares share_download": return shareDownloadTicket(e, p);
            case "/api/device/shares share_usage": return shareUsage(e, p);
            case "/api/device/shares share_inspect": return shareInspect(e, p);
            case "/api/device/listings listing_status": return listingStatus(e, p);
            case "/api/device/listings listing_prepare": return listingPrepare(e, p);
            case "/api/device/submissions submission_status": return submissionStatus(e, p);
            case "/api/device/submissions submission_prepare": return submissionPrepare(e, p);
            case "/api/device/transactions transaction_status": {
                JSONObject mission = ownMission(e, p), reply = new JSONObject().put("mission_id", mission.getString("id"));
                return Reply.ok(mission.has("purchase") ? reply.put("purchase", mission.getJSONObject("purchase")) : reply);
            }
            case "/api/device/listing-transactions listing_sales": return listingSales(e, p);
            case "/api/device/listing-transactions listing_order_status": return Reply.ok(orderView(sellerOrder(e, p)));
            case "/api/device/listing-transactions listing_license_approve": return licenseApprove(e, p);
            default: throw new Fail(400, "unknown_action");
        }
    }

    JSONObject inbox(String accountId) throws Exception {
        JSONObject account = s.account(accountId);
        JSONArray assigned = new JSONArray();
        for (JSONObject mission : s.missions.values()) if (mission.optString("trustee").equals(accountId)) assigned.put(StandInState.publicMission(mission));
        return new JSONObject().put("profile", account.has("profile") ? account.getJSONObject("profile") : JSONObject.NULL).put("assigned", assigned)
            .put("mission_notices", s.notices(accountId)).put("checked_at", isoNow());
    }

    private Reply noticeRead(Envelope e, JSONObject p) throws Exception {
        String side = requireString(p, "side"), id = requireString(p, "id"), fingerprint = requireString(p, "fingerprint");
        if (!side.equals("order") && !side.equals("trustee")) throw new Fail(400, "invalid_side");
        JSONObject notices = s.notices(e.accountId()), found = null;
        JSONArray list = notices.getJSONArray(side);
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) found = list.getJSONObject(i);
        if (found == null) throw new Fail(404, "notice_not_found");
        if (!found.getString("fingerprint").equals(fingerprint))
            return Reply.ok(new JSONObject().put("ok", false).put("stale", true).put("mission_notices", notices));
        e.account.getJSONObject("read").put(side + "|" + id, fingerprint);
        return Reply.ok(new JSONObject().put("ok", true).put("stale", false).put("mission_notices", s.notices(e.accountId())));
    }

    private JSONObject ownMission(Envelope e, JSONObject p) throws Exception {
        JSONObject mission = s.mission(requireString(p, "mission_id"));
        if (!mission.optString("trustee").equals(e.accountId())) throw new Fail(403, "mission_not_assigned");
        return mission;
    }

    private Reply profileUpdate(Envelope e, JSONObject p) throws Exception {
        JSONObject position = p.optJSONObject("position");
        long lat = position == null ? Long.MIN_VALUE : position.optLong("lat_e7", Long.MIN_VALUE), lon = position == null ? Long.MIN_VALUE : position.optLong("lon_e7", Long.MIN_VALUE);
        int radius = p.optInt("radius_m", -1);
        String area = p.optString("area", "");
        if (lat < -900_000_000L || lat > 900_000_000L || lon < -1_800_000_000L || lon > 1_800_000_000L) throw new Fail(422, "invalid_position");
        if (radius < 25 || radius > 50_000) throw new Fail(422, "invalid_radius");
        if (area.isEmpty() || area.length() > 200) throw new Fail(422, "invalid_area");
        OffsetDateTime from, until;
        try { from = OffsetDateTime.parse(p.getString("available_from")); until = OffsetDateTime.parse(p.getString("available_until")); }
        catch (Exception x) { throw new Fail(422, "invalid_availability"); }
        if (!until.isAfter(from)) throw new Fail(422, "invalid_availability");
        JSONObject profile = new JSONObject().put("area", area).put("radius_m", radius).put("position", new JSONObject().put("lat_e7", lat).put("lon_e7", lon))
            .put("available_from", from.toString()).put("available_until", until.toString()).put("updated_at", isoNow());
        e.account.put("profile", profile);
        return Reply.ok(new JSONObject().put("profile", profile));
    }

    /** The candidate's side of the use-terms exchange: REQUEST a change, WITHDRAW it, or CONFIRM / REJECT the Client's answer. */
    private Reply termsExchange(Envelope e, JSONObject p) throws Exception {
        JSONObject mission = ownMission(e, p), exchange = mission.getJSONObject("terms_exchange");
        if (p.optInt("exchange_version", -1) != exchange.getInt("version")) throw new Fail(409, "exchange_version_conflict");
        JSONObject pending = exchange.optJSONObject("pending");
        String state = pending == null ? "" : pending.getString("state"), operation = requireString(p, "operation");
        JSONObject useTerms = mission.getJSONObject("conditions").getJSONObject("use_terms");
        switch (operation) {
            case "REQUEST": {
                if (state.equals("CANDIDATE_REQUESTED") || state.equals("CLIENT_ACCEPTED") || state.equals("CLIENT_COUNTERED")) throw new Fail(409, "exchange_pending");
                String field = requireString(p, "field");
                if (!"CHANGE_REQUEST".equals(p.optString("code")) || !useTerms.getJSONArray("adjustable").toString().contains("\"" + field + "\"")) throw new Fail(422, "field_not_adjustable");
                JSONObject scope = p.optJSONObject("scope"), values = new JSONObject();
                if (scope == null) throw new Fail(422, "missing_scope");
                for (String key : field.equals("period") ? new String[]{"starts_at", "ends_at"} : new String[]{field}) {
                    if (scope.optString(key).isEmpty()) throw new Fail(422, "missing_" + key);
                    values.put(key, scope.getString(key));
                }
                if (field.equals("period") && !OffsetDateTime.parse(values.getString("ends_at")).isAfter(OffsetDateTime.parse(values.getString("starts_at")))) throw new Fail(422, "invalid_period");
                exchange.put("pending", new JSONObject().put("field", field).put("state", "CANDIDATE_REQUESTED").put("values", values));
                break;
            }
            case "WITHDRAW": if (!state.equals("CANDIDATE_REQUESTED")) throw new Fail(409, "nothing_to_withdraw"); exchange.remove("pending"); break;
            case "CONFIRM": case "REJECT":
                if (!state.equals("CLIENT_ACCEPTED") && !state.equals("CLIENT_COUNTERED")) throw new Fail(409, "no_client_answer");
                if (operation.equals("CONFIRM")) applyTerms(mission, pending);
                pending.put("state", operation.equals("CONFIRM") ? "AGREED" : "KEPT");
                break;
            default: throw new Fail(400, "unknown_operation");
        }
        exchange.put("version", exchange.getInt("version") + 1);
        exchange.getJSONArray("history").put(new JSONObject().put("operation", operation).put("field", pending == null ? p.optString("field") : pending.getString("field")).put("at", isoNow()));
        return Reply.ok(termsView(mission));
    }
    private static JSONObject termsView(JSONObject mission) throws Exception {
        return new JSONObject().put("mission_id", mission.getString("id")).put("use_terms", mission.getJSONObject("conditions").getJSONObject("use_terms"))
            .put("use_terms_hash", mission.getString("use_terms_hash")).put("exchange", mission.getJSONObject("terms_exchange"));
    }
    private static void applyTerms(JSONObject mission, JSONObject pending) throws Exception {
        JSONObject useTerms = mission.getJSONObject("conditions").getJSONObject("use_terms"), values = pending.getJSONObject("values");
        for (String key : values.keySet()) useTerms.getJSONObject("scope").put(key, values.get(key));
        mission.put("use_terms_hash", StandInState.termsHash(useTerms)).put("conditions_version", mission.getInt("conditions_version") + 1);
    }
    /** The Client's answer to a pending request (another party's action; reached only through StandInState.call). */
    static JSONObject clientTermsReply(JSONObject mission, String operation, JSONObject values) throws Exception {
        JSONObject exchange = mission.getJSONObject("terms_exchange"), pending = exchange.optJSONObject("pending");
        if (pending == null || !"CANDIDATE_REQUESTED".equals(pending.getString("state"))) throw new Fail(409, "no_candidate_request");
        switch (operation) {
            case "ACCEPT": pending.put("state", "CLIENT_ACCEPTED"); break;
            case "COUNTER": if (values == null) throw new Fail(422, "missing_values"); pending.put("state", "CLIENT_COUNTERED").put("values", values); break;
            case "KEEP": pending.put("state", "KEPT"); break;
            default: throw new Fail(400, "unknown_operation");
        }
        exchange.put("version", exchange.getInt("version") + 1);
        exchange.getJSONArray("history").put(new JSONObject().put("operation", operation).put("field", pending.getString("field")).put("at", isoNow()));
        return termsView(mission);
    }

    /** The capture context for an accepted Mission: a signed-off snapshot of its conditions, bound to this account, device and key. */
    private Reply capturePrepare(Envelope e, JSONObject p) throws Exception {
        JSONObject mission = ownMission(e, p), conditions = mission.getJSONObject("conditions");
        if (!mission.getString("state").equals("ACCEPTED")) throw new Fail(409, "mission_not_accepted");
        if (OffsetDateTime.parse(conditions.getString("end")).toInstant().toEpochMilli() < now()) throw new Fail(409, "mission_closed");
        JSONObject snapshot = new JSONObject().put("mission_id", mission.getString("id")).put("conditions_version", mission.getInt("conditions_version"))
            .put("use_terms_hash", mission.getString("use_terms_hash")).put("conditions", new JSONObject().put("title", conditions.getString("title"))
                .put("start", conditions.getString("start")).put("end", conditions.getString("end")).put("capture_count", conditions.getInt("capture_count")).put("geo", conditions.getJSONObject("geo")));
        byte[] bytes = utf8(jcs(snapshot));
        String authorization = "auth_" + randomHex(16);
        mission.getJSONArray("authorizations").put(authorization);
        return Reply.ok(new JSONObject().put("schema_version", "shotiq.marketplace.capture-context.v1").put("account_id", e.accountId())
            .put("device_id", e.device().getString("device_id")).put("key_id", e.device().getString("key_id")).put("mission_id", mission.getString("id"))
            .put("snapshot_b64url", b64(bytes)).put("snapshot_sha256", sha256Hex(bytes)).put("prepared_at", OffsetDateTime.now(java.time.ZoneOffset.UTC).toString())
            .put("conditions_version", mission.getInt("conditions_version")).put("authorization_id", authorization));
    }

    // ---- mission-push ----

    private JSONObject pushState(Envelope e) throws Exception {
        JSONObject push = e.account.getJSONObject("push");
        return new JSONObject().put("registered", push.getBoolean("registered")).put("token_sha256", push.getString("token_sha256"))
            .put("account_id", e.accountId()).put("device_id", e.device().getString("device_id")).put("key_id", e.device().getString("key_id")).put("version", push.getLong("version"));
    }
    private Reply pushBind(Envelope e, JSONObject p) throws Exception {
        JSONObject push = e.account.getJSONObject("push");
        if (p.optLong("version", -1) != push.getLong("version")) throw new Fail(409, "push_version_conflict");
        String token = p.optString("token");
        if (!token.matches("[A-Za-z0-9:._-]{20,4096}")) throw new Fail(422, "invalid_push_token");
        for (String key : new String[]{"project_id", "sender_id", "app_id", "package_name"}) if (p.optString(key).isEmpty()) throw new Fail(422, "missing_" + key);
        push.put("registered", true).put("token_sha256", sha256Hex(utf8(token))).put("version", push.getLong("version") + 1)
            .put("project_id", p.getString("project_id")).put("sender_id", p.getString("sender_id")).put("app_id", p.getString("app_id")).put("bound_at", isoNow());
        return Reply.ok(pushState(e));
    }

    // ---- sealed originals: shares, listings, submissions ----

    /**
     * Checks an original as the app describes it: the record hashes to seal_hash, names the meta's hash and asset hash,
     * carries the enrolled device's signature over the meta bytes, and was anchored under this seal. Returns the meta.
     */
    private JSONObject verifyOriginal(Envelope e, JSONObject p) throws Exception {
        String original = requireString(p, "original_id"), sealHash = requireString(p, "seal_hash");
        byte[] meta = unb64(requireString(p, "meta_utf8_b64url")), record = unb64(requireString(p, "record_utf8_b64url"));
        JSONObject metaJson, recordJson;
        try { metaJson = new JSONObject(new String(meta, StandardCharsets.UTF_8)); recordJson = new JSONObject(new String(record, StandardCharsets.UTF_8)); }
        catch (Exception x) { throw new Fail(422, "invalid_original_record"); }
        if (!jcs(metaJson).equals(new String(meta, StandardCharsets.UTF_8)) || !jcs(recordJson).equals(new String(record, StandardCharsets.UTF_8))) throw new Fail(422, "not_canonical");
        if (!sha256Hex(record).equals(sealHash)) throw new Fail(422, "seal_hash_mismatch");
        if (!sha256Hex(meta).equals(recordJson.optString("meta_hash"))) throw new Fail(422, "meta_hash_mismatch");
        if (!metaJson.optString("asset_sha256").matches("[0-9a-f]{64}") || !metaJson.getString("asset_sha256").equals(recordJson.optString("asset_sha256"))) throw new Fail(422, "asset_hash_mismatch");
        if (!original.equals(metaJson.optString("evidence_id")) || !original.equals(recordJson.optString("evidence_id"))) throw new Fail(422, "original_mismatch");
        if (!verifyEcdsa(unb64(e.device().getString("public_key_spki_b64url")), meta, unb64(recordJson.optString("device_signature", "-")))) throw new Fail(422, "device_signature_invalid");
        JSONObject anchor = s.anchors.get(e.accountId() + "|" + original);
        if (anchor == null || !anchor.getString("seal_hash").equals(sealHash)) throw new Fail(409, "anchor_required");
        return metaJson;
    }

    private String shareKey(Envelope e, String original) throws Exception { return e.accountId() + "|" + original; }

    private Reply sharePrepare(Envelope e, JSONObject p) throws Exception {
        JSONObject meta = verifyOriginal(e, p);
        if (!p.optBoolean("agreed_share")) throw new Fail(422, "agreement_required");
        int rotation = p.optInt("share_rotation", -1);
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) throw new Fail(422, "invalid_rotation");
        String original = p.getString("original_id"), key = shareKey(e, original);
        JSONObject share = s.shares.get(key);
        if (share != null && share.getBoolean("uploaded") && share.getString("seal_hash").equals(p.getString("seal_hash")))
            return Reply.ok(new JSONObject().put("already_uploaded", true).put("upload_path", "/api/device/shares/upload"));
        share = new JSONObject().put("account", e.accountId()).put("original_id", original).put("seal_hash", p.getString("seal_hash"))
            .put("asset_sha256", meta.getString("asset_sha256")).put("mime_type", meta.optString("mime_type")).put("uploaded", false)
            .put("atid", share == null ? randomBase32(10) : share.getString("atid"));
        s.shares.put(key, share);
        String token = s.issueToken("share_upload", new JSONObject().put("share", key));
        return Reply.ok(new JSONObject().put("already_uploaded", false).put("upload_path", "/api/device/shares/upload").put("upload_token", token));
    }

    private Reply shareUpload(Req r) throws Exception {
        r.require("POST"); origin(r, "https://share-service.example");
        JSONObject share = s.shares.get(s.redeemToken("share_upload", r.header("X-MP-Upload-Token")).getString("share"));
        storeUpload(r, share.getString("mime_type"), share.getString("asset_sha256"), 100L << 20, "share:" + share.getString("account") + "|" + share.getString("original_id"));
        share.put("uploaded", true).put("uploaded_at", isoNow());
        return Reply.ok(new JSONObject().put("uploaded", true));
    }

    private void storeUpload(Req r, String mime, String sha256, long limit, String blob) {
        if (!mime.equals(r.header("Content-Type").split(";")[0].trim())) throw new Fail(415, "unexpected_content_type");
        if (r.body.length == 0 || r.body.length > limit) throw new Fail(413, "invalid_size");
        if (mime.equals("image/jpeg") && ((r.body[0] & 0xff) != 0xff || (r.body[1] & 0xff) != 0xd8)) throw new Fail(422, "not_a_jpeg");
        if (!sha256Hex(r.body).equals(sha256)) throw new Fail(422, "asset_hash_mismatch");
        s.blobs.put(blob, r.body);
    }

    /** The shared copy: the original with a comment naming the share and the requested rotation (JPEG), else the original bytes. */
    static byte[] stamped(byte[] original, String mime, String note) {
        if (!mime.equals("image/jpeg") || original.length < 2) return original;
        byte[] text = utf8(note), out = new byte[original.length + 4 + text.length];
        out[0] = (byte) 0xff; out[1] = (byte) 0xd8; out[2] = (byte) 0xff; out[3] = (byte) 0xfe;
        out[4] = (byte) ((text.length + 2) >> 8); out[5] = (byte) (text.length + 2);
        System.arraycopy(text, 0, out, 6, text.length);
        System.arraycopy(original, 2, out, 6 + text.length, original.length - 2);
        return out;
    }

    private Reply shareDownloadTicket(Envelope e, JSONObject p) throws Exception {
        String original = requireString(p, "original_id");
        JSONObject share = s.shares.get(shareKey(e, original));
        if (share == null || !share.getBoolean("uploaded")) throw new Fail(409, "share_not_uploaded");
        int rotation = p.optInt("share_rotation", -1);
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) throw new Fail(422, "invalid_rotation");
        String blob = "share-export:" + shareKey(e, original) + "|" + rotation;
        if (!s.blobs.containsKey(blob)) s.blobs.put(blob, stamped(s.blobs.get("share:" + shareKey(e, original)), share.getString("mime_type"),
            "SHOTIQ share " + share.getString("atid") + " rotation " + rotation));
        byte[] export = s.blobs.get(blob);
        JSONObject anchor = s.anchors.get(e.accountId() + "|" + original);
        share.put("exports", (share.optJSONObject("exports") == null ? new JSONObject() : share.getJSONObject("exports")).put(sha256Hex(export), rotation));
        String token = s.issueToken("share_download", new JSONObject().put("blob", blob).put("mime_type", share.getString("mime_type")));
        return Reply.ok(new JSONObject().put("share_rotation", rotation).put("atid", share.getString("atid")).put("mime_type", share.getString("mime_type"))
            .put("verify_url", SHARE_VERIFY + share.getString("atid")).put("download_path", "/api/device/shares/download").put("original_sha256", share.getString("asset_sha256"))
            .put("receipt", anchor.getJSONObject("receipt")).put("download_token", token).put("export_bytes", export.length).put("export_sha256", sha256Hex(export)));
    }

    private Reply shareDownload(Req r) throws Exception {
        r.require("GET"); origin(r, "https://share-service.example");
        JSONObject binding = s.redeemToken("share_download", r.header("X-MP-Download-Token"));
        return new Reply(200, binding.getString("mime_type"), s.blobs.get(binding.getString("blob")));
    }

    private Reply shareUsage(Envelope e, JSONObject p) throws Exception {
        JSONObject share = s.shares.get(shareKey(e, requireString(p, "original_id")));
        if (share == null || !share.getString("atid").equals(p.optString("atid"))) throw new Fail(404, "share_not_found");
        if (share.optJSONObject("exports") == null || !share.getJSONObject("exports").has(p.optString("export_sha256"))) throw new Fail(422, "unknown_export");
        if (!Set.of("COPY_RECEIVED", "COPY_SHARED", "COPY_SAVED").contains(p.optString("kind")) || p.optString("target").isEmpty()) throw new Fail(422, "invalid_usage");
        String id = requireString(p, "request_id");
        s.usage.putIfAbsent(id, new JSONObject(p.toString()).put("account", e.accountId()).put("recorded_at", isoNow()));
        return Reply.ok(new JSONObject().put("recorded", true).put("request_id", id));
    }

    private Reply shareInspect(Envelope e, JSONObject p) throws Exception {
        String atid = requireString(p, "atid");
        JSONObject share = null;
        for (JSONObject candidate : s.shares.values()) if (candidate.getString("atid").equals(atid) && candidate.has("exports")) share = candidate;
        if (share == null) throw new Fail(404, "share_not_found");
        boolean owner = share.getString("account").equals(e.accountId());
        JSONObject reply = new JSONObject().put("atid", atid).put("verify_url", SHARE_VERIFY + atid).put("owner_access", owner);
        return Reply.ok(owner ? reply.put("inspect_token", randomHex(32)) : reply);
    }

    private JSONObject listingOf(Envelope e, String original) throws Exception { return s.listings.get("listing_" + sha256Hex(utf8(e.accountId() + "|" + original))); }
    private static JSONObject listingView(JSONObject listing) throws Exception {
        return new JSONObject().put("id", listing.getString("id")).put("original_id", listing.getString("original_id")).put("state", listing.getString("state"));
    }

    private Reply listingStatus(Envelope e, JSONObject p) throws Exception {
        JSONObject listing = listingOf(e, requireString(p, "original_id"));
        boolean uploaded = listing != null && listing.getString("state").equals("LISTED");
        JSONObject reply = new JSONObject().put("uploaded", uploaded);
        return Reply.ok(listing == null ? reply : reply.put("listing", listingView(listing)));
    }

    private Reply listingPrepare(Envelope e, JSONObject p) throws Exception {
        JSONObject meta = verifyOriginal(e, p);
        if (!p.optBoolean("agreed_private_upload")) throw new Fail(422, "agreement_required");
        if (!"image".equals(meta.optString("asset_type")) || !"image/jpeg".equals(meta.optString("mime_type"))) throw new Fail(422, "jpeg_photo_required");
        String original = p.getString("original_id"), id = "listing_" + sha256Hex(utf8(e.accountId() + "|" + original));
        JSONObject listing = s.listings.get(id);
        if (listing != null && listing.getString("state").equals("LISTED"))
            return Reply.ok(new JSONObject().put("already_uploaded", true).put("listing", listingView(listing)));
        listing = new JSONObject().put("id", id).put("account", e.accountId()).put("original_id", original).put("state", "UPLOAD_PENDING")
            .put("seal_hash", p.getString("seal_hash")).put("asset_sha256", meta.getString("asset_sha256")).put("created_at", isoNow());
        s.listings.put(id, listing);
        return Reply.ok(new JSONObject().put("already_uploaded", false).put("listing", listingView(listing))
            .put("upload_token", s.issueToken("listing_upload", new JSONObject().put("listing", id))));
    }

    private Reply listingUpload(Req r) throws Exception {
        r.require("POST"); origin(r, "https://marketplace-mission.example");
        JSONObject listing = s.listings.get(s.redeemToken("listing_upload", r.header("X-MP-Upload-Token")).getString("listing"));
        storeUpload(r, "image/jpeg", listing.getString("asset_sha256"), 20L << 20, "listing:" + listing.getString("id"));
        listing.put("state", "LISTED").put("listed_at", isoNow());
        return Reply.ok(new JSONObject().put("uploaded", true).put("listing", listingView(listing)));
    }

    private static JSONObject itemView(JSONObject item) throws Exception {
        JSONObject view = new JSONObject(item.toString()); view.remove("account"); return view;
    }

    private Reply submissionStatus(Envelope e, JSONObject p) throws Exception {
        JSONObject mission = ownMission(e, p);
        JSONArray items = new JSONArray();
        for (JSONObject item : s.submissions.values())
            if (item.getString("mission_id").equals(mission.getString("id")) && item.getString("account").equals(e.accountId()) && item.getString("state").equals("SUBMITTED")) items.put(itemView(item));
        return Reply.ok(new JSONObject().put("mission_id", mission.getString("id")).put("items", items));
    }

    private Reply submissionPrepare(Envelope e, JSONObject p) throws Exception {
        JSONObject mission = ownMission(e, p), meta = verifyOriginal(e, p), context = meta.optJSONObject("marketplace_mission");
        if (!p.optBoolean("agreed_private_submission")) throw new Fail(422, "agreement_required");
        if (!mission.getString("state").equals("ACCEPTED") && !mission.getString("state").equals("DELIVERED")) throw new Fail(409, "mission_not_accepted");
        if (context == null || !mission.getString("id").equals(context.optString("mission_id"))) throw new Fail(422, "mission_mismatch");
        if (!mission.getJSONArray("authorizations").toString().contains("\"" + context.optString("authorization_id", "-") + "\"")) throw new Fail(422, "capture_not_authorized");
        if (!"image/jpeg".equals(meta.optString("mime_type"))) throw new Fail(422, "jpeg_photo_required");
        String original = p.getString("original_id");
        for (JSONObject item : s.submissions.values()) if (item.getString("mission_id").equals(mission.getString("id")) && item.getString("original_id").equals(original)) {
            if (item.getString("state").equals("SUBMITTED")) return Reply.ok(new JSONObject().put("already_submitted", true).put("item", itemView(item)));
            return Reply.ok(new JSONObject().put("already_submitted", false).put("item", itemView(item))
                .put("upload_token", s.issueToken("submission_upload", new JSONObject().put("item", item.getString("id")))));
        }
        String id = StandInState.newId("submission_");
        JSONObject item = new JSONObject().put("id", id).put("account", e.accountId()).put("mission_id", mission.getString("id")).put("original_id", original)
            .put("state", "UPLOAD_PENDING").put("seal_hash", p.getString("seal_hash")).put("asset_sha256", meta.getString("asset_sha256")).put("prepared_at", isoNow());
        s.submissions.put(id, item);
        return Reply.ok(new JSONObject().put("already_submitted", false).put("item", itemView(item))
            .put("upload_token", s.issueToken("submission_upload", new JSONObject().put("item", id))));
    }

    private Reply submissionUpload(Req r) throws Exception {
        r.require("POST"); origin(r, "https://marketplace.example");
        JSONObject item = s.submission(s.redeemToken("submission_upload", r.header("X-MP-Upload-Token")).getString("item"));
        storeUpload(r, "image/jpeg", item.getString("asset_sha256"), 20L << 20, "submission:" + item.getString("id"));
        item.put("state", "SUBMITTED").put("submitted_at", isoNow());
        JSONObject mission = s.mission(item.getString("mission_id"));
        int count = 0;
        for (JSONObject other : s.submissions.values()) if (other.getString("mission_id").equals(mission.getString("id")) && other.getString("state").equals("SUBMITTED")) count++;
        if (count >= mission.getJSONObject("conditions").getInt("capture_count")) mission.put("state", "DELIVERED");
        return Reply.ok(new JSONObject().put("submitted", true).put("item", itemView(item)));
    }

    // ---- listing sales ----

    private JSONObject sellerOrder(Envelope e, JSONObject p) throws Exception {
        JSONObject order = s.orders.get(requireString(p, "order_id"));
        if (order == null || !order.getString("seller").equals(e.accountId())) throw new Fail(404, "order_not_found");
        return order;
    }
    private static JSONObject orderView(JSONObject order) throws Exception {
        JSONObject view = new JSONObject(order.toString()); view.remove("seller"); view.remove("client"); return view;
    }
    private Reply listingSales(Envelope e, JSONObject p) throws Exception {
        String after = p.optString("after", "");
        JSONArray items = new JSONArray();
        boolean started = after.isEmpty();
        String next = "";
        for (JSONObject order : s.orders.values()) {
            if (!order.getString("seller").equals(e.accountId())) continue;
            if (!started) { started = order.getString("id").equals(after); continue; }
            if (items.length() == 10) { next = items.getJSONObject(9).getString("id"); break; }
            items.put(new JSONObject().put("id", order.getString("id")).put("title", order.getString("title")).put("state", order.getString("state")).put("next_action", order.getString("next_action")));
        }
        return Reply.ok(new JSONObject().put("items", items).put("next_cursor", next));
    }
    private Reply licenseApprove(Envelope e, JSONObject p) throws Exception {
        JSONObject order = sellerOrder(e, p);
        if (!order.getString("state").equals("AWAITING_SELLER")) throw new Fail(409, "order_not_awaiting_seller");
        if (!order.getJSONObject("proposal").getString("hash").equals(p.optString("proposal_hash"))) throw new Fail(409, "proposal_changed");
        if (!p.optBoolean("agreed") || p.optString("permission_basis").trim().isEmpty() || p.getString("permission_basis").length() > 2000) throw new Fail(422, "approval_incomplete");
        order.put("seller_approval", new JSONObject().put("at", isoNow()).put("permission_basis", p.getString("permission_basis").trim()).put("proposal_hash", p.getString("proposal_hash")))
            .put("state", "AWAITING_CLIENT_PURCHASE").put("next_action", "Client confirms purchase");
        return Reply.ok(orderView(order));
    }

    // ---- marketplace.example/api/public/time ----

    private Reply time(Req r) throws Exception {
        r.require("GET");
        String nonce = r.params.getOrDefault("nonce", "");
        if (!nonce.matches("[0-9a-f]{32}")) throw new Fail(400, "invalid_nonce");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("schema", "shotiq.platform-time.v1"); payload.put("nonce", nonce); payload.put("key_id", s.timeKeyId());
        payload.put("valid_for_ms", 900_000L); payload.put("precision_floor_ms", 1000L); payload.put("utc_ms", now());
        byte[] bytes = canonical(payload);
        return Reply.ok(new JSONObject().put("payload_b64url", b64(bytes)).put("signature_b64url", b64(signEd25519(s.timeKey, bytes)))).header("Cache-Control", "no-store");
    }

    // ---- gateway-*.example/api/v1/vault/anchors ----

    private static final Set<String> ANCHOR = Set.of("schema_version", "action", "account_id", "device_id", "key_id", "original_id", "seal_hash", "request_id", "issued_at", "signature");

    private Reply anchor(Req r) throws Exception {
        r.require("POST");
        JSONObject body = r.json();
        if (!body.keySet().equals(ANCHOR)) throw new Fail(400, "invalid_anchor_request");
        if (!"shotiq.marketplace.anchor-request.v1".equals(body.get("schema_version")) || !"anchor".equals(body.get("action"))) throw new Fail(400, "unsupported_schema");
        if (!String.valueOf(body.get("seal_hash")).matches("[0-9a-f]{64}") || String.valueOf(body.get("original_id")).isEmpty() || String.valueOf(body.get("request_id")).isEmpty())
            throw new Fail(400, "invalid_anchor_request");
        Map<String, Object> signed = flat(body);
        byte[] signature = unb64(String.valueOf(signed.remove("signature")));
        JSONObject account = s.accounts.get(String.valueOf(body.get("account_id")));
        JSONObject device = account == null ? null : account.optJSONObject("device");
        if (device == null || !device.getString("device_id").equals(body.get("device_id")) || !device.getString("key_id").equals(body.get("key_id")))
            throw new Fail(422, "device_not_enrolled");
        if (!verifyEcdsa(unb64(device.getString("public_key_spki_b64url")), canonical(signed), signature)) throw new Fail(422, "invalid_signature");
        if (Math.abs(now() / 1000 - body.optLong("issued_at")) > 300) throw new Fail(401, "request_expired");
        String key = body.getString("account_id") + "|" + body.getString("original_id");
        JSONObject anchor = s.anchors.get(key);
        if (anchor != null) {
            if (!anchor.getString("seal_hash").equals(body.getString("seal_hash")) || !anchor.getString("device_key_id").equals(body.getString("key_id"))) throw new Fail(409, "anchor_conflict");
            return Reply.ok(new JSONObject().put("ok", true).put("receipt", anchor.getJSONObject("receipt")));
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("schema_version", "shotiq.marketplace.anchor-receipt.v1"); payload.put("status", "ANCHORED"); payload.put("signature_alg", "Ed25519");
        payload.put("hash_algorithm", "SHA-256"); payload.put("issuer_project", "shotiq-marketplace"); payload.put("signing_key_id", sha256Hex(s.receiptPublicRaw));
        payload.put("account_id", body.getString("account_id")); payload.put("device_id", body.getString("device_id")); payload.put("original_id", body.getString("original_id"));
        payload.put("seal_hash", body.getString("seal_hash")); payload.put("device_key_id", body.getString("key_id")); payload.put("received_at", isoNow());
        payload.put("anchor_id", sha256Hex(utf8("[" + StandInServer.asciiQuote(body.getString("account_id")) + "," + StandInServer.asciiQuote(body.getString("original_id")) + "]")));
        payload.put("first_request_id", body.getString("request_id"));
        JSONObject receipt = new JSONObject().put("payload", new JSONObject(payload)).put("signature", b64(signEd25519(s.receiptKey, canonical(payload))));
        s.anchors.put(key, new JSONObject(payload).put("receipt", receipt).put("gateway", r.host));
        return Reply.ok(new JSONObject().put("ok", true).put("receipt", receipt));
    }
}
