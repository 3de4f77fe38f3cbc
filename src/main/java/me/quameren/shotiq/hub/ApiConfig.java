/*
 * Stores the selected API base URL in private SharedPreferences and maps any input onto one of two
 * constants through normalize. Reads, writes and labels all pass through normalize, so stored,
 * returned and labelled values are always exactly PROD or NGROK.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;

public final class ApiConfig {
    public static final String API_BASE_URL_PROD = "https://platform.example";
    public static final String API_BASE_URL_NGROK = "https://dev-tunnel.example";

    private static final String PREF_NAME = "shotiq_api_config";
    private static final String KEY_BASE_URL = "api_base_url";

    private ApiConfig() {}

    public static String getApiBaseUrl(Context context) {
        // A null context, or any exception while opening preferences, falls back to PROD instead
        // of failing.
        if (context == null) return API_BASE_URL_PROD;
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return normalize(sp.getString(KEY_BASE_URL, API_BASE_URL_PROD));
        } catch (Exception ignored) {
            return API_BASE_URL_PROD;
        }
    }

    public static void setApiBaseUrl(Context context, String value) {
        if (context == null) return;
        // Unrecognised input is saved as PROD; apply() writes in the background, so a read right
        // after still sees the new value through the same SharedPreferences instance.
        String selected = normalize(value);
        context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_BASE_URL, selected)
                .apply();
    }

    public static String getApiBaseUrlLabel(String baseUrl) {
        String selected = normalize(baseUrl);
        // Null, blank or unknown input normalizes to PROD, so only an exact NGROK match gets the
        // NGROK label.
        if (API_BASE_URL_NGROK.equals(selected)) return "NGROK";
        return "PROD";
    }

    /**
     * Trims, strips every trailing slash, then compares without regard to case. For example, an
     * NGROK value typed in upper case with two trailing slashes and spaces comes back as the
     * canonical NGROK constant; anything else returns PROD.
     */
    public static String normalize(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return API_BASE_URL_PROD;
        while (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        if (API_BASE_URL_NGROK.equalsIgnoreCase(text)) return API_BASE_URL_NGROK;
        if (API_BASE_URL_PROD.equalsIgnoreCase(text)) return API_BASE_URL_PROD;
        return API_BASE_URL_PROD;
    }
}
