package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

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
    // Android creates the manifest's content providers (WorkManager's start-up among them) when the process starts.
    for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers)
      Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
    if (launchers.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
    for (ResolveInfo r : launchers) {
      Intent start = new Intent(main).setClassName(r.activityInfo.packageName, r.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Activity a = Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), start).setup().get();
      ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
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

  private static void collect(View v, StringBuilder out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("  | ").append(((TextView) v).getText().toString().replace("\n", "\n  | ")).append('\n');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }
}
