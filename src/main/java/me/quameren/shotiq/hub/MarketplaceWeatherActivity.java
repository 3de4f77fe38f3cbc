/*
 * Shows a weather screen built from MarketplaceWeatherContextProvider's current data and asks that
 * provider to fetch newer data. onCreate builds the page, renders what is already available, then
 * starts a non-forced refresh. The refresh button and any permission result start forced
 * refreshes. Each finished fetch re-renders on the UI thread and updates widgets through
 * MarketplaceWidgetProvider.
 */
package me.quameren.shotiq.hub;

import android.Manifest;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public final class MarketplaceWeatherActivity extends AppCompatActivity {
  private TextView status;
  /**
   * Set from the start of a fetch until its callback runs, so refresh ignores taps while one fetch
   * is pending.
   */
  private boolean loading;
  private LinearLayout body;

  @Override public void onCreate(Bundle savedInstanceState) {
    setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
    super.onCreate(savedInstanceState);
    body = MarketplaceHomeActivity.page(this, MarketplaceI18n.t(this, "Weather"));
    status = MarketplaceHomeActivity.label(this, "");
    body.addView(status);
    MarketplaceHomeActivity.button(this, body, MarketplaceI18n.t(this, "Refresh weather"), () -> refresh(true));
    // Only asks for location permissions; the answer comes back in onRequestPermissionsResult
    // under this request code.
    MarketplaceHomeActivity.button(this, body, MarketplaceI18n.t(this, "Use current location"), () ->
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 7141));
    MarketplaceHomeActivity.button(this, body, MarketplaceI18n.t(this, "Back"), this::finish);
    // Rendering before the fetch fills the label with the provider's current data at once.
    render();
    refresh(false);
  }

  private void render() {
    MarketplaceWeatherContextProvider.WeatherContext w = MarketplaceWeatherContextProvider.current(this);
    StringBuilder text = new StringBuilder(w.getLocationName()).append("\n")
        .append(w.getIcon()).append(" ").append(w.getTemperatureText())
        .append(" · ").append(w.getSummaryText()).append("\n")
        .append(w.getMetaText()).append("\n")
        .append(w.getRainText()).append("\n")
        .append(w.getUpdatedText()).append("\n");
    for (MarketplaceWeatherContextProvider.DailyForecast day : w.getDailyForecasts()) {
      text.append("\n").append(day.getDayLabel()).append(" ").append(day.getIcon()).append(" ").append(day.getTemperatureText());
    }
    text.append("\n\nKMA · ").append(MarketplaceI18n.t(this, "Forecast data. Updated in the background when Android permits."));
    status.setText(text.toString());
  }

  private void refresh(boolean force) {
    if (loading) return;
    loading = true;
    MarketplaceWeatherContextProvider.fetchLatestAsync(getApplicationContext(), force, ok -> runOnUiThread(() -> {
      // Cleared before the finishing check so the flag never stays set after the callback.
      loading = false;
      if (isFinishing() || isDestroyed()) return;
      render();
      // render replaced the label text, so the failure note is appended after the data it shows.
      if (!ok) status.append("\n" + MarketplaceI18n.t(this, "Weather refresh failed. Cached data retained."));
      MarketplaceWidgetProvider.updateAll(this);
    }));
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Refreshes for this request code whatever the grant results are.
    if (requestCode == 7141) {
      refresh(true);
    }
  }
}
