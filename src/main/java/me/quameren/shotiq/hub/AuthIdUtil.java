/*
 * Derives a deterministic identifier by joining four trimmed fields with a pipe, hashing that text
 * with HashUtil.sha256HexOfText and keeping a prefix of the hex digest behind auth-.
 */
package me.quameren.shotiq.hub;

public final class AuthIdUtil {
    private AuthIdUtil() {}

    /**
     * Stable content auth id.
     * Same inputs MUST always produce the same output.
     */
    public static String computeAuthId(
            String missionId,
            String reporterId,
            String capturedAtIso,
            String hashOriginal
    ) {
        try {
            // Null and blank-padded fields normalize alike, so null and an empty string give the
            // same id and " m1 " matches "m1"; any hashing failure surfaces as an unchecked
            // RuntimeException.
            String base =
                    n(missionId) + "|" +
                            n(reporterId) + "|" +
                            n(capturedAtIso) + "|" +
                            n(hashOriginal);

            String hex = HashUtil.sha256HexOfText(base);

            // deterministic auth id, up to 24 hex chars
            return "auth-" + hex.substring(
                    0,
                    Math.min(24, hex.length())
            );
        } catch (Exception e) {
            throw new RuntimeException(
                    "computeAuthId failed",
                    e
            );
        }
    }

    private static String n(String s) {
        return s == null ? "" : s.trim();
    }
}
