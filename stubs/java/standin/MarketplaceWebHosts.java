package standin;

import static standin.StandInServer.Fail;
import static standin.StandInServer.Reply;
import static standin.StandInServer.Req;
import static standin.StandInServer.randomHex;
import static standin.StandInServer.sha256Hex;
import static standin.StandInServer.utf8;
import static standin.StandInState.isoNow;
import static standin.StandInState.now;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Marketplace web side: hub.vendor.example (the device session, cookie mp_mps_r036, and the plain
 * /mps/*.html pages with the links the app's web screen handles), downloads.example (delivery files of purchased Mission
 * submissions and listing orders), location-service.example (the location picker page) and the official verification
 * pages under *.verify.example that verify URLs name.
 */
final class MarketplaceWebHosts implements StandInServer.Host {
    private static final Pattern MISSION_DELIVERY = Pattern.compile("/mps/api/client/missions/(mission_[0-9a-f]{64})/delivery/(submission_[0-9a-f]{64})/(file|original|license|proof)");
    private static final Pattern ORDER_DELIVERY = Pattern.compile("/mps/api/(client|seller)/listing-orders/(listing_order_[0-9a-f]{64})/delivery/(file|license)");
    private final StandInState s;

    MarketplaceWebHosts(StandInState state) { s = state; }

    @Override public Reply handle(Req r) throws Exception {
        synchronized (s) {
            switch (r.host) {
                case "hub.vendor.example":
                    if (r.path.equals("/mps/api/device-session")) return deviceSession(r);
                    if (r.path.matches("/mps/[a-z]+\\.html")) return page(r, r.path.substring(5, r.path.length() - 5));
                    break;
                case "downloads.example": return delivery(r);
                case "location-service.example": return locationPage(r);
                default: return verifyPage(r);
            }
            throw new Fail(404, "not_found");
        }
    }

    private Reply deviceSession(Req r) throws Exception {
        r.require("POST"); MarketplaceHosts.origin(r, "https://hub.vendor.example");
        MarketplaceHosts.Envelope e = MarketplaceHosts.envelope(s, r);
        if (!e.action.equals("app_session") || e.params.length() != 0) throw new Fail(400, "unknown_action");
        String cookie = randomHex(32);
        s.webSessions.put(cookie, new JSONObject().put("account", e.accountId()).put("device_id", e.device().getString("device_id")).put("expires", now() + 8 * 3_600_000L));
        return Reply.ok(new JSONObject().put("ok", true).put("expires_in", 8 * 3600))
            .header("Set-Cookie", "mp_mps_r036=" + cookie + "; Path=/mps; Secure; HttpOnly; SameSite=Strict");
    }

    private JSONObject webAccount(Req r) throws Exception {
        JSONObject session = s.webSessions.get(r.cookie("mp_mps_r036"));
        if (session == null || session.getLong("expires") < now()) return null;
        JSONObject account = s.accounts.get(session.getString("account"));
        JSONObject device = account == null ? null : account.optJSONObject("device");
        return device != null && device.getString("device_id").equals(session.getString("device_id")) ? account : null;
    }

    private static String esc(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static String link(String href, String text) { return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>"; }
    private static String line(String text) { return "<p>" + esc(text) + "</p>"; }

    private static Reply html(int status, String lang, String title, String body) {
        return Reply.text(status, "text/html; charset=utf-8", "<!doctype html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><main class=\"hub-main\"><div id=\"workspace\"><div id=\"content\">"
            + "<h1>" + esc(title) + "</h1><div class=\"feature-columns\"><section class=\"hub-card\"><div class=\"card-body\">" + body + "</div></section></div>"
            + "</div></div></main><script>window.MPUX047={beforeReturn:function(){return true;}};</script></body></html>").header("Cache-Control", "no-store");
    }

    private Reply page(Req r, String slug) throws Exception {
        r.require("GET");
        String lang = r.params.getOrDefault("lang", "en").matches("en|ja|ko") ? r.params.getOrDefault("lang", "en") : "en";
        JSONObject account = webAccount(r);
        if (account == null) return html(401, lang, "Session expired", line("Open this page again from the app to refresh your session.") + link("shotiq-action://close", "Close"));
        String id = account.getString("account");
        StringBuilder body = new StringBuilder();
        switch (slug) {
            case "account": {
                JSONObject device = account.getJSONObject("device"), push = account.getJSONObject("push");
                body.append(line("Account: " + id)).append(line("Role: " + account.getString("role"))).append(line("Device: " + device.getString("device_id") + " · key " + device.getString("key_id").substring(0, 12)))
                    .append(line("Push binding: " + (push.getBoolean("registered") ? "bound (version " + push.getLong("version") + ")" : "not bound")));
                break;
            }
            case "finance":
                for (JSONObject payout : s.settlements.values()) if (payout.getString("account").equals(id)) {
                    boolean chosen = payout.getString("id").equals(r.params.get("payout"));
                    body.append(line((chosen ? "▶ " : "") + payout.getString("title") + " · " + payout.getString("state") + " · items " + payout.getJSONArray("item_ids").length()));
                }
                if (body.length() == 0) body.append(line("No settlements yet."));
                body.append(line("SIMULATED · Payout NOT CONNECTED / NOT PAID"));
                break;
            case "mission":
                for (JSONObject mission : s.missions.values()) if (mission.optString("trustee").equals(id))
                    body.append(link("shotiq-action://mission/" + mission.getString("id"), mission.getString("title") + " · " + mission.getString("state")));
                if (body.length() == 0) body.append(line("No Missions assigned."));
                break;
            case "market": case "gallery":
                for (JSONObject listing : s.listings.values()) if (listing.getString("account").equals(id))
                    body.append(line((listing.getString("id").equals(r.params.get("listing")) ? "▶ " : "") + "Listing " + listing.getString("original_id") + " · " + listing.getString("state")));
                if (body.length() == 0) body.append(line("No listed photos."));
                body.append(link("shotiq-action://sales", "Photo sales"));
                break;
            case "notice": {
                JSONObject notices = s.notices(id);
                for (String side : new String[]{"order", "trustee"}) {
                    JSONArray list = notices.getJSONArray(side);
                    for (int i = 0; i < list.length(); i++) body.append(line(side + " · " + list.getJSONObject(i).getString("title") + " · " + list.getJSONObject(i).getString("state")));
                }
                if (body.length() == 0) body.append(line("No notices."));
                break;
            }
            case "order":
                for (JSONObject mission : s.missions.values()) {
                    if (!mission.getString("client").equals(id) || (r.params.containsKey("mission") && !mission.getString("id").equals(r.params.get("mission")))) continue;
                    body.append(line(mission.getString("title") + " · " + mission.getString("state")));
                    JSONArray bought = mission.has("purchase") ? mission.getJSONObject("purchase").getJSONArray("item_ids") : new JSONArray();
                    for (int i = 0; i < bought.length(); i++) for (String kind : new String[]{"file", "original", "license", "proof"})
                        body.append(link("https://downloads.example/mps/api/client/missions/" + mission.getString("id") + "/delivery/" + bought.getString(i) + "/" + kind, kind + " · " + bought.getString(i).substring(0, 19)));
                }
                for (JSONObject order : s.orders.values()) if (order.getString("client").equals(id) && order.getString("state").equals("PURCHASED"))
                    for (String kind : new String[]{"file", "license"})
                        body.append(link("https://downloads.example/mps/api/client/listing-orders/" + order.getString("id") + "/delivery/" + kind, order.getString("title") + " · " + kind));
                if (body.length() == 0) body.append(line("No orders."));
                break;
            default: return html(404, lang, "Not found", link("shotiq-action://close", "Close"));
        }
        return html(200, lang, slug.substring(0, 1).toUpperCase() + slug.substring(1), body.append(link("shotiq-action://close", "Close")).toString());
    }

    /** Delivery files, for the session's account only: a purchased submission for the Mission's Client, a listing order for its seller once approved and its Client once purchased. */
    private Reply delivery(Req r) throws Exception {
        r.require("GET");
        if (!"https://hub.vendor.example".equals(r.header("Origin"))) throw new Fail(403, "origin_rejected");
        JSONObject account = webAccount(r);
        if (account == null) throw new Fail(401, "session_required");
        String id = account.getString("account");
        Matcher m = MISSION_DELIVERY.matcher(r.path), o = ORDER_DELIVERY.matcher(r.path);
        if (m.matches()) {
            JSONObject mission = s.mission(m.group(1)), item = s.submission(m.group(2));
            if (!mission.getString("client").equals(id) || !item.getString("mission_id").equals(mission.getString("id"))) throw new Fail(404, "not_found");
            if (!mission.has("purchase") || !mission.getJSONObject("purchase").getJSONArray("item_ids").toString().contains("\"" + item.getString("id") + "\"")) throw new Fail(403, "not_purchased");
            byte[] original = s.blobs.get("submission:" + item.getString("id"));
            JSONObject anchor = s.anchors.get(item.getString("account") + "|" + item.getString("original_id"));
            switch (m.group(3)) {
                case "original": return file("image/jpeg", original, item.getString("original_id") + ".jpg");
                case "file": return file("image/jpeg", MarketplaceHosts.stamped(original, "image/jpeg", "SHOTIQ delivery " + mission.getString("id") + " " + item.getString("id")), item.getString("id") + ".jpg");
                case "license": return json(new JSONObject().put("schema_version", "shotiq.marketplace.license.v1").put("mission_id", mission.getString("id")).put("submission_id", item.getString("id"))
                    .put("licensee", id).put("use_terms", mission.getJSONObject("conditions").getJSONObject("use_terms")).put("use_terms_hash", mission.getString("use_terms_hash"))
                    .put("purchase", mission.getJSONObject("purchase")).put("issued_at", isoNow()), item.getString("id") + "_license.json");
                default: return json(new JSONObject().put("schema_version", "shotiq.marketplace.proof.v1").put("submission_id", item.getString("id")).put("original_id", item.getString("original_id"))
                    .put("asset_sha256", item.getString("asset_sha256")).put("seal_hash", item.getString("seal_hash")).put("anchor_receipt", anchor == null ? JSONObject.NULL : anchor.getJSONObject("receipt")), item.getString("id") + "_proof.json");
            }
        }
        if (o.matches()) {
            JSONObject order = s.orders.get(o.group(2));
            boolean seller = o.group(1).equals("seller");
            if (order == null || !order.getString(seller ? "seller" : "client").equals(id)) throw new Fail(404, "not_found");
            if (seller ? order.getString("state").equals("AWAITING_SELLER") : !order.getString("state").equals("PURCHASED")) throw new Fail(403, "not_available_yet");
            if (o.group(3).equals("file")) return file("image/jpeg", s.blobs.get("listing:" + order.getString("listing_id")), order.getString("original_id") + ".jpg");
            return json(new JSONObject().put("schema_version", "shotiq.marketplace.listing-license.v1").put("order_id", order.getString("id")).put("proposal", order.getJSONObject("proposal"))
                .put("seller_approval", order.getJSONObject("seller_approval")).put("state", order.getString("state")).put("issued_at", isoNow()), order.getString("id") + "_license.json");
        }
        throw new Fail(404, "not_found");
    }
    private static Reply file(String type, byte[] bytes, String name) {
        return new Reply(200, type, bytes).header("X-SHOTIQ-Image-SHA256", sha256Hex(bytes)).header("Content-Disposition", "attachment; filename=\"SHOTIQ_" + name + "\"")
            .header("Cache-Control", "no-store");
    }
    private static Reply json(JSONObject value, String name) {
        return new Reply(200, "application/json", utf8(value.toString())).header("Content-Disposition", "attachment; filename=\"SHOTIQ_" + name + "\"").header("Cache-Control", "no-store");
    }

    /** The location picker: the chosen point travels back as a shotiq-location://selected link carrying the page's nonce. */
    private Reply locationPage(Req r) {
        r.require("GET");
        String lang = r.params.getOrDefault("lang", "en");
        if (r.path.equals("/maps-terms.html")) return html(200, lang, "Map terms", line("Map data is shown for choosing a place only. No location is sent until you choose it."));
        if (!r.path.equals("/location-picker.html")) throw new Fail(404, "not_found");
        String nonce = r.params.getOrDefault("nonce", "");
        if (!nonce.matches("[A-Za-z0-9_-]{8,128}")) return html(400, lang, "Location", line("This picker link is incomplete. Open it again from the app."));
        String lat = r.params.getOrDefault("lat", "37.5665"), lon = r.params.getOrDefault("lon", "126.9780"), radius = r.params.getOrDefault("radius", "500");
        String address = r.params.getOrDefault("address", "");
        try { Double.parseDouble(lat); Double.parseDouble(lon); Integer.parseInt(radius); } catch (Exception x) { return html(400, lang, "Location", line("Invalid point.")); }
        String chosen = "shotiq-location://selected?nonce=" + enc(nonce) + "&lat=" + enc(lat) + "&lon=" + enc(lon) + "&address=" + enc(address.isEmpty() ? lat + ", " + lon : address) + "&radius=" + enc(radius);
        String form = "<form method=\"get\" action=\"/location-picker.html\"><input type=\"hidden\" name=\"nonce\" value=\"" + esc(nonce) + "\"><input type=\"hidden\" name=\"lang\" value=\"" + esc(lang) + "\">"
            + "<input name=\"address\" value=\"" + esc(address) + "\"><input name=\"lat\" value=\"" + esc(lat) + "\"><input name=\"lon\" value=\"" + esc(lon) + "\"><input name=\"radius\" value=\"" + esc(radius) + "\">"
            + "<button type=\"submit\">Show</button></form>";
        return html(200, lang, "Choose a place", form + line(lat + ", " + lon + " · " + radius + " m") + link(chosen, "Use this place") + link("/maps-terms.html", "Map terms"));
    }
    private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    /** Official verification pages named by verify URLs: shares, Missions and Center self requests. */
    private Reply verifyPage(Req r) throws Exception {
        r.require("GET");
        String lang = r.params.getOrDefault("lang", "en"), tail = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (r.host.equals("platform.verify.example") && r.path.startsWith("/marketplace/verify/share/")) {
            for (JSONObject share : s.shares.values()) if (share.getString("atid").equals(tail) && share.has("exports"))
                return html(200, lang, "Verified share " + tail, line("Original SHA-256: " + share.getString("asset_sha256")) + line("Seal: " + share.getString("seal_hash"))
                    + line("Anchored: " + (s.anchors.containsKey(share.getString("account") + "|" + share.getString("original_id")) ? "yes" : "no")));
            for (JSONObject upload : s.platformUploads.values()) if (tail.equals(upload.optString("atid")) || tail.equals(upload.optString("receipt_id")))
                return html(200, lang, "Verified " + tail, line("Asset SHA-256: " + upload.getString("asset_sha256")) + line("Received: " + upload.getString("received_at")));
        }
        if (r.host.equals("platform.verify.example") && r.path.startsWith("/receipts/")) {
            JSONObject upload = s.platformUploads.get(tail);
            if (upload != null) return html(200, lang, "Receipt " + tail, line("Asset SHA-256: " + upload.getString("asset_sha256")) + line("Received: " + upload.getString("received_at")));
        }
        if (r.host.equals("marketplace.verify.example") && r.path.startsWith("/verify/mission/"))
            for (JSONObject mission : s.missions.values()) if (tail.equals(mission.optString("public_id")))
                return html(200, lang, "Mission " + tail, line(mission.getString("title") + " · " + mission.getString("state")));
        if (r.host.equals("center.verify.example") && r.path.startsWith("/self-requests/")) {
            JSONObject request = s.selfRequests.get(tail);
            if (request != null && request.has("verify_url"))
                return html(200, lang, "Self request " + tail, line("Evidence: " + request.getString("evidence_id")) + line("Receipt: " + request.getString("receipt_id")) + line("Status: " + request.getString("request_status")));
        }
        return html(404, lang, "Not found", line("No verification record for this link."));
    }
}
