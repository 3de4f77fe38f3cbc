package standin;

import static standin.StandInServer.Fail;
import static standin.StandInServer.b64;
import static standin.StandInServer.jcs;
import static standin.StandInServer.randomHex;
import static standin.StandInServer.sha256Hex;
import static standin.StandInServer.utf8;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the servers' databases: the in-memory state of one run (accounts, enrolled devices, sessions, missions,
 * notices, uploads, shares, listings, orders, anchors, Center operators/devices/requests/results, platform uploads,
 * Target Realities) and the stand-in's signing keys. Handlers hold the lock on this object. call() is the Java API through
 * which tests and the start command set up what in reality another party creates (StandIn wraps it for the sandbox).
 */
public final class StandInState {
    private static final StandInState INSTANCE = new StandInState();
    static StandInState get() { return INSTANCE; }

    // Marketplace
    final Map<String, JSONObject> accounts = new LinkedHashMap<>(), sessions = new HashMap<>(), challenges = new HashMap<>();
    final Map<String, JSONObject> missions = new LinkedHashMap<>(), settlements = new LinkedHashMap<>(), anchors = new HashMap<>();
    final Map<String, JSONObject> tokens = new HashMap<>(), shares = new HashMap<>(), listings = new LinkedHashMap<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>(), submissions = new LinkedHashMap<>(), webSessions = new HashMap<>();
    final Map<String, JSONObject> usage = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    final java.util.Set<String> seenRequests = new java.util.HashSet<>();
    // Reality Center, SHOTIQ Platform, ARL Test Center
    final Map<String, JSONObject> operators = new LinkedHashMap<>(), centerDevices = new LinkedHashMap<>(), centerRequests = new LinkedHashMap<>();
    final Map<String, JSONObject> selfRequests = new LinkedHashMap<>(), platformKeys = new HashMap<>(), platformMissions = new HashMap<>();
    final Map<String, JSONObject> platformSessions = new HashMap<>(), platformUploads = new LinkedHashMap<>(), targetRealities = new LinkedHashMap<>();
    final List<JSONObject> centerResults = new ArrayList<>();

    PrivateKey receiptKey, timeKey;
    byte[] receiptPublicRaw, timeSpki;

    private StandInState() { restoreKeys(); }

    static long now() { return System.currentTimeMillis(); }
    static String isoNow() { return Instant.ofEpochMilli(now()).toString(); }
    static String newId(String prefix) { return prefix + randomHex(32); }

    private void restoreKeys() {
        try {
            receiptKey = loadKey("receipt-ed25519.pk8");
            timeKey = loadKey("time-ed25519.pk8");
            receiptPublicRaw = rawPublic(receiptKey);
            timeSpki = spki(timeKey);
        } catch (Exception e) { throw new IllegalStateException("stand-in keys unreadable", e); }
    }
    private static PrivateKey loadKey(String name) throws Exception {
        return KeyFactory.getInstance("Ed25519", "SunEC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(StandInServer.dataDir(), name).toPath())));
    }
    /** X.509 SPKI of an Ed25519 private key's public half: the fixed 12-byte prefix plus the 32 raw bytes. */
    private static byte[] spki(PrivateKey key) throws Exception {
        byte[] prefix = java.util.HexFormat.of().parseHex("302a300506032b6570032100"), raw = rawPublic(key), out = new byte[44];
        System.arraycopy(prefix, 0, out, 0, 12); System.arraycopy(raw, 0, out, 12, 32); return out;
    }
    private static byte[] rawPublic(PrivateKey key) throws Exception {
        // The JDK derives no public key from an Ed25519 private key; a KeyPairGenerator fed the same 32-byte seed does.
        byte[] encoded = key.getEncoded(), seed = java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519", "SunEC");
        generator.initialize(255, new java.security.SecureRandom() { @Override public void nextBytes(byte[] bytes) { System.arraycopy(seed, 0, bytes, 0, bytes.length); } });
        byte[] publicSpki = generator.generateKeyPair().getPublic().getEncoded();
        return java.util.Arrays.copyOfRange(publicSpki, 12, 44);
    }
    private static PrivateKey freshKey() throws Exception { return KeyPairGenerator.getInstance("Ed25519", "SunEC").generateKeyPair().getPrivate(); }

    String timeKeyId() { return sha256Hex(timeSpki); }
    JSONObject receiptPublicKey() throws Exception {
        return new JSONObject().put("algorithm", "Ed25519").put("canonicalization", "shotiq.ascii-json.sorted.v1")
            .put("public_key_b64url", b64(receiptPublicRaw)).put("key_id", sha256Hex(receiptPublicRaw));
    }

    // ---- accounts and notices ----

    JSONObject account(String id) {
        JSONObject account = accounts.get(id);
        if (account == null) throw new Fail(404, "account_not_found");
        return account;
    }
    JSONObject createAccount(String name, String password, String role) throws Exception {
        String id = name.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}") ? name : "acct_" + sha256Hex(utf8(name.trim().toLowerCase(java.util.Locale.ROOT))).substring(0, 24);
        if (accounts.containsKey(id)) throw new Fail(409, "account_already_exists");
        String salt = randomHex(16);
        JSONObject account = new JSONObject().put("account", id).put("login", name).put("role", role).put("salt", salt)
            .put("password_sha256", sha256Hex(utf8(salt + password))).put("created_at", isoNow()).put("read", new JSONObject())
            .put("push", new JSONObject().put("registered", false).put("token_sha256", "").put("version", 0));
        accounts.put(id, account);
        return account;
    }
    JSONObject accountByLogin(String name) throws Exception {
        for (JSONObject account : accounts.values()) if (account.getString("login").equalsIgnoreCase(name.trim())) return account;
        return null;
    }

    static JSONObject publicMission(JSONObject mission) throws Exception {
        JSONObject view = new JSONObject(mission.toString());
        for (String hidden : new String[]{"client", "trustee", "authorizations", "purchase"}) view.remove(hidden);
        return view;
    }
    /** Both sides' notices for one account, each with a fingerprint over its content and unread against the reads. */
    JSONObject notices(String accountId) throws Exception {
        JSONObject read = account(accountId).getJSONObject("read");
        JSONArray order = new JSONArray(), trustee = new JSONArray();
        for (JSONObject mission : missions.values()) {
            int submitted = 0;
            for (JSONObject item : submissions.values()) if (item.getString("mission_id").equals(mission.getString("id")) && "SUBMITTED".equals(item.getString("state"))) submitted++;
            JSONObject notice = new JSONObject().put("id", mission.getString("id")).put("kind", "mission").put("state", mission.getString("state"))
                .put("title", mission.getString("title")).put("title_i18n", mission.getJSONObject("title_i18n")).put("summary", mission.getJSONObject("summary"))
                .put("application_count", mission.optString("trustee").isEmpty() ? 0 : 1).put("submission_count", submitted);
            if (mission.getString("client").equals(accountId)) order.put(withFingerprint(new JSONObject(notice.toString()), read, "order"));
            if (mission.optString("trustee").equals(accountId)) trustee.put(withFingerprint(notice, read, "trustee"));
        }
        for (JSONObject payout : settlements.values()) if (payout.getString("account").equals(accountId)) {
            JSONObject notice = new JSONObject().put("id", payout.getString("id")).put("kind", "settlement").put("state", payout.getString("state"))
                .put("title", payout.getString("title")).put("title_i18n", payout.getJSONObject("title_i18n")).put("summary", payout.getJSONObject("summary"))
                .put("application_count", 0).put("submission_count", payout.getJSONArray("item_ids").length());
            trustee.put(withFingerprint(notice, read, "trustee"));
        }
        return new JSONObject().put("counts", new JSONObject().put("order", unread(order)).put("trustee", unread(trustee))).put("order", order).put("trustee", trustee);
    }
    private static JSONObject withFingerprint(JSONObject notice, JSONObject read, String side) throws Exception {
        String fingerprint = sha256Hex(utf8(side + "|" + jcs(notice)));
        return notice.put("fingerprint", fingerprint).put("unread", !fingerprint.equals(read.optString(side + "|" + notice.getString("id"))));
    }
    private static int unread(JSONArray notices) throws Exception {
        int count = 0;
        for (int i = 0; i < notices.length(); i++) if (notices.getJSONObject(i).getBoolean("unread")) count++;
        return count;
    }

    static JSONObject i18n(String text) throws Exception { return new JSONObject().put("en", text).put("ja", text).put("ko", text); }
    static String termsHash(JSONObject useTerms) { return sha256Hex(utf8(jcs(useTerms))); }

    // ---- the Java API for tests and the start command ----

    /** Entry point for StandIn: a JSON request {op, args} in, a JSON reply out ({error} on refusal). */
    public static String call(String request) throws Exception {
        JSONObject parsed = new JSONObject(request);
        synchronized (INSTANCE) {
            try { return INSTANCE.op(parsed.getString("op"), parsed.optJSONObject("args") == null ? new JSONObject() : parsed.getJSONObject("args")).toString(); }
            catch (Fail fail) { return new JSONObject().put("error", fail.getMessage()).put("status", fail.status).toString(); }
            catch (Exception error) { return new JSONObject().put("error", String.valueOf(error)).toString(); }
        }
    }

    private JSONObject op(String op, JSONObject a) throws Exception {
        switch (op) {
            case "account":
                return new JSONObject().put("account", createAccount(a.getString("account"), a.getString("password"), a.optString("role", "candidate")).getString("account"));
            case "mission": {
                account(a.getString("client"));
                String trustee = a.optString("trustee");
                if (!trustee.isEmpty()) account(trustee);
                JSONObject scope = new JSONObject().put("purpose", a.optString("purpose", "Website")).put("media", a.optString("media", "Website and social media"))
                    .put("territory", a.optString("territory", "Korea")).put("starts_at", a.getString("start")).put("ends_at", a.optString("terms_end", a.getString("end")))
                    .put("restrictions", a.optString("restrictions", "No redistribution"));
                JSONObject useTerms = new JSONObject().put("scope", scope).put("adjustable", a.optJSONArray("adjustable") == null ? new JSONArray() : a.getJSONArray("adjustable"));
                JSONObject conditions = new JSONObject().put("title", a.getString("title")).put("start", a.getString("start")).put("end", a.getString("end"))
                    .put("capture_count", a.optInt("capture_count", 1)).put("use_terms", useTerms)
                    .put("geo", new JSONObject().put("lat_e7", a.optLong("lat_e7", 375665000L)).put("lon_e7", a.optLong("lon_e7", 1269780000L)).put("radius_m", a.optInt("radius_m", 500)));
                String id = newId("mission_");
                missions.put(id, new JSONObject().put("id", id).put("public_id", "M" + StandInServer.randomBase32(16)).put("client", a.getString("client")).put("trustee", trustee).put("title", a.getString("title"))
                    .put("title_i18n", i18n(a.getString("title"))).put("summary", i18n(a.optString("summary", a.getString("title"))))
                    .put("state", trustee.isEmpty() ? "OPEN" : "ACCEPTED").put("ui_archived", false).put("conditions", conditions).put("conditions_version", 1)
                    .put("use_terms_hash", termsHash(useTerms)).put("terms_exchange", new JSONObject().put("version", 0).put("history", new JSONArray()))
                    .put("authorizations", new JSONArray()).put("created_at", isoNow()));
                return new JSONObject().put("mission_id", id);
            }
            case "mission_state": mission(a.getString("mission_id")).put("state", a.getString("state")); return new JSONObject().put("ok", true);
            case "terms_reply": return MarketplaceHosts.clientTermsReply(mission(a.getString("mission_id")), a.getString("operation"), a.optJSONObject("values"));
            case "review": submission(a.getString("submission_id")).put("review", new JSONObject().put("request", new JSONObject().put("consideration", a.getString("consideration")))); return new JSONObject().put("ok", true);
            case "purchase": {
                JSONObject mission = mission(a.getString("mission_id"));
                JSONArray ids = a.getJSONArray("item_ids");
                for (int i = 0; i < ids.length(); i++) if (!submission(ids.getString(i)).getString("mission_id").equals(mission.getString("id"))) throw new Fail(422, "item_not_in_mission");
                mission.put("purchase", new JSONObject().put("item_ids", ids).put("at", isoNow()).put("state", "SIMULATED"));
                String payout = "payout_" + randomHex(12);
                settlements.put(payout, new JSONObject().put("id", payout).put("account", mission.getString("trustee")).put("mission_id", mission.getString("id"))
                    .put("item_ids", ids).put("state", "PAYABLE_NOT_PAID").put("title", "Settlement · " + mission.getString("title"))
                    .put("title_i18n", i18n("Settlement · " + mission.getString("title"))).put("summary", i18n("Purchase recorded (SIMULATED). Payout not connected.")));
                return new JSONObject().put("payout_id", payout);
            }
            case "listing_order": {
                JSONObject listing = null;
                for (JSONObject candidate : listings.values()) if (candidate.getString("account").equals(a.getString("seller")) && candidate.getString("original_id").equals(a.getString("original_id"))) listing = candidate;
                if (listing == null || !"LISTED".equals(listing.getString("state"))) throw new Fail(409, "listing_not_listed");
                account(a.getString("client"));
                JSONObject scope = new JSONObject().put("purpose", a.optString("purpose", "Website")).put("media", a.optString("media", "Website and social media"))
                    .put("territory", a.optString("territory", "Korea")).put("duration", a.optString("duration", "1 year")).put("restrictions", a.optString("restrictions", "No redistribution"));
                JSONObject payload = new JSONObject().put("client", a.getString("client")).put("rights", a.optString("rights", "Non-exclusive license")).put("scope", scope)
                    .put("listing_id", listing.getString("id")).put("original_id", listing.getString("original_id"));
                long charge = a.optLong("charge", 50000), center = charge / 5;
                String id = newId("listing_order_");
                orders.put(id, new JSONObject().put("id", id).put("seller", a.getString("seller")).put("client", a.getString("client")).put("listing_id", listing.getString("id"))
                    .put("original_id", listing.getString("original_id")).put("title", a.optString("title", "Photo license request")).put("state", "AWAITING_SELLER")
                    .put("next_action", "Review the conditions and sign the license").put("proposal", new JSONObject().put("hash", sha256Hex(utf8(jcs(payload)))).put("payload", payload))
                    .put("quote", new JSONObject().put("charge", charge).put("supplier", charge - center).put("center", center)).put("created_at", isoNow()));
                return new JSONObject().put("order_id", id);
            }
            case "listing_purchase": {
                JSONObject order = orders.get(a.getString("order_id"));
                if (order == null) throw new Fail(404, "order_not_found");
                if (!"AWAITING_CLIENT_PURCHASE".equals(order.getString("state"))) throw new Fail(409, "order_not_approved");
                order.put("state", "PURCHASED").put("next_action", "Delivered · Supplier payable, NOT PAID").put("purchased_at", isoNow());
                return new JSONObject().put("ok", true);
            }
            case "operator": {
                String email = a.getString("email").trim().toLowerCase(java.util.Locale.ROOT), salt = randomHex(16);
                if (operators.containsKey(email)) throw new Fail(409, "operator_exists");
                String id = "op_" + randomHex(8);
                operators.put(email, new JSONObject().put("operator_id", id).put("email_add", email).put("salt", salt).put("password_sha256", sha256Hex(utf8(salt + a.getString("password")))));
                return new JSONObject().put("operator_id", id);
            }
            case "center_request": {
                String id = "req_" + randomHex(12);
                JSONObject request = new JSONObject().put("schema_version", "shotiq.mobilcam.request.v1").put("request_id", id)
                    .put("incident_id", a.optString("incident_id", "inc_" + randomHex(6))).put("target", new JSONObject().put("vehicle_id", a.getString("vehicle_id")))
                    .put("conditions", new JSONObject().put("asset_type", a.optString("asset_type", "video")).put("time_from", a.getString("time_from")).put("time_to", a.getString("time_to"))
                        .put("location_center", new JSONObject().put("lat", a.getDouble("lat")).put("lng", a.getDouble("lng"))).put("radius_m", a.optInt("radius_m", 300)))
                    .put("created_at", isoNow());
                centerRequests.put(id, request);
                return new JSONObject().put("request_id", id);
            }
            case "records": {
                Map<String, ?> source;
                switch (a.getString("of")) {
                    case "anchors": source = anchors; break; case "submissions": source = submissions; break; case "listings": source = listings; break;
                    case "orders": source = orders; break; case "center_devices": source = centerDevices; break; case "self_requests": source = selfRequests; break;
                    case "platform_uploads": source = platformUploads; break; case "target_realities": source = targetRealities; break; case "usage": source = usage; break;
                    case "center_results": { JSONArray list = new JSONArray(); for (JSONObject r : centerResults) list.put(r); return new JSONObject().put("items", list); }
                    default: throw new Fail(400, "unknown_collection");
                }
                JSONArray items = new JSONArray();
                for (Object record : source.values()) items.put(record);
                return new JSONObject().put("items", items);
            }
            case "rotate_time_key": timeKey = freshKey(); timeSpki = spki(timeKey); return new JSONObject().put("key_id", timeKeyId());
            case "rotate_receipt_key": receiptKey = freshKey(); receiptPublicRaw = rawPublic(receiptKey); return receiptPublicKey();
            case "restore_keys": restoreKeys(); return new JSONObject().put("ok", true);
            default: throw new Fail(400, "unknown_op");
        }
    }

    JSONObject mission(String id) {
        JSONObject mission = missions.get(id);
        if (mission == null) throw new Fail(404, "mission_not_found");
        return mission;
    }
    JSONObject submission(String id) {
        JSONObject item = submissions.get(id);
        if (item == null) throw new Fail(404, "submission_not_found");
        return item;
    }

    /** A one-time token for an upload or download, valid for ten minutes. */
    String issueToken(String kind, JSONObject binding) throws Exception {
        String token = randomHex(32);
        tokens.put(token, new JSONObject(binding.toString()).put("kind", kind).put("expires", now() + 600_000L));
        return token;
    }
    JSONObject redeemToken(String kind, String token) throws Exception {
        JSONObject binding = tokens.get(token);
        if (binding == null || !kind.equals(binding.getString("kind")) || binding.getLong("expires") < now()) throw new Fail(403, "invalid_token");
        if (kind.endsWith("upload")) tokens.remove(token);
        return binding;
    }
}
