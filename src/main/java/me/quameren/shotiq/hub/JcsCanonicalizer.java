/*
 * canonicalize recursively walks the value through write, which dispatches on type. Objects are
 * written with sorted keys, arrays in index order, and Boolean and Number values as literals. Any
 * other value is quoted via its toString. number turns Java's shortest Double.toString text into a
 * digit string plus a decimal-point position, and then picks plain, fractional or exponent layout
 * from that position.
 */
package me.quameren.shotiq.hub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RFC 8785 JSON Canonicalization: object keys sorted by UTF-16 code units, no whitespace, minimal
 * string escapes and ECMAScript number form. A Float is taken at its own shortest decimal form,
 * the text org.json writes for it, so a meta canonicalized in memory and the same meta read back
 * from its file give the same bytes.
 */
public final class JcsCanonicalizer {
    private JcsCanonicalizer() {}

    public static String canonicalize(JSONObject object) {
        StringBuilder out = new StringBuilder();
        write(out, object);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        // A Java null and JSONObject.NULL both print as null.
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            // String's natural order compares UTF-16 char values. For example, "Z" (0x5A) sorts
            // before "a" (0x61), and "a" sorts before "ab".
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) out.append(',');
                quote(out, keys.get(i));
                out.append(':');
                write(out, object.opt(keys.get(i)));
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                write(out, array.opt(i));
            }
            out.append(']');
        } else if (value instanceof Boolean) {
            out.append(((Boolean) value) ? "true" : "false");
        } else if (value instanceof Number) {
            out.append(number((Number) value));
        } else {
            // Strings land here, and so does any other non-JSON type, as the quoted result of its
            // toString.
            quote(out, value.toString());
        }
    }

    private static String number(Number value) {
        // Integral values within plus or minus 2^53 print exactly. A larger long goes through the
        // double path, so 9007199254740993 becomes 9007199254740992.
        if ((value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
                && Math.abs(value.longValue()) <= (1L << 53)) {
            return Long.toString(value.longValue());
        }
        // Parsing the Float's own text avoids binary widening: 0.1f becomes 0.1 rather than
        // 0.10000000149011612.
        double d = value instanceof Float ? Double.parseDouble(value.toString()) : value.doubleValue();
        // IllegalArgumentException is unchecked and propagates out of canonicalize.
        if (Double.isNaN(d) || Double.isInfinite(d)) throw new IllegalArgumentException("JSON number must be finite: " + value);
        // Negative zero equals 0 here, so both zeros print as "0".
        if (d == 0) return "0";
        // Shortest digits and decimal point position from Java's own shortest form, e.g.
        // "1.25E-7" gives digits "125" and point -6.
        String text = Double.toString(Math.abs(d));
        int e = text.indexOf('E');
        String mantissa = e < 0 ? text : text.substring(0, e);
        int dot = mantissa.indexOf('.');
        String digits = mantissa.substring(0, dot) + mantissa.substring(dot + 1);
        // For text without an exponent, such as "123.45", digits is "12345" and point is 3, the
        // number of digits before the point.
        int point = dot + (e < 0 ? 0 : Integer.parseInt(text.substring(e + 1)));
        int lead = 0;
        while (lead < digits.length() - 1 && digits.charAt(lead) == '0') lead++;
        digits = digits.substring(lead);
        point -= lead;
        int end = digits.length();
        while (end > 1 && digits.charAt(end - 1) == '0') end--;
        digits = digits.substring(0, end);
        int k = digits.length();
        StringBuilder out = new StringBuilder(d < 0 ? "-" : "");
        // Whole numbers up to 21 digits print plainly; for example, digits "1" with point 3 pads
        // to "100".
        if (k <= point && point <= 21) {
            out.append(digits);
            for (int i = k; i < point; i++) out.append('0');
        } else if (0 < point && point <= 21) {
            out.append(digits, 0, point).append('.').append(digits, point, k);
        } else if (-6 < point && point <= 0) {
            out.append("0.");
            for (int i = point; i < 0; i++) out.append('0');
            out.append(digits);
        } else {
            // Everything else uses an exponent. For example, 1e21 gives digits "1" with point 22,
            // so the exponent is 21 and the output is "1e+21".
            int exponent = point - 1;
            out.append(digits.charAt(0));
            if (k > 1) out.append('.').append(digits, 1, k);
            out.append('e').append(exponent < 0 ? '-' : '+').append(Math.abs(exponent));
        }
        return out.toString();
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (ch < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    else out.append(ch);
            }
        }
        out.append('"');
    }
}
