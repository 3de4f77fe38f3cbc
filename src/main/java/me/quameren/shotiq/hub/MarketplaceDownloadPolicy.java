/*
 * Validates download links and decides how to save them. `target` accepts only HTTPS links to one
 * fixed host whose path is a known delivery or sale endpoint, and it returns either a canonical
 * URL or null. `mime` and `filename` then derive the content type and a sanitized file name from
 * that canonical URL.
 */
package me.quameren.shotiq.hub;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

final class MarketplaceDownloadPolicy {
    /**
     * Returns null when any rule fails or parsing throws. Each query part must be exactly
     * key=value with no repeated key, and only app=1 and a lang of en, ja or ko pass. The query is
     * checked but never carried into the returned URL.
     */
    static String target(String downloadUrl) {
        try {
            URI uri = new URI(downloadUrl);
            if (!"https".equals(uri.getScheme()) || !"downloads.example".equals(uri.getHost()) ||
                (uri.getPort() != -1 && uri.getPort() != 443) ||
                uri.getRawUserInfo() != null || uri.getRawFragment() != null) return null;
            String query = uri.getRawQuery();
            if (query != null) {
                Set<String> keys = new HashSet<>();
                for (String pair : query.split("&", -1)) {
                    String[] parts = pair.split("=", -1);
                    if (parts.length != 2 || !keys.add(parts[0])) return null;
                    if (parts[0].equals("app")) {
                        if (!parts[1].equals("1")) return null;
                    } else if (parts[0].equals("lang")) {
                        if (!parts[1].matches("en|ja|ko")) return null;
                    } else return null;
                }
            }
            String path = uri.getRawPath();
            // Rejecting any percent sign means no encoded character can change what the patterns
            // below match.
            if (path == null || path.contains("%")) return null;
            String delivery = "/missions/mission_[0-9a-f]{64}/delivery/submission_[0-9a-f]{64}/(?:file|original|license|proof)";
            String sale = "/listing-orders/listing_order_[0-9a-f]{64}/delivery/(?:file|license)";
            // Ids must be exactly 64 lowercase hex digits. Paths already under /mps/api are kept
            // as they are, while bare /api paths are rewritten: delivery paths get the client
            // prefix and sale paths get the seller prefix. For example,
            // /api/listing-orders/listing_order_<id>/delivery/file drops its 4-character /api and
            // becomes /mps/api/seller/listing-orders/listing_order_<id>/delivery/file.
            if (path.matches("/mps/api/client" + delivery) || path.matches("/mps/api/(?:client|seller)" + sale))
                return "https://downloads.example" + path;
            if (path.matches("/api" + delivery)) return "https://downloads.example/mps/api/client" + path.substring(4);
            if (path.matches("/api" + sale)) return "https://downloads.example/mps/api/seller" + path.substring(4);
            return null;
        } catch (Exception unexpected) {
            return null;
        }
    }

    static String mime(String target) {
        return target.endsWith("/license") || target.endsWith("/proof") ? "application/json" : "image/jpeg";
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with an
     * underscore, so "my photo.jpg" becomes "my_photo.jpg". A name over 180 characters, a name
     * starting with a dot, or a name lacking the extension that mime implies is replaced. A null
     * name becomes empty and so is replaced too. The replacement is a prefix, the target's last
     * path segment and the current millis, for example ..._license_<millis>.json.
     */
    static String filename(String suggested, String target) {
        String extension = mime(target).equals("image/jpeg") ? ".jpg" : ".json";
        String safe = suggested == null ? "" : suggested.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.length() > 180 || safe.startsWith(".") || !safe.endsWith(extension)) {
            int slash = target.lastIndexOf('/');
            safe = "SHOTIQ_" + target.substring(slash + 1) + "_" + System.currentTimeMillis() + extension;
        }
        return safe;
    }
}
