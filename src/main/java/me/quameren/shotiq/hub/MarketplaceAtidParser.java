/*
 * Pulls a ten-character uppercase alphanumeric id out of free text, such as OCR output, and
 * formats an id back into space-separated groups. Extraction lowercases nothing and tries three
 * strategies in order, returning the first valid hit or null: a 4-4-2 whitespace-grouped token, a
 * standalone ten-character token, and finally the whole text with separators stripped.
 */
package me.quameren.shotiq.hub;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarketplaceAtidParser {
    /**
     * The group-1 boundary and the lookahead keep a token from being cut out of a longer
     * alphanumeric run; "abcd efgh 12" yields "ABCDEFGH12".
     */
    private static final Pattern GROUPED_ATID = Pattern.compile(
            "(?i)(^|[^A-Z0-9])([A-Z0-9]{4})\\s+([A-Z0-9]{4})\\s+([A-Z0-9]{2})(?=[^A-Z0-9]|$)");
    private static final Pattern COMPACT_ATID = Pattern.compile(
            "(?i)(^|[^A-Z0-9])([A-Z0-9]{10})(?=[^A-Z0-9]|$)");

    private MarketplaceAtidParser() {}

    /**
     * Returns null for null, blank or unmatched input; earlier strategies win, so a grouped id
     * beats a compact one later in the text.
     */
    public static String extractAtid(String rawText) {
        if (rawText == null) {
            return null;
        }
        // Non-breaking spaces and line breaks become plain spaces so a grouped id split across
        // lines still matches the \s+ gaps.
        String text = rawText
                .toUpperCase(Locale.US)
                .replace('\u00A0', ' ')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
        if (text.isEmpty()) {
            return null;
        }

        Matcher grouped = GROUPED_ATID.matcher(text);
        while (grouped.find()) {
            String token = grouped.group(2) + grouped.group(3) + grouped.group(4);
            if (isValidAtid(token)) {
                return token;
            }
        }

        String compactInput = text.replaceAll("\\s+", " ");
        Matcher compact = COMPACT_ATID.matcher(compactInput);
        while (compact.find()) {
            String token = compact.group(2);
            if (isValidAtid(token)) {
                return token;
            }
        }

        // Last resort accepts only when the stripped text is exactly ten characters, so
        // "AB-CD.EF/GH-12" gives "ABCDEFGH12" but any extra character fails.
        String alnumOnly = text.replaceAll("[^A-Z0-9]", "");
        if (alnumOnly.length() == 10 && isValidAtid(alnumOnly)) {
            return alnumOnly;
        }
        return null;
    }

    public static boolean isValidAtid(String token) {
        return token != null && token.matches("[A-Z0-9]{10}");
    }

    /**
     * Strips non-alphanumerics and uppercases first; null gives "", up to 4 characters come back
     * ungrouped, 5 to 8 give two groups, and "abcdefgh12" gives "ABCD EFGH 12".
     */
    public static String formatGrouped(String atid) {
        if (atid == null) {
            return "";
        }
        String s = atid.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        if (s.length() <= 4) {
            return s;
        }
        if (s.length() <= 8) {
            return s.substring(0, 4) + " " + s.substring(4);
        }
        return s.substring(0, 4) + " " + s.substring(4, 8) + " " + s.substring(8);
    }
}
