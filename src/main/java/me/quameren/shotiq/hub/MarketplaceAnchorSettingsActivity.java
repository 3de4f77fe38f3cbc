/*
 * Settings screen that imports the operator's configuration file and exports this device's
 * registration JSON through system document pickers. Each button starts a picker with its own
 * request code, and onActivityResult routes the chosen document to
 * MarketplaceAnchorConfig.importConfig or writes registration() to it. After a successful import
 * or export, render() shows the current registration, or a not-loaded message when any step of
 * building it fails. attachBaseContext applies the app's chosen language before any text is looked
 * up.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class MarketplaceAnchorSettingsActivity extends AppCompatActivity {
    /**
     * The two request codes tell onActivityResult whether a returned document is for import or
     * export.
     */
    private static final int IMPORT = 7101, EXPORT = 7102; private TextView status;
    /**
     * The locale is set on the base context before super, so every resource and string this screen
     * loads uses that language.
     */
    @Override protected void attachBaseContext(Context base) { Configuration config = new Configuration(base.getResources().getConfiguration()); config.setLocale(Locale.forLanguageTag(MarketplaceI18n.language(base))); super.attachBaseContext(base.createConfigurationContext(config)); }
    @Override public void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate for the theme to take effect.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar); super.onCreate(savedInstanceState);
        LinearLayout page = MarketplaceHomeActivity.page(this, MarketplaceI18n.t(this, "Marketplace Anchor Settings"));
        status = MarketplaceHomeActivity.label(this, ""); page.addView(status);
        MarketplaceHomeActivity.button(this, page, MarketplaceI18n.t(this, "Device registration help"), () -> new MarketplaceI18n.ModalBuilder(this).setMessage(MarketplaceI18n.t(this, "Import the configuration created on your PC. Its Receipt public key must come from your trusted operator. Export contains only this device's public key and IDs.\n\nThis is operator-provisioned PoC enrollment; account login is not implemented.")).setPositiveButton(MarketplaceI18n.t(this, "Close"), null).show()); MarketplaceHomeActivity.button(this, page, MarketplaceI18n.t(this, "Import Trusted Configuration"), () -> { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); startActivityForResult(intent, IMPORT); });
        // Export is blocked when no valid config is loaded, so no empty registration document is
        // created.
        MarketplaceHomeActivity.button(this, page, MarketplaceI18n.t(this, "Export Device Registration JSON"), () -> { if (!MarketplaceAnchorConfig.ready(this)) { toast(MarketplaceI18n.t(this, "Import configuration first")); return; } Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"); intent.putExtra(Intent.EXTRA_TITLE, "marketplace-device-registration.json"); startActivityForResult(intent, EXPORT); });
        MarketplaceHomeActivity.button(this, page, MarketplaceI18n.t(this, "Back"), this::finish); render();
    }
    /**
     * registration() may create the keystore key, so opening this screen with a valid config makes
     * sure the device key exists.
     */
    private void render() { try { status.setText(MarketplaceAnchorConfig.registration(this).toString(2)); } catch (Exception error) { status.setText(MarketplaceI18n.t(this, "Configuration not loaded.")); } }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker or a result without a URI returns quietly, without a toast or
        // refresh.
        super.onActivityResult(request, result, data); if (result != RESULT_OK || data == null || data.getData() == null) return;
        // The read is capped at 8192 here, and importConfig separately rejects text longer than
        // 8192 chars.
        try { if (request == IMPORT) { try (InputStream input = getContentResolver().openInputStream(data.getData())) { if (input == null) throw new IllegalStateException(MarketplaceI18n.t(this, "Unable to read configuration")); MarketplaceAnchorConfig.importConfig(this, new String(MarketplaceAnchorStore.boundedRead(input, 8192), StandardCharsets.UTF_8)); } toast(MarketplaceI18n.t(this, "Configuration imported. Export and register this device before capture.")); }
        else if (request == EXPORT) { try (OutputStream output = getContentResolver().openOutputStream(data.getData())) { if (output == null) throw new IllegalStateException(MarketplaceI18n.t(this, "Unable to write registration")); output.write(MarketplaceAnchorConfig.registration(this).toString(2).getBytes(StandardCharsets.UTF_8)); } toast(MarketplaceI18n.t(this, "Public device registration exported.")); }
        // render() runs only when import or export succeeded; any failure shows its message in a
        // toast, and a null message shows as "null".
        render(); } catch (Exception error) { toast(MarketplaceI18n.t(this, "Setup failed: ") + error.getMessage()); }
    }
}
