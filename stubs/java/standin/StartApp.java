package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import me.quameren.shotiq.hub.EarlierTestSettles;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the app on Robolectric, the host that stands in for an Android device here (README: "Start the app"):
 * each launcher activity the manifest declares is resolved and started as a launcher would, its screen is drawn to
 * target/start-&lt;Activity&gt;.png and its visible texts are printed. Run by `mvn -B test -Dtest=StartApp`, whose JVM
 * also runs the stand-in server (StandInListener).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test public void startLaunchers() throws Exception {
    FakeAndroidKeyStore.install();
    android.content.Context app = RuntimeEnvironment.getApplication();
    // A device that has booted and is online, as its user has it.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    online(app);
    // Android creates the manifest's content providers (WorkManager's start-up among them) when the process starts.
    for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers)
      Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
    if (launchers.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
    for (ResolveInfo r : launchers) {
      Intent start = new Intent(main).setClassName(r.activityInfo.packageName, r.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Activity a = Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), start).setup().get();
      // The device runs on in real time until the app's background work (trusted time, weather, inbox) has landed on screen.
      long deadline = System.currentTimeMillis() + 20_000;
      do { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(50); } while (EarlierTestSettles.appCodeRunsElsewhere() && System.currentTimeMillis() < deadline);
      ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
      View root = a.getWindow().getDecorView();
      int w = 1080, h = 2280;
      root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, w, h);
      Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bmp));
      File out = new File(System.getProperty("user.dir"), "target/start-" + a.getClass().getSimpleName() + ".png");
      try (FileOutputStream f = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, f); }
      StringBuilder texts = new StringBuilder();
      collect(root, texts);
      System.out.println("== " + r.activityInfo.name + " -> " + out + "\n" + texts);
    }
  }

  /** A connected Wi-Fi network that the system has validated, as the active network. */
  public static void online(android.content.Context app) {
    ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
    shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
  }

  private static void collect(View v, StringBuilder out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("  | ").append(((TextView) v).getText().toString().replace("\n", "\n  | ")).append('\n');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }
}
