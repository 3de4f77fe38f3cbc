/*
 * Shows a live clock read from MarketplaceTrustedTime, together with its status and details, plus
 * buttons to sync, open the phone's alarms or go back. A main-looper handler repaints the three
 * labels every second while the screen is resumed. onResume starts that loop and a background
 * sync; onPause stops the loop.
 */
package me.quameren.shotiq.hub;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MarketplaceClockActivity extends AppCompatActivity {
    private TextView clock;
    private TextView state;
    private TextView details;
    private Button sync;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself one second after each update, so the chain runs until onPause removes the
     * callback.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            timer.postDelayed(this, 1000);
        }
    };

    private String t(String value) {
        return MarketplaceI18n.t(this, value);
    }

    /**
     * The parameter named `state` hides the field of the same name, which is why the field is
     * written through `this.state`.
     */
    @Override public void onCreate(Bundle state) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(state);
        LinearLayout body = MarketplaceHomeActivity.page(this, "Trusted Time");
        clock = MarketplaceHomeActivity.label(this, "");
        clock.setTextSize(36);
        body.addView(clock);
        this.state = MarketplaceHomeActivity.label(this, "");
        body.addView(this.state);
        details = MarketplaceHomeActivity.label(this, "");
        body.addView(details);
        // The button is disabled and relabeled while a sync runs, so it cannot start a second one.
        // The callback returns early if the activity is finishing or destroyed, since its views
        // are no longer in use.
        sync = MarketplaceHomeActivity.button(this, body, t("Sync now"), () -> {
            sync.setEnabled(false);
            sync.setText(t("Syncing…"));
            MarketplaceTrustedTime.syncAsync(this, true, () -> {
                if (isFinishing() || isDestroyed()) return;
                sync.setEnabled(true);
                sync.setText(t("Sync now"));
                update();
                if (!MarketplaceTrustedTime.lastSyncSucceeded()) {
                    new MarketplaceI18n.ModalBuilder(this)
                        .setMessage(t("Time sync failed. Check connection and retry."))
                        .setPositiveButton(t("Close"), null).show();
                }
            });
        });
        MarketplaceHomeActivity.button(this, body, t("Alarm"), () -> {
            // If no app handles this intent, startActivity throws, and a hint dialog is shown
            // instead.
            try { startActivity(new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)); }
            catch (Exception exception) {
                new MarketplaceI18n.ModalBuilder(this)
                    .setMessage(t("Use phone alarm settings."))
                    .setPositiveButton(t("Close"), null).show();
            }
        });
        MarketplaceHomeActivity.button(this, body, t("Back"), this::finish);
    }

    private void update() {
        // Guards against a call before onCreate has built the labels.
        if (clock == null) return;
        clock.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            .format(new Date(MarketplaceTrustedTime.now(this))));
        state.setText(MarketplaceTrustedTime.status(this));
        details.setText(MarketplaceTrustedTime.details(this));
    }

    @Override public void onResume() {
        super.onResume();
        tick.run();
        // Passes false where the sync button passes true; when it finishes, the labels refresh if
        // the screen is still alive.
        MarketplaceTrustedTime.syncAsync(this, false, () -> {
            if (!isFinishing() && !isDestroyed()) update();
        });
    }

    @Override public void onPause() {
        timer.removeCallbacks(tick);
        super.onPause();
    }
}
