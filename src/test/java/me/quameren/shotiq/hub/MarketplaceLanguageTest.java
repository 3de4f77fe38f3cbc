/*
 * Switches the header language, first on Home and then on Account, and checks both the screens and
 * a freshly drawn widget for the new labels. choose opens the toggle's popup, picks the language,
 * checks the confirmation warning and accepts it. It then idles the main looper so the switch
 * takes effect before a new activity is built to read the relabelled text.
 */
package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MarketplaceTestSupport.click;
import static me.quameren.shotiq.hub.MarketplaceTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The language switch in every screen's header: English, Japanese and Korean from the bundled dictionary. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceLanguageTest {
    /**
     * Application whose popups are inspected and which is the context for drawing the widget.
     */
    private Application app;

    @Before public void setUp() throws Exception { app = MarketplaceTestSupport.setUpDevice(); }

    /** Choosing JP, then KR, after the confirmation relabels the screens and the widget. */
    @Test public void switchRelabelsScreensAndWidget() throws Exception {
        // The activity that makes the switch is thrown away; each check reads a newly built
        // activity so that it shows the chosen language from creation.
        choose(Robolectric.buildActivity(MarketplaceHomeActivity.class).setup().get(), "EN ▾", "JP", "Switch language? Unsaved input will be cleared.");
        Activity home = Robolectric.buildActivity(MarketplaceHomeActivity.class).setup().get();
        assertTrue(text(home).contains("サインインすると、ミッションを受け取り、活動エリアを保存できます。\n"));
        assertTrue(text(home).contains("ホーム画面にウィジェットを追加"));
        assertEquals("カメラ", widget().findViewById(R.id.mpw_widgetCameraButton).getContentDescription());
        // The toggle now reads "JP ▾" and the warning is already in Japanese, so both prove the
        // first switch stuck; the Account screen's warning differs from Home's.
        choose(Robolectric.buildActivity(MarketplaceAccountActivity.class).setup().get(), "JP ▾", "KR", "言語を切り替えますか? 切り替え後にパスワードを入力し直してください。");
        Activity account = Robolectric.buildActivity(MarketplaceAccountActivity.class).setup().get();
        assertTrue(text(account).contains("다른 계정 사용"));
        // The widget's first forecast day label is checked in Korean after the second switch.
        assertEquals("내일", ((TextView) widget().findViewById(R.id.mpw_widgetWeatherForecastDay1Text)).getText().toString());
    }

    /** The widget as it is drawn now (Robolectric keeps one widget host per context, so the screens' own redraw reaches none here). */
    private View widget() { return MarketplaceWidgetProvider.createViews(app).apply(app, new FrameLayout(app)); }

    private void choose(Activity screen, String toggle, String language, String warning) {
        click(screen, toggle);
        // The toggle's menu is the application's latest popup window, and the language is clicked
        // inside its content view.
        click(shadowOf(app).getLatestPopupWindow().getContentView(), language);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(MobilCamTestSupport.dialogText(confirm).contains(warning));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, so the new language is applied before the
        // caller builds the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
