/*
 * Turns flat maps into a fixed ASCII JSON byte form for signing and hashing, converts base64url,
 * and checks an anchor receipt against the request it answers. canonical sorts keys and uses
 * quote, which escapes every non-printable or non-ASCII char, so the same fields always give the
 * same bytes. requireMatch compares the receipt's fixed values, the request's IDs and the signing
 * key ID, and recomputes anchor_id with anchorId, which quotes its inputs the same way.
 */
package me.quameren.shotiq.hub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class MarketplaceAnchorProtocol {
    private MarketplaceAnchorProtocol() {}
    public static byte[] canonical(Map<String, Object> fields) {
        // The TreeMap sorts keys by String.compareTo, so insertion order has no effect: {b:1,
        // a:"x"} becomes {"a":"x","b":1}.
        StringBuilder out = new StringBuilder("{"); boolean first = true; for (Map.Entry<String, Object> entry : new TreeMap<>(fields).entrySet()) {
            if (!first) out.append(','); first = false; out.append(quote(entry.getKey())).append(':');
            Object value = entry.getValue(); if (value instanceof String) out.append(quote((String) value));
            else if (value instanceof Integer || value instanceof Long) out.append(value); else throw new IllegalArgumentException("ASCII JSON supports strings and integers only");
        }
        return out.append('}').toString().getBytes(StandardCharsets.US_ASCII);
    }
    private static String quote(String input) { StringBuilder out = new StringBuilder("\""); for (int i = 0; i < input.length(); i++) {
        char ch = input.charAt(i); switch (ch) {
            case '"': out.append("\\\""); break; case '\\': out.append("\\\\"); break; case '\b': out.append("\\b"); break;
            case '\f': out.append("\\f"); break; case '\n': out.append("\\n"); break; case '\r': out.append("\\r"); break; case '\t': out.append("\\t"); break;
            default: if (ch < 0x20 || ch >= 0x7f) out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch)); else out.append(ch);
        }
    } return out.append('"').toString(); }
    public static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
    /**
     * The regex rejects empty input, '=' padding and the '+' and '/' of standard base64; a length
     * the decoder cannot use still throws there.
     */
    public static byte[] unb64(String value) { if (!value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("invalid base64url"); return Base64.getUrlDecoder().decode(value); }
    public static void requireMatch(Map<String, Object> receipt, Map<String, Object> expected, String signingKeyId) {
        require("shotiq.marketplace.anchor-receipt.v1".equals(receipt.get("schema_version"))); require("ANCHORED".equals(receipt.get("status"))); require("Ed25519".equals(receipt.get("signature_alg"))); require("SHA-256".equals(receipt.get("hash_algorithm"))); require("shotiq-marketplace".equals(receipt.get("issuer_project"))); require(signingKeyId.equals(receipt.get("signing_key_id")));
        for (String field : new String[]{"account_id", "device_id", "original_id", "seal_hash"}) require(expected.get(field) != null && expected.get(field).equals(receipt.get(field)));
        // Instant.parse needs an ISO-8601 instant such as 2024-01-01T00:00:00Z; a bad one throws
        // DateTimeParseException, not the correspondence error.
        require(expected.get("key_id").equals(receipt.get("device_key_id"))); require(receipt.get("received_at") instanceof String); Instant.parse((String) receipt.get("received_at"));
        // anchor_id is recomputed from the expected IDs, not taken from the receipt.
        require(anchorId((String) expected.get("account_id"), (String) expected.get("original_id")).equals(receipt.get("anchor_id"))); require(receipt.get("first_request_id") instanceof String && !((String) receipt.get("first_request_id")).isEmpty());
    }
    // SHA-256 hex of the canonical JSON array [account, original]
    public static String anchorId(String accountId, String originalId) { try {
        // For account "a" and original "b" the hashed bytes are ["a","b"].
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("[" + quote(accountId) + "," + quote(originalId) + "]").getBytes(StandardCharsets.US_ASCII));
        // The mask keeps negative bytes to two hex digits, giving 64 lowercase chars.
        StringBuilder out = new StringBuilder(); for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString();
    } catch (Exception error) { throw new IllegalStateException(error); } }
    private static void require(boolean condition) { if (!condition) throw new IllegalArgumentException("Receipt correspondence failed"); }
}
