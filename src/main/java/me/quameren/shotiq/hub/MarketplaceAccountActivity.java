/*
 * Drives the account screen: a device that MarketplaceAnchorConfig reports as ready gets links and
 * account actions, and any other device gets a sign-in or sign-up form. render rebuilds the whole
 * page from the signup and anotherAccount flags, which survive recreation through the saved state.
 * connect checks the form, then runs MarketplaceAccountClient.connect on a single background
 * thread and posts the outcome back to the UI thread. While a request runs, busy makes every other
 * button and menu item do nothing.
 */
package me.quameren.shotiq.hub;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MarketplaceAccountActivity extends AppCompatActivity {
  /**
   * A single thread runs each connect attempt off the UI thread, one at a time; onDestroy shuts it
   * down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private EditText account;
  private EditText password;
  private EditText repeat;
  private Button submit;
  private TextView status;
  private LinearLayout body;
  /**
   * signup picks the create-account form over sign-in; anotherAccount is passed to the client as
   * differentAccount so enrollment may replace a stored config for another account.
   */
  private boolean signup;
  private boolean busy;
  private boolean anotherAccount;

  @Override
  public void onCreate(Bundle state) {
    setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
    super.onCreate(state);
    // Only the two mode flags are restored; the text fields turn off state saving, so typed
    // passwords do not come back after recreation.
    if (state != null) {
      signup = state.getBoolean("signup", false);
      anotherAccount = state.getBoolean("another_account", false);
    }
    render();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("signup", signup);
    state.putBoolean("another_account", anotherAccount);
  }

  private void render() {
    // render is called again after every mode change, so each call builds a fresh page and refers
    // to its new views.
    body = MarketplaceHomeActivity.page(this, MarketplaceI18n.t(this, "Account"));
    status = MarketplaceHomeActivity.label(this, "");
    body.addView(status);
    if (MarketplaceAnchorConfig.ready(this)) {
      MarketplaceHomeActivity.button(this, body,
        MarketplaceI18n.t(this, "Membership and activity details"),
        () -> MarketplaceWebActivity.open(this, "/mps/account.html", "Account"));
      MarketplaceHomeActivity.button(this, body,
        MarketplaceI18n.t(this, "Revenue and settlement details"),
        () -> MarketplaceWebActivity.open(this, "/mps/finance.html", "Account"));
      try {
        // A missing or unreadable config is ignored here, and the email label appears only when
        // one was stored.
        String current = MarketplaceAnchorConfig.read(MarketplaceAnchorConfig.configFile(this)).optString("account_email", "");
        if (!current.isEmpty()) body.addView(MarketplaceHomeActivity.label(this, current));
      } catch (Exception ignored) { }
      // The button is made with an empty action and then given its listener, so the listener can
      // pass the button itself as the popup anchor.
      Button actions = MarketplaceHomeActivity.button(this, body,
        MarketplaceI18n.t(this, "Account actions"), () -> { });
      actions.setOnClickListener(v -> accountActions(actions));
    } else {
      account = field("Email address", false);
      account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      try {
        // Unless the user chose another account, the field is prefilled with the stored email, or
        // with account_id when no email was saved.
        if (!anotherAccount && MarketplaceAnchorConfig.configFile(this).isFile()) {
          JSONObject existing = MarketplaceAnchorConfig.read(MarketplaceAnchorConfig.configFile(this));
          account.setText(existing.optString("account_email", existing.optString("account_id")));
        }
      } catch (Exception ignored) { }
      MarketplaceHomeActivity.button(this, body,
        MarketplaceI18n.t(this, "Use another account"), () -> {
          if (busy) return;
          anotherAccount = true;
          signup = true;
          render();
        });
      if (anotherAccount)
        body.addView(MarketplaceHomeActivity.label(this,
          MarketplaceI18n.t(this, "Choose your own account ID. Existing photos stay with their original account.")));
      password = field("Password", true);
      repeat = field("Repeat password", true);
      repeat.setVisibility(signup ? View.VISIBLE : View.GONE);
      submit = MarketplaceHomeActivity.button(this, body,
        MarketplaceI18n.t(this, signup ? "Create account and start" : "Sign in and start"), this::connect);
      MarketplaceHomeActivity.button(this, body,
        MarketplaceI18n.t(this, signup ? "Already have an account? Sign in" : "New user? Create account"), () -> {
          if (busy) return;
          signup = !signup;
          // Entering sign-up also sets anotherAccount, but going back to sign-in leaves it set.
          if (signup) anotherAccount = true;
          render();
        });
      Button options = MarketplaceHomeActivity.button(this, body,
        MarketplaceI18n.t(this, "Account actions"), () -> { });
      options.setOnClickListener(v -> accountActions(options));
      if (signup)
        body.addView(MarketplaceHomeActivity.label(this,
          MarketplaceI18n.t(this, "Email address. Password: 16+ characters.")));
    }
    if (MarketplaceAnchorConfig.ready(this)) {
      MarketplaceHomeActivity.button(this, body,
        MarketplaceI18n.t(this, "Set activity conditions"), () ->
        startActivity(new Intent(this, MarketplaceMissionActivity.class)
          .putExtra("availability_only", true)));
    }
    MarketplaceHomeActivity.button(this, body, MarketplaceI18n.t(this, "Back"),
      () -> { if (!busy) finish(); });
  }

  private void accountActions(Button anchor) {
    if (busy) return;
    // Item ids equal their index in actions, so cases 0 to 3 in the listener follow the order of
    // that array.
    PopupMenu menu = new PopupMenu(this, anchor);
    String[] actions = {"Create a new account", "Sign in again", "Sign out", "Operator settings"};
    for (int index = 0; index < actions.length; index++)
      menu.getMenu().add(0, index, index, MarketplaceI18n.t(this, actions[index]));
    menu.setOnMenuItemClickListener(item -> {
      if (busy) return true;
      switch (item.getItemId()) {
        case 0:
          MarketplaceAccountClient.signOut(this);
          anotherAccount = true;
          signup = true;
          break;
        case 1:
          MarketplaceAccountClient.signOut(this);
          anotherAccount = false;
          signup = false;
          break;
        // Sign out changes neither flag, so the form keeps its current mode after render.
        case 2:
          MarketplaceAccountClient.signOut(this);
          break;
        case 3:
          // Operator settings returns early, so the page is not rebuilt.
          startActivity(new Intent(this, MarketplaceAnchorSettingsActivity.class));
          return true;
        default:
          return true;
      }
      render();
      return true;
    });
    menu.show();
  }

  /**
   * Each field is added to body when it is created, so the order of field calls sets the layout
   * order; autofill and state saving are turned off.
   */
  private EditText field(String label, boolean secret) {
    EditText field = new EditText(this);
    field.setSingleLine(true);
    field.setTextColor(0xFFF4F7F5);
    field.setHintTextColor(0xFFB6C9C0);
    field.setHint(MarketplaceI18n.t(this, label));
    field.setInputType(InputType.TYPE_CLASS_TEXT
      | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_NORMAL));
    field.setSaveEnabled(false);
    field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    body.addView(field);
    return field;
  }

  private void connect() {
    if (busy) return;
    final String id = account.getText().toString().trim();
    final String pw = password.getText().toString();
    // The ID must be an email or 2 to 64 characters that start with a letter or digit (one leading
    // character plus 1 to 63 more), so "ab" passes and "a" fails. The password must be 1 to 256
    // characters, and sign-up also needs 16 or more characters and a matching repeat.
    if ((!Patterns.EMAIL_ADDRESS.matcher(id).matches()
      && !id.matches("[A-Za-z0-9][A-Za-z0-9_.-]{1,63}"))
      || pw.isEmpty() || pw.length() > 256
      || (signup && (pw.length() < 16 || !pw.equals(repeat.getText().toString())))) {
      status.setText(MarketplaceI18n.t(this, "Check your account ID and password."));
      return;
    }
    busy = true;
    submit.setEnabled(false);
    account.setEnabled(false);
    // The password boxes are emptied before the request; the worker still uses the copy held in
    // pw.
    password.getText().clear();
    repeat.getText().clear();
    status.setText(MarketplaceI18n.t(this, "Preparing this device…"));
    // The worker keeps the flag values from the moment of submit.
    final boolean create = signup;
    final boolean change = anotherAccount;
    worker.execute(() -> {
      try {
        MarketplaceAccountClient client = new MarketplaceAccountClient();
        client.connect(getApplicationContext(), id, pw, create, change);
        MarketplaceNoticeWorker.schedule(getApplicationContext());
        runOnUiThread(() -> {
          busy = false;
          // busy is cleared before the finishing check, so a screen that is closing does not stay
          // marked busy.
          if (isFinishing() || isDestroyed()) return;
          MarketplaceWidgetProvider.updateAll(this);
          // After a change of account the task is cleared and the home screen starts fresh;
          // otherwise render shows the ready view.
          if (change) {
            startActivity(new Intent(this, MarketplaceHomeActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
          } else
            render();
        });
      } catch (Exception ex) {
        // Only Failure carries a code; any other exception, such as a JSON or network error,
        // becomes connection_failed.
        final String code = ex instanceof MarketplaceAccountClient.Failure
          ? ((MarketplaceAccountClient.Failure) ex).code : "connection_failed";
        runOnUiThread(() -> {
          busy = false;
          if (isFinishing() || isDestroyed()) return;
          submit.setEnabled(true);
          account.setEnabled(true);
          status.setText(MarketplaceI18n.t(this, message(code)));
        });
      }
    });
  }

  /**
   * Returns an English key that MarketplaceI18n.t then translates; codes not listed, including
   * connection_failed and invalid_response, get the generic message.
   */
  private String message(String code) {
    switch (code) {
      case "invalid_credentials": return "Account ID or password is incorrect.";
      case "account_already_exists": return "Account already exists. Sign in with your password.";
      case "role_forbidden": return "Use your Seller / Vault-Cam account. Client accounts use the Client screen.";
      case "local_account_conflict": return "This Vault belongs to another account. Sign in with that account.";
      case "device_binding_conflict": return "This account is linked to another or revoked device. Contact the operator.";
      case "receipt_key_changed": return "The trusted Receipt key changed. Contact the operator.";
      case "try_later": return "Too many attempts. Try again later.";
      case "enrollment_expired": return "Setup expired. Sign in again.";
      case "receipt_pin_not_configured": return "Service setup is incomplete. Contact the operator.";
      default: return "Could not finish setup. Check connection and try again.";
    }
  }

  @Override
  protected void onDestroy() {
    // shutdownNow interrupts a running attempt; its UI callbacks check isDestroyed before they
    // touch views.
    worker.shutdownNow();
    super.onDestroy();
  }
}
