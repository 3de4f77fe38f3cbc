package me.quameren.shotiq.hub;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.UUID;

final class MarketplaceLocationPicker {
    interface Selected { void accept(String address, double lat, double lon, int meters); }
    private static final String HOST = "location-service.example";

    static void open(AppCompatActivity activity, String address, String lat, String lon, String meters, Selected selected) {
        // A fresh random nonce is made for each opening; a selection URL is accepted only if it
        // carries this same value back.
        String nonce = UUID.randomUUID().toString();
        Uri.Builder uri = new Uri.Builder().scheme("https").authority(HOST)
                .path("/location-picker.html").appendQueryParameter("nonce", nonce)
                .appendQueryParameter("lang", MarketplaceI18n.language(activity))
                .appendQueryParameter("address", address)
                .appendQueryParameter("radius", meters);
        try {
            double initialLatitude = Double.parseDouble(lat), initialLongitude = Double.parseDouble(lon);
            // Coordinates are forwarded only if both parse and lie within ±85 latitude and ±180
            // longitude, the same limits the selection check applies. Unparseable input is
            // skipped, so the page opens without a starting point.
            if (Double.isFinite(initialLatitude) && Double.isFinite(initialLongitude)
                    && Math.abs(initialLatitude) <= 85 && Math.abs(initialLongitude) <= 180)
                uri.appendQueryParameter("lat", lat).appendQueryParameter("lon", lon);
        } catch (Exception ignored) {}

        WebView web = new WebView(activity);
        WebSettings settings = web.getSettings();
        // JavaScript is enabled for the page, while DOM storage, file and content access, mixed
        // content and new windows are all turned off.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false);
        web.setBackgroundColor(0xFF0A1512);

        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0A1512);
        TextView heading = new TextView(activity); heading.setText(MarketplaceI18n.t(activity, "Service area"));
        heading.setTextSize(14f); heading.setTextColor(0xFFF4F7F5);
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density); heading.setPadding(pad,pad,pad,pad);
        // A height of zero with weight 1 makes the WebView fill all the space below the heading.
        root.addView(heading); root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The ScrollView nearest to the language bar is scrolled to the top before the bar's
        // screen position is measured. The walk up the parents stops at the first ScrollView.
        View language = activity.getWindow().getDecorView() instanceof ViewGroup ? activity.getWindow().getDecorView().findViewWithTag("marketplace-language-bar") : null;
        if (language != null) {
            View node = (View) language.getParent();
            while (node != null) {
                if (node instanceof ScrollView) { ((ScrollView) node).scrollTo(0, 0); break; }
                ViewParent parentContainer = node.getParent();
                node = parentContainer instanceof View ? (View) parentContainer : null;
            }
        }
        Rect visible = new Rect(); View decor = activity.getWindow().getDecorView(); decor.getWindowVisibleDisplayFrame(visible);
        View anchor = decor.findViewWithTag("marketplace-language-bar");
        int startTop = visible.top;
        int anchorX = visible.left;
        if (anchor != null) {
            int[] position = new int[2]; anchor.getLocationOnScreen(position);
            // The popup starts below the bar's bottom edge when that is lower than the visible
            // top; anchorX is kept so the drop-down offset lines up the popup with visible.left.
            startTop = Math.max(startTop, position[1] + anchor.getHeight()); anchorX = position[0];
        }

        // The height is kept at least 1; the focusable flag lets the WebView receive keyboard
        // input.
        PopupWindow dialog = new PopupWindow(root, visible.width(), Math.max(1, visible.bottom - startTop), true);
        dialog.setBackgroundDrawable(new ColorDrawable(0xFF0A1512));
        dialog.setOutsideTouchable(false); dialog.setClippingEnabled(true);
        dialog.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        dialog.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        DefaultLifecycleObserver dismissOnDestroy = new DefaultLifecycleObserver() {
            @Override public void onDestroy(LifecycleOwner owner) { dialog.dismiss(); }
        };
        activity.getLifecycle().addObserver(dismissOnDestroy);
        final int popupTop = startTop;
        // Recomputes the height from the current visible frame: with a bottom of 2000 and popupTop
        // 300 it is 1700, and when a keyboard lifts the bottom to 1200 it becomes 900. update runs
        // only when the height changes.
        ViewTreeObserver.OnGlobalLayoutListener resize = () -> {
            Rect usable = new Rect(); root.getWindowVisibleDisplayFrame(usable);
            int usableHeight = Math.max(1, usable.bottom - popupTop);
            if (dialog.isShowing() && dialog.getHeight() != usableHeight) dialog.update(visible.width(), usableHeight);
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(resize); decor.getViewTreeObserver().addOnGlobalLayoutListener(resize);
        dialog.setOnDismissListener(() -> {
            activity.getLifecycle().removeObserver(dismissOnDestroy);
            if (root.getViewTreeObserver().isAlive()) root.getViewTreeObserver().removeOnGlobalLayoutListener(resize);
            if (decor.getViewTreeObserver().isAlive()) decor.getViewTreeObserver().removeOnGlobalLayoutListener(resize);
            // The WebView gets a plain client before it is destroyed, so navigate is no longer
            // attached to it.
            web.stopLoading(); web.setWebViewClient(new WebViewClient()); web.destroy();
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return navigate(request.getUrl(), request.isForMainFrame()); }
            // The deprecated String overload carries no frame information and is treated as
            // main-frame.
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String value) { return navigate(Uri.parse(value), true); }
            private boolean navigate(Uri value, boolean mainFrame) {
                if ("shotiq-location".equals(value.getScheme())) {
                    // Returning true for this scheme means the WebView never tries to load it. A
                    // wrong frame, host or nonce is ignored.
                    if (!mainFrame || !"selected".equals(value.getHost()) || !nonce.equals(value.getQueryParameter("nonce"))) return true;
                    try {
                        double latitude = Double.parseDouble(value.getQueryParameter("lat")), longitude = Double.parseDouble(value.getQueryParameter("lon"));
                        String address = value.getQueryParameter("address");
                        // A missing or malformed lat, lon or radius throws and is swallowed,
                        // leaving the popup open. The address must be non-blank and at most 100
                        // characters.
                        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude)>85 || Math.abs(longitude)>180 || address == null || address.trim().isEmpty() || address.length()>100) return true;
                        int metres = Integer.parseInt(value.getQueryParameter("radius"));
                        if (metres < 25 || metres > 50000) return true;
                        // The callback gets the trimmed address, and the popup is dismissed only
                        // after the callback returns.
                        selected.accept(address.trim(), latitude, longitude, metres); dialog.dismiss();
                    } catch (Exception ignored) {} return true;
                }
                // Only HTTPS to HOST on the default port or 443, without user info, and only the
                // two listed paths may load (false); everything else is blocked (true).
                if (!"https".equals(value.getScheme()) || !HOST.equals(value.getHost()) || (value.getPort() != -1 && value.getPort() != 443) || value.getUserInfo() != null) return true;
                if (!("/location-picker.html".equals(value.getPath()) || "/maps-terms.html".equals(value.getPath()))) return true;
                return false;
            }
        });
        // Without the language bar, the popup is placed at the top-left of the visible frame, at
        // startTop.
        if (anchor != null) dialog.showAsDropDown(anchor, visible.left - anchorX, 0);
        else dialog.showAtLocation(decor, android.view.Gravity.TOP | android.view.Gravity.LEFT, visible.left, startTop);
        web.loadUrl(uri.build().toString());
    }
}
