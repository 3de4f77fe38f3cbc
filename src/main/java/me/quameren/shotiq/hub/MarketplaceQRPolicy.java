/*
 * Recognizes the two verification URL forms. A share URL ends in a 10-character id drawn from A–Z
 * and 2–7; a mission URL ends in "M" plus 16 such characters. `idFromUrl` and `urlForId` convert
 * in both directions using only the bare URLs. `isAllowedNavigation` additionally accepts an
 * optional `lang` query of en, ja or ko, and, for share URLs only, an `#owner=` fragment of 64
 * lowercase hex digits.
 */
package me.quameren.shotiq.hub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarketplaceQRPolicy {
    public static final String PREFIX = "https://platform.verify.example/marketplace/verify/share/";
    public static final String MISSION_PREFIX = "https://marketplace.verify.example/verify/mission/";
    private static final String SHARE = "[A-Z2-7]{10}", MISSION = "M[A-Z2-7]{16}";
    private static final Pattern OFFICIAL = Pattern.compile(
            "^" + Pattern.quote(PREFIX) + "(" + SHARE + ")$|^" + Pattern.quote(MISSION_PREFIX) + "(" + MISSION + ")$");
    private static final Pattern NAVIGATION = Pattern.compile(
            "^" + Pattern.quote(PREFIX) + SHARE + "(?:\\?lang=(?:en|ja|ko))?(?:#owner=[0-9a-f]{64})?$|"
                    + "^" + Pattern.quote(MISSION_PREFIX) + MISSION + "(?:\\?lang=(?:en|ja|ko))?$");
    private MarketplaceQRPolicy() {}
    public static String idFromUrl(String text) {
        // Text over 160 characters is rejected before any regex runs.
        if (text == null || text.length() > 160) return null;
        Matcher m = OFFICIAL.matcher(text);
        // Group 1 is set only for a share match; otherwise the mission id is in group 2.
        return m.matches() ? m.group(m.group(1) == null ? 2 : 1) : null;
    }
    public static boolean isMissionId(String id) { return id != null && id.matches("^" + MISSION + "$"); }
    public static String urlForId(String id) {
        // A mission id is tried first; anything else must be a share id or the call throws.
        if (isMissionId(id)) return MISSION_PREFIX + id;
        if (id == null || !id.matches("^" + SHARE + "$")) throw new IllegalArgumentException("Invalid verification identifier");
        return PREFIX + id;
    }
    public static boolean isAllowedNavigation(String url) {
        return url != null && url.length() <= 260 && NAVIGATION.matcher(url).matches();
    }
}
