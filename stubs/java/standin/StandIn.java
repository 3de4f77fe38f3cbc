package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's Java API for tests and the start command: sets up what in reality another party creates (accounts
 * of other roles, Missions and their Clients' answers, purchases, listing orders, Center operators and requests) and reads
 * back what the servers recorded. Not reachable over HTTP. A Robolectric sandbox loads its own copy of this class, so each
 * call reaches the running server's StandInState through the system class loader, with JSON text in and out.
 */
public final class StandIn {
    private StandIn() {}

    public static JSONObject call(String op, JSONObject args) throws Exception {
        String reply;
        try {
            Class<?> state = Class.forName("standin.StandInState", true, ClassLoader.getSystemClassLoader());
            reply = (String) state.getMethod("call", String.class).invoke(null, new JSONObject().put("op", op).put("args", args).toString());
        } catch (Exception e) {
            throw new IllegalStateException("stand-in state unavailable", e);
        }
        JSONObject result = new JSONObject(reply);
        if (result.has("error")) throw new IllegalStateException("stand-in refused " + op + ": " + result.optString("error"));
        return result;
    }

    /** An account of any role (sign-up through the app creates candidates); returns its account id. */
    public static String account(String name, String password, String role) throws Exception {
        return call("account", new JSONObject().put("account", name).put("password", password).put("role", role)).getString("account");
    }

    /** A Mission ordered by client and, when trustee is not empty, accepted by trustee; times are ISO-8601 with offset. */
    public static String mission(String client, String trustee, String title, String start, String end, int captureCount, String... adjustable) throws Exception {
        return call("mission", new JSONObject().put("client", client).put("trustee", trustee).put("title", title).put("start", start).put("end", end)
            .put("capture_count", captureCount).put("adjustable", new JSONArray(java.util.Arrays.asList(adjustable)))).getString("mission_id");
    }

    public static String operator(String email, String password) throws Exception {
        return call("operator", new JSONObject().put("email", email).put("password", password)).getString("operator_id");
    }

    /** Everything the servers recorded in one collection (anchors, submissions, listings, orders, center_devices, ...). */
    public static JSONArray records(String collection) throws Exception {
        return call("records", new JSONObject().put("of", collection)).getJSONArray("items");
    }
}
