package me.quameren.shotiq.hub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.OffsetDateTime;
import java.util.UUID;
import java.util.function.Predicate;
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

    /** The first view under root that matches, among the visible ones only when visibleOnly is set. */
    static View find(View root, boolean visibleOnly, Predicate<View> match) {
        if (visibleOnly && root.getVisibility() != View.VISIBLE) return null;
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), visibleOnly, match);
            if (found != null) return found;
        }
        return null;
    }

    static TextView withText(View root, String text) {
        return (TextView) find(root, true, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    static EditText withHint(View root, String hint) {
        return (EditText) find(root, true, view -> view instanceof EditText && ((EditText) view).getHint() != null && hint.contentEquals(((EditText) view).getHint()));
    }

    /** The content description of the first view under root whose description starts with the prefix, or "". */
    static String description(View root, String prefix) {
        View found = find(root, true, view -> view.getContentDescription() != null && view.getContentDescription().toString().startsWith(prefix));
        return found == null ? "" : found.getContentDescription().toString();
    }

    /** Types into the visible field whose hint is the given one. */
    static void type(Activity activity, String hint, String value) {
        EditText field = withHint(activity.getWindow().getDecorView(), hint);
        if (field == null) throw new AssertionError("no field " + hint + " in\n" + text(activity));
        field.setText(value);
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
