/*
 * Signs an account in and enrolls this device with the service: an optional sign-up, then a login
 * that sets the session cookie and CSRF token, checks against the local config and the role, then
 * a challenge that is signed with a keystore key and an enrollment that returns a config to
 * import. One client instance holds the cookie and token for one connect flow, and post attaches
 * them to each request. Both the success path and the failure path log out and clear that state.
 * signOut is static and works only on local state: a preference flag, scheduled work, a
 * notification and widgets.
 */
package me.quameren.shotiq.hub;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class MarketplaceAccountClient {
  private final OkHttpClient http;
  /**
   * Holds at most one cookie, the latest mp_session; csrf is empty until login and is reset when
   * connect ends.
   */
  private final List<Cookie> cookies = new ArrayList<>();
  private String csrf = "";

  MarketplaceAccountClient() {
    // Redirects are not followed, so a redirect response is handled like any other non-200 status.
    http = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .callTimeout(45, TimeUnit.SECONDS)
      .followRedirects(false)
      .followSslRedirects(false)
      .cookieJar(new CookieJar() {
        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
          // Each request gets a copy of the list.
          return new ArrayList<>(cookies);
        }

        // Only the session cookie is kept.
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> values) {
          for (Cookie cookie : values) {
            if (cookie.name().equals("mp_session")) {
              cookies.clear();
              cookies.add(cookie);
            }
          }
        }
      })
      .build();
  }

  private JSONObject post(String path, JSONObject body) throws Exception {
    Request.Builder request = new Request.Builder()
      .url("https://service.example" + path)
      .header("Origin", "https://service.example")
      .post(RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8")));
    // Sign-up and login go without the token because csrf is set only after login.
    if (!csrf.isEmpty()) request.header("X-CSRF-Token", csrf);
    try (Response response = http.newCall(request.build()).execute()) {
      if (response.body() == null) throw new Failure("connection_failed");
      InputStream input = response.body().byteStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // The body is capped at 16384 bytes: four full 4096-byte reads fill it exactly, and any
        // further byte fails.
        if (out.size() + read > 16384) throw new Failure("invalid_response");
        out.write(buffer, 0, read);
      }
      // The body is parsed as JSON before the status is checked, so an error body that is not JSON
      // throws a JSON exception instead of a Failure.
      JSONObject result = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      // Any status other than 200 becomes a Failure with the server's detail as its code, or
      // connection_failed when detail is missing.
      if (response.code() != 200) throw new Failure(result.optString("detail", "connection_failed"));
      return result;
    }
  }

  JSONObject connect(Context context, String accountId, String password, boolean create,
                     boolean differentAccount) throws Exception {
    // Enrollment is serialized across all client instances.
    synchronized (MarketplaceAccountClient.class) {
      JSONObject credentials = new JSONObject().put("account", accountId).put("password", password);
      // When creating, sign-up and login send the same credentials, so a new account is signed in
      // right away.
      if (create) post("/api/vault/signup", credentials);
      JSONObject login = post("/api/login", credentials);
      csrf = login.getString("csrf");
      String account = login.getJSONObject("user").getString("account");
      try {
        if (MarketplaceAnchorConfig.configFile(context).isFile()) {
          JSONObject existing = MarketplaceAnchorConfig.read(MarketplaceAnchorConfig.configFile(context));
          // A stored config for a different account_id blocks enrollment unless differentAccount
          // allows replacing it.
          if (!account.equals(existing.optString("account_id")) && !differentAccount)
            throw new Failure("local_account_conflict");
        }
        if (!"candidate".equals(login.getJSONObject("user").getString("role")))
          throw new Failure("role_forbidden");
        KeystoreSigner signer = new KeystoreSigner();
        signer.ensureKeyExists();
        String publicKey = signer.getPublicKeySpkiBase64Url();
        // The key id is the SHA-256 hex of the decoded SPKI bytes.
        String keyId = HashUtil.sha256HexOfBytes(MarketplaceAnchorProtocol.unb64(publicKey));
        String device = MobilCamOperatorStore.getOrCreateDeviceId(context);
        JSONObject enrollmentRequest = new JSONObject()
          .put("device_id", device)
          .put("key_id", keyId)
          .put("public_key_spki_b64url", publicKey);
        JSONObject challengeResponse = post("/api/vault/challenge", enrollmentRequest);
        // The decoded bytes are signed exactly as received; they are parsed only to check their
        // fields.
        byte[] canonical = MarketplaceAnchorProtocol.unb64(challengeResponse.getString("signing_payload_b64url"));
        JSONObject canonicalValue = new JSONObject(new String(canonical, StandardCharsets.UTF_8));
        // The payload to sign must describe exactly this account, device and key.
        if (!"shotiq.marketplace.vault-enroll.v1".equals(canonicalValue.optString("schema_version"))
          || !account.equals(canonicalValue.optString("account_id"))
          || !device.equals(canonicalValue.optString("device_id"))
          || !keyId.equals(canonicalValue.optString("key_id"))
          || !publicKey.equals(canonicalValue.optString("public_key_spki_b64url"))
          || !challengeResponse.getString("challenge_id").equals(canonicalValue.optString("challenge_id"))) {
          throw new Failure("invalid_response");
        }
        JSONObject completion = new JSONObject()
          .put("challenge_id", challengeResponse.getString("challenge_id"))
          .put("signature", MarketplaceAnchorProtocol.b64(signer.signSha256WithEcdsa(canonical)));
        JSONObject result = post("/api/vault/enroll", completion);
        JSONObject config = result.getJSONObject("config");
        // The server must report registered and return a config for the account that logged in.
        if (!result.optBoolean("registered") || !account.equals(config.optString("account_id")))
          throw new Failure("invalid_response");
        MarketplaceAnchorConfig.validate(config);
        // When a config already exists, the receipt key id must match the stored one.
        if (MarketplaceAnchorConfig.configFile(context).isFile()) {
          JSONObject existing = MarketplaceAnchorConfig.read(MarketplaceAnchorConfig.configFile(context));
          if (!existing.getJSONObject("receipt_public_key").getString("key_id")
            .equals(config.getJSONObject("receipt_public_key").getString("key_id")))
            throw new Failure("receipt_key_changed");
        }
        // An email ID is stored trimmed and lower-cased as account_email, which the activity shows
        // and prefills.
        if (accountId.contains("@"))
          config.put("account_email", accountId.trim().toLowerCase(Locale.ROOT));
        MarketplaceAnchorConfig.importConfig(context, config.toString());
        JSONObject user = login.getJSONObject("user");
        // Logout is best effort; its failure is ignored and the local session is cleared anyway.
        try { post("/api/logout", new JSONObject()); } catch (Exception ignored) {}
        cookies.clear();
        csrf = "";
        return user;
      } catch (Throwable failure) {
        try { post("/api/logout", new JSONObject()); } catch (Exception ignored) {}
        cookies.clear();
        csrf = "";
        throw failure;
      }
    }
  }

  /**
   * Marks the account as signed out, cancels the unique "marketplace_inbox" work and its
   * notification, and refreshes widgets.
   */
  static void signOut(Context context) {
    context.getSharedPreferences("marketplace_account", Context.MODE_PRIVATE)
      .edit().putBoolean("signed_out", true).apply();
    WorkManager.getInstance(context).cancelUniqueWork("marketplace_inbox");
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel(MarketplaceNoticeWorker.NOTIFICATION_ID);
    MarketplaceWidgetProvider.updateAll(context);
  }

  /**
   * The code is the key that MarketplaceAccountActivity.message maps to a user message.
   */
  static final class Failure extends Exception {
    final String code;
    Failure(String code) { super(code); this.code = code; }
  }
}
