package me.quameren.shotiq.hub;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class MarketplaceChrome {
    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest int; at
     * density 2.75, dp(10) is 27.5 and rounds to 28.
     */
    static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new filled drawable on each call, so a caller can change its own copy, as the
     * language options do when they add a stroke, without affecting the others. The 12 dp radius
     * is scaled by the system display density, not the activity's.
     */
    static GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(12 * Resources.getSystem().getDisplayMetrics().density);
        return drawable;
    }

    static View wrap(Activity activity, View content) {
        LinearLayout shell = new LinearLayout(activity);
        shell.setTag("chrome-r047");
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(0xFF080F1A);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 10), dp(activity, 5));
        header.setBackgroundColor(0xFF19283C);
        // The home screen gets no back button, so its logo sits at the left edge; every other
        // activity gets one that triggers the activity's back handling.
        if (!(activity instanceof MarketplaceHomeActivity)) {
            Button back = new Button(activity);
            back.setTag("shotiq-header-back-r053");
            back.setText("<");
            back.setPadding(0, 0, 0, 0);
            back.setIncludeFontPadding(false);
            back.setGravity(Gravity.CENTER);
            back.setTextSize(24);
            back.setAllCaps(false);
            back.setTextColor(0xFFEDF7FF);
            back.setBackgroundTintList(null);
            back.setBackground(rounded(0xFF244B70));
            back.setContentDescription(MarketplaceI18n.t(activity, "Back"));
            // Both minimum-width setters are cleared so the Button's default minimum does not
            // widen it past the 44 dp given in its layout params.
            back.setMinWidth(0);
            back.setMinimumWidth(0);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 40));
            params.rightMargin = dp(activity, 8);
            header.addView(back, params);
            back.setOnClickListener(view -> activity.onBackPressed());
        }
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.shotiq_logo_header);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("SHOTIQ");
        logo.setTag("shotiq-header-logo-r050");
        // Tapping the logo opens the account screen from whichever screen is showing.
        logo.setOnClickListener(view ->
            activity.startActivity(new Intent(activity, MarketplaceAccountActivity.class))
        );
        header.addView(logo, new LinearLayout.LayoutParams(dp(activity, 116), dp(activity, 32)));
        View headerSpacer = new View(activity);
        // Zero width with weight 1 makes this spacer take all leftover header width, which pushes
        // the language button to the right end.
        header.addView(headerSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        // 言語切替ボタン (タグ: r050)
        Button language = languageButton(activity);
        header.addView(language, new LinearLayout.LayoutParams(
            dp(activity, 76), dp(activity, 40)));
        // The header is fixed at 50 dp; with two 1 dp dividers and the 34 dp footer, the content
        // gets whatever height remains.
        shell.addView(header, new LinearLayout.LayoutParams(-1, dp(activity, 50)));
        shell.addView(divider(activity), new LinearLayout.LayoutParams(-1, dp(activity, 1)));
        // layout_weight=1 lets the content fill the space between header and footer.
        shell.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        footer.setBackgroundColor(0xFF19283C);
        ImageView cvoa = new ImageView(activity);
        // A light backdrop keeps the mark visible on the dark footer.
        try (java.io.InputStream logoStream = activity.getAssets().open("cvoa-logo-r047.png")) { cvoa.setImageDrawable(Drawable.createFromStream(logoStream, null)); } catch (Exception ignored) {}
        cvoa.setContentDescription("ACME");
        cvoa.setPadding(dp(activity, 3), dp(activity, 2), dp(activity, 3), dp(activity, 2));
        cvoa.setBackgroundColor(0xFFEDF7FF);
        cvoa.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footer.addView(cvoa, new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28)));
        TextView copyright = new TextView(activity);
        copyright.setText("© All rights reserved.");
        copyright.setTextSize(10);
        copyright.setTextColor(0xFFEDF7FF);
        LinearLayout.LayoutParams copyrightParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        copyrightParams.leftMargin = dp(activity, 10);
        footer.addView(copyright, copyrightParams);
        TextView connection = new TextView(activity);
        connection.setTag("shotiq-connection-r050");
        connection.setTextSize(11);
        connection.setTextColor(0xFFEDF7FF);
        footer.addView(connection);
        // Shows Online only when the active network reports NET_CAPABILITY_VALIDATED; a missing
        // connectivity service, no active network, or an unvalidated network all show Offline. It
        // runs once here and again on each footer tap, and nothing else refreshes it.
        Runnable refreshConnection = () -> {
            ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager == null ? null :
                manager.getNetworkCapabilities(manager.getActiveNetwork());
            connection.setText(MarketplaceI18n.t(activity,
                capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? "Online" : "Offline"));
        };
        refreshConnection.run();
        footer.setOnClickListener(view -> {
            refreshConnection.run();
            // The dialog message is read from the label after the refresh above, so it matches
            // what the footer now shows.
            new MarketplaceI18n.ModalBuilder(activity)
                .setTitle(MarketplaceI18n.t(activity, "Connection status"))
                .setMessage(connection.getText())
                .setPositiveButton(MarketplaceI18n.t(activity, "Close"), null).show();
        });
        shell.addView(divider(activity), new LinearLayout.LayoutParams(-1, dp(activity, 1)));
        shell.addView(footer, new LinearLayout.LayoutParams(-1, dp(activity, 34)));
        // Once content draws behind the status and navigation bars, the shell has to pad itself by
        // the insets, which the listener below does.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setStatusBarColor(0xFF080F1A);
        activity.getWindow().setNavigationBarColor(0xFF080F1A);
        shell.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Reapply the dark system-bar appearance once the view is attached.
            @Override public void onViewAttachedToWindow(View attached) {
                // This is done on attach, when the shell belongs to the window whose decor view
                // the insets controller works on. Light appearances are turned off so the bar
                // icons stay light against the dark bar colors.
                View decor = activity.getWindow().getDecorView();
                WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(activity.getWindow(), decor);
                controller.setAppearanceLightStatusBars(false);
                controller.setAppearanceLightNavigationBars(false);
                ViewCompat.requestApplyInsets(attached);
            }

            @Override public void onViewDetachedFromWindow(View detached) {}
        });
        // Pads the whole shell by system bars, display cutout and keyboard combined, so the footer
        // rises above the soft keyboard. Returning CONSUMED stops child views from applying the
        // same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(shell, (view, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime());
            view.setPadding(system.left, system.top, system.right, system.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests another insets pass on a later main-loop turn, after wrap has returned the
        // shell to its caller.
        shell.post(() -> ViewCompat.requestApplyInsets(shell));
        return shell;
    }

    static View divider(Activity activity) {
        View view = new View(activity);
        view.setBackgroundColor(0xFF3C5874);
        return view;
    }

    /**
     * Maps the current language code to its button label: ja gives JP, ko gives KR, and any other
     * value, including null, gives EN.
     */
    static String languageLabel(Activity activity) {
        return "ja".equals(MarketplaceI18n.language(activity))
            ? "JP"
            : "ko".equals(MarketplaceI18n.language(activity)) ? "KR" : "EN";
    }

    static Button languageButton(Activity activity) {
        Button button = new Button(activity);
        button.setTag("shotiq-language-toggle-r050");
        button.setAllCaps(false);
        button.setText(languageLabel(activity) + " \u25be");
        button.setTextSize(13);
        button.setTextColor(0xFFEDF7FF);
        button.setBackgroundTintList(null);
        button.setBackground(rounded(0xFF244B70));
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setContentDescription("Language / 言語 / 언어");
        // A one-element array lets the click and dismiss lambdas share and replace the open popup,
        // which a captured plain local variable could not.
        final PopupWindow[] popup = new PopupWindow[1];
        button.setOnClickListener(view -> {
            // A second tap while the menu is open closes it instead of stacking another menu.
            if (popup[0] != null && popup[0].isShowing()) {
                popup[0].dismiss(); return;
            }
            LinearLayout menu = new LinearLayout(activity);
            menu.setOrientation(LinearLayout.VERTICAL);
            menu.setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6));
            menu.setBackground(rounded(0xFF172338));
            // A focusable popup with outside touch enabled also closes when the user taps
            // elsewhere.
            PopupWindow panel = new PopupWindow(
                menu, dp(activity, 104), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup[0] = panel;
            panel.setBackgroundDrawable(rounded(0xFF172338));
            panel.setOutsideTouchable(true);
            panel.setElevation(dp(activity, 8));
            // Every way the menu closes restores the down arrow and clears the shared reference,
            // so the next tap builds a fresh menu.
            panel.setOnDismissListener(() -> {
                button.setText(languageLabel(activity) + " \u25be");
                popup[0] = null;
            });
            // `codes` and `labels` are parallel arrays: index i in one names the same language as
            // index i in the other.
            String[] codes = new String[] {"en", "ja", "ko"};
            String[] labels = new String[] {"EN", "JP", "KR"};
            for (int index = 0; index < codes.length; index += 1) {
                String choiceCode = codes[index];
                Button choice = new Button(activity);
                choice.setTag("shotiq-language-option-r050-" + choiceCode);
                choice.setAllCaps(false);
                choice.setText(labels[index]);
                choice.setTextSize(13);
                choice.setTextColor(0xFFEDF7FF);
                choice.setBackgroundTintList(null);
                GradientDrawable choiceBackground = rounded(0xFF244B70);
                // The option for the language in use gets a light outline; the others get a dimmer
                // one.
                choiceBackground.setStroke(dp(activity, 1), choiceCode.equals(
                    MarketplaceI18n.language(activity)) ? 0xFFEDF7FF : 0xFF6388A9);
                choice.setBackground(choiceBackground);
                choice.setMinWidth(0);
                choice.setMinimumWidth(0);
                choice.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, dp(activity, 40));
                params.topMargin = dp(activity, 3);
                params.bottomMargin = dp(activity, 3);
                menu.addView(choice, params);
                choice.setOnClickListener(selected -> {
                    // The menu closes first, and picking the language already in use does nothing
                    // further.
                    panel.dismiss();
                    if (choiceCode.equals(MarketplaceI18n.language(activity))) return;
                    // The web screen performs the switch itself through changeLanguage, after a
                    // confirmation that mentions its draft.
                    if (activity instanceof MarketplaceWebActivity) {
                        new MarketplaceI18n.ModalBuilder(activity)
                            .setMessage(MarketplaceI18n.t(activity,
                                "Switch language? Your draft will be saved."))
                            .setNegativeButton(MarketplaceI18n.t(activity, "Cancel"), null)
                            .setPositiveButton("OK", (ignored, event) ->
                                ((MarketplaceWebActivity) activity).changeLanguage(choiceCode))
                            .show();
                        return;
                    }
                    // Other screens pick a warning by activity type, and any screen not matched
                    // gets the generic unsaved-input message.
                    String warning = activity instanceof MarketplaceMissionActivity
                        ? "Switch language? Your activity draft is kept."
                        : activity instanceof MarketplaceAccountActivity
                            ? "Switch language? Re-enter any password afterward."
                            : "Switch language? Unsaved input will be cleared.";
                    new MarketplaceI18n.ModalBuilder(activity)
                        .setMessage(MarketplaceI18n.t(activity, warning))
                        .setNegativeButton(MarketplaceI18n.t(activity, "Cancel"), null)
                        .setPositiveButton("OK", (ignored, event) -> {
                            // On OK the choice is stored under "language" with apply, which writes
                            // asynchronously. Widgets are then refreshed and the activity is
                            // recreated so its views are built again. Cancel leaves everything
                            // unchanged.
                            activity.getSharedPreferences("marketplace_ui",
                                Activity.MODE_PRIVATE).edit()
                                .putString("language", choiceCode).apply();
                            MarketplaceWidgetProvider.updateAll(activity);
                            activity.recreate();
                        }).show();
                });
            }
            // The up arrow marks the open state until the dismiss listener switches it back.
            button.setText(languageLabel(activity) + " \u25b4");
            // The menu appears 4 dp below the button, aligned to its end edge.
            panel.showAsDropDown(button, 0, dp(activity, 4), Gravity.END);
        });
        return button;
    }
}
