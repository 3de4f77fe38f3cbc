/*
 * Shows short messages as a dismissible banner near the top of an activity's window, and falls
 * back to a dialog for long text. At most one banner per activity is tracked in a weak map, so a
 * new message replaces the old one. The banner closes on its close button, a timer, or the window
 * losing focus, and each of these goes through dismiss. The popup's dismiss listener then removes
 * the timer, the focus listener and the map entry.
 */
package me.quameren.shotiq.hub;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class MarketplaceFeedback {
    private static final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Weak keys mean an activity that is never explicitly dismissed can still be collected.
     */
    private static final WeakHashMap<Activity, PopupWindow> current = new WeakHashMap<>();

    private MarketplaceFeedback() {}

    public static void dismiss(Activity activity) {
        // Both public methods hop to the main thread first, so the popup and the map are only
        // touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> dismiss(activity));
            return;
        }
        PopupWindow window = current.remove(activity);
        if (window != null) window.dismiss();
    }

    public static void show(Activity activity, CharSequence text, boolean longer) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> show(activity, text, longer));
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed() || text == null || text.length() == 0) return;
        // Any banner already showing for this activity is closed before the new one is built.
        dismiss(activity);
        // Text over 260 characters goes to a dialog with a Close button instead of a banner.
        if (text.length() > 260) {
            new MarketplaceI18n.ModalBuilder(activity).setMessage(text)
                .setPositiveButton(MarketplaceI18n.t(activity, "Close"), null).show();
            return;
        }
        View root = activity.getWindow().getDecorView();
        // Without an attached decor view the popup has no window to show on, so the message is
        // dropped.
        if (!root.isAttachedToWindow()) return;
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int margin = MarketplaceChrome.dp(activity, 16);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(margin, margin, margin, margin);
        panel.setBackground(MarketplaceChrome.rounded(0xFF20394E));
        TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(0xFFEDF7FF);
        message.setTextSize(15);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(message, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextSize(24);
        close.setTextColor(0xFFFFD180);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(MarketplaceI18n.t(activity, "Close"));
        panel.addView(close, new LinearLayout.LayoutParams(
            MarketplaceChrome.dp(activity, 48), MarketplaceChrome.dp(activity, 48)));
        // The width is the visible frame less 16 dp on each side, capped at 520 dp; a 360 dp wide
        // frame gives 328 dp.
        int width = Math.min(visible.width() - margin * 2, MarketplaceChrome.dp(activity, 520));
        PopupWindow window = new PopupWindow(panel, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        window.setBackgroundDrawable(MarketplaceChrome.rounded(0xFF20394E));
        window.setElevation(MarketplaceChrome.dp(activity, 10));
        window.setOutsideTouchable(false);
        // Being neither focusable nor outside-touchable keeps the banner from taking input away
        // from the screen beneath it.
        window.setFocusable(false);
        close.setOnClickListener(view -> dismiss(activity));
        current.put(activity, window);
        // Checks the map before dismissing, so a stale timer or focus callback cannot close a
        // newer banner.
        Runnable hide = () -> { if (current.get(activity) == window) dismiss(activity); };
        ViewTreeObserver.OnWindowFocusChangeListener focusListener = focus -> {
            if (!focus && current.get(activity) == window) dismiss(activity);
        };
        root.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        window.setOnDismissListener(() -> {
            timer.removeCallbacks(hide);
            if (root.getViewTreeObserver().isAlive())
                root.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            // Removes the entry only if it still points at this window; if dismiss already removed
            // it, or a newer banner replaced it, the map is left alone.
            if (current.get(activity) == window) current.remove(activity);
        });
        try { window.showAtLocation(root, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
            0, visible.top + margin); }
        catch (WindowManager.BadTokenException ignored) { dismiss(activity); return; }
        // The base is 3 or 6 seconds. On API 29 and later the accessibility service can lengthen
        // it, since the banner holds both text and a control.
        int duration = longer ? 6000 : 3000;
        if (Build.VERSION.SDK_INT >= 29) {
            AccessibilityManager manager =
                (AccessibilityManager) activity.getSystemService(Activity.ACCESSIBILITY_SERVICE);
            if (manager != null)
                duration = manager.getRecommendedTimeoutMillis(duration,
                    AccessibilityManager.FLAG_CONTENT_TEXT | AccessibilityManager.FLAG_CONTENT_CONTROLS);
        }
        timer.postDelayed(hide, duration);
    }
}
