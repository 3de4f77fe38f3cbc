/*
 * Pulls a ten-character letter-and-digit ID out of noisy OCR text in three passes of decreasing
 * strictness, and formats IDs for display in 4-4-2 groups.
 */
package me.quameren.shotiq.hub;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** ATID extraction and grouped display formatting for 10-character uppercase A-Z/0-9 IDs. */
public final class AtidOcrParser {
    /**
     * The leading group consumes one non-alphanumeric character or matches the start, and the
     * lookahead checks the end without consuming, so the ID cannot be part of a longer run of
     * letters and digits.
     */
    private static final Pattern GROUPED_ATID =
            Pattern.compile("(?i)(^|[^A-Z0-9])([A-Z0-9]{4})\\s+([A-Z0-9]{4})\\s+([A-Z0-9]{2})(?=[^A-Z0-9]|$)");
    private static final Pattern COMPACT_ATID =
            Pattern.compile("(?i)(^|[^A-Z0-9])([A-Z0-9]{10})(?=[^A-Z0-9]|$)");

    private AtidOcrParser() {
    }

    public static String extractAtid(String rawText) {
        if (rawText == null) return null;
        // Non-breaking spaces and line breaks become plain spaces, so an ID split across lines can
        // still match the grouped pattern.
        String text = rawText.toUpperCase(Locale.US)
                .replace('\u00A0', ' ')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
        if (text.isEmpty()) return null;

        // First pass: four, four and two characters separated by any whitespace, as the ID is
        // printed on labels.
        Matcher grouped = GROUPED_ATID.matcher(text);
        while (grouped.find()) {
            String candidate = grouped.group(2) + grouped.group(3) + grouped.group(4);
            if (isValidAtid(candidate)) return candidate;
        }

        // Second pass: a standalone run of exactly ten characters; an eleven-character run does
        // not match.
        String spaceNormalized = text.replaceAll("\\s+", " ");
        Matcher compact = COMPACT_ATID.matcher(spaceNormalized);
        while (compact.find()) {
            String candidate = compact.group(2);
            if (isValidAtid(candidate)) return candidate;
        }

        // Last resort: drop every separator and accept only if exactly ten characters remain. For
        // example, AB12-CD34-EF fails both patterns because hyphens are not whitespace, but strips
        // to AB12CD34EF and is returned.
        String stripped = text.replaceAll("[^A-Z0-9]", "");
        if (stripped.length() == 10 && isValidAtid(stripped)) return stripped;
        return null;
    }

    public static boolean isValidAtid(String value) {
        // Case-sensitive, so lowercase input fails; extractAtid uppercases the text before calling
        // this.
        return value != null && value.matches("[A-Z0-9]{10}");
    }

    public static String formatGrouped(String value) {
        if (value == null) return "";
        String clean = value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        // Groups whatever length remains: up to four characters come back unchanged, up to eight
        // get one space, and longer values get two. For example, ab12cd34ef becomes AB12 CD34 EF,
        // and extra characters stay in the last group.
        if (clean.length() <= 4) return clean;
        if (clean.length() <= 8) return clean.substring(0, 4) + " " + clean.substring(4);
        return clean.substring(0, 4) + " " + clean.substring(4, 8) + " " + clean.substring(8);
    }
}
