package me.quameren.shotiq.hub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.UUID;

/** Waiting on the app's background work, signing in through the app's own account client, and reading screens built in code. */
final class MarketplaceTestSupport {
    static final String PASSWORD = "stand-in-password-16";

    private MarketplaceTestSupport() {}

    interface Check { boolean holds() throws Exception; }

    /** Runs the main looper until the condition holds; background threads and the stand-in server answer meanwhile. */
    static void waitUntil(String what, Check condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            Thread.sleep(25L);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * WorkManager as the manifest's start-up provider sets it up at process start. Robolectric runs no content provider
     * and keeps WorkManager's static instance from an earlier test, so the instance is replaced for this test's application.
     */
    static void startWorkManager(Context context) {
        androidx.work.Configuration configuration = new androidx.work.Configuration.Builder().build();
        androidx.work.impl.WorkManagerImpl.setDelegate(androidx.work.impl.WorkManagerImplExtKt.createWorkManager(context.getApplicationContext(), configuration,
            new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /**
     * A fresh device and process as each test starts: the trusted clock's last sync attempt forgotten (Robolectric keeps
     * static fields between tests and restarts the elapsed clock), its boot count set, the keystore stand-in, notifications allowed, online, WorkManager as at process start.
     */
    static android.app.Application setUpDevice() throws Exception {
        java.lang.reflect.Field lastAttempt = MarketplaceTrustedTime.class.getDeclaredField("lastAttempt");
        lastAttempt.setAccessible(true);
        lastAttempt.setLong(null, -1L);
        standin.FakeAndroidKeyStore.install();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 1);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        online(app);
        startWorkManager(app);
        return app;
    }

    /** The device on a validated Wi-Fi network (Robolectric starts with an unconnected one). */
    static void online(Context context) {
        android.net.ConnectivityManager manager = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** A new seller account created and enrolled on this device as the Account screen does; returns its account id. */
    static String signIn(Context context) throws Exception {
        String email = "seller-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        return new MarketplaceAccountClient().connect(context.getApplicationContext(), email, PASSWORD, true, true).getString("account");
    }

    /** Every text, hint and content description under the view, one per line. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

    /** The first view under root whose text is exactly the given one. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity activity, String text) {
        TextView view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view with text " + text + " in\n" + text(activity));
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
