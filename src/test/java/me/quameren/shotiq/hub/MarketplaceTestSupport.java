package me.quameren.shotiq.hub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.OffsetDateTime;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import standin.StandIn;

/** A fresh device for each Marketplace screen test, notices another party causes, and reading screens built in code. */
final class MarketplaceTestSupport {
    private MarketplaceTestSupport() {}

    /**
     * A device and process as a test starts: online with WorkManager running (MarketplaceStandInDevice), a boot count,
     * notifications allowed, and the trusted clock's last sync attempt forgotten (Robolectric keeps static fields between
     * tests and restarts the elapsed clock).
     */
    static Application setUpDevice() throws Exception {
        Field lastAttempt = MarketplaceTrustedTime.class.getDeclaredField("lastAttempt");
        lastAttempt.setAccessible(true);
        lastAttempt.setLong(null, -1L);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MarketplaceStandInDevice.start(app);
        return app;
    }

    /** A Mission the seller accepted (a trustee notice) or, with asClient, one the seller ordered (an order notice); returns its id. */
    static String noticeFor(String seller, boolean asClient, String title) throws Exception {
        String other = StandIn.account("other-" + UUID.randomUUID().toString().substring(0, 8), "other-password", asClient ? "candidate" : "client");
        String start = OffsetDateTime.now().plusDays(1).toString(), end = OffsetDateTime.now().plusDays(3).toString();
        return asClient ? StandIn.mission(seller, other, title, start, end, 1) : StandIn.mission(other, seller, title, start, end, 1);
    }

    /** Every visible text, hint and content description under the view, one per line. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

    /** The first visible view under root whose text is exactly the given one. */
    static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The content description of the first view under root whose description starts with the prefix, or "". */
    static String description(View root, String prefix) {
        CharSequence own = root.getContentDescription();
        if (own != null && own.toString().startsWith(prefix)) return own.toString();
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            String found = description(((ViewGroup) root).getChildAt(i), prefix);
            if (!found.isEmpty()) return found;
        }
        return "";
    }

    /** Types into the visible field whose hint is the given one. */
    static void type(Activity activity, String hint, String value) {
        android.widget.EditText field = withHint(activity.getWindow().getDecorView(), hint);
        if (field == null) throw new AssertionError("no field " + hint + " in\n" + text(activity));
        field.setText(value);
    }

    static android.widget.EditText withHint(View root, String hint) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof android.widget.EditText && ((android.widget.EditText) root).getHint() != null && hint.contentEquals(((android.widget.EditText) root).getHint())) return (android.widget.EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            android.widget.EditText found = withHint(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity activity, String text) { click(activity.getWindow().getDecorView(), text); }

    static void click(View root, String text) {
        TextView view = withText(root, text);
        if (view == null) throw new AssertionError("no view with text " + text + " in\n" + text(root));
        view.performClick();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(text.getText()).append('\n');
            if (text.getHint() != null) out.append(text.getHint()).append('\n');
        }
        if (view.getContentDescription() != null) out.append(view.getContentDescription()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
