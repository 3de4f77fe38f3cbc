/*
 * Home screen showing a live in-app copy of the home-screen widget, inflated from the same
 * RemoteViews the widget provider builds. onResume starts time sync, worker scheduling and a
 * weather fetch, then two main-thread loops: every 30 s it re-renders and refreshes mission
 * notices, and every second it updates only the clock text. onPause stops both loops. The static
 * helpers page, label, button and setSafeContent build the shared look for other screens.
 */
package me.quameren.shotiq.hub;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MarketplaceHomeActivity extends AppCompatActivity { private LinearLayout widgetContainer; private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Re-renders now, asks for a notice refresh that re-renders again on completion, then reposts
     * itself every 30 s.
     */
    private final Runnable tick=new Runnable(){@Override public void run(){renderWidget(); MarketplaceMissionNotices.refresh(MarketplaceHomeActivity.this,MarketplaceHomeActivity.this::renderWidget); ticker.postDelayed(this,30_000L);}};
    /**
     * Updates only the clock TextView from MarketplaceTrustedTime.now instead of rebuilding the
     * preview, so the per-second cost stays small.
     */
    private final Runnable secondsTick=new Runnable(){@Override public void run(){if(widgetContainer!=null){TextView timeText=widgetContainer.findViewById(R.id.mpw_widgetTimeText); if(timeText!=null) timeText.setText(new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date(MarketplaceTrustedTime.now(MarketplaceHomeActivity.this))));} ticker.postDelayed(this,1_000L);}};
    /**
     * Wraps the base context in a configuration set to the app's chosen language, so resources
     * resolve in that language rather than the system locale.
     */
    @Override protected void attachBaseContext(Context base) {
        Configuration override = new Configuration(base.getResources().getConfiguration());
        override.setLocale(Locale.forLanguageTag(MarketplaceI18n.language(base)));
        super.attachBaseContext(base.createConfigurationContext(override));
    }
    @Override public void onCreate(Bundle b){ setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar); super.onCreate(b); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xFF0D1726); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int p=(int)(8*getResources().getDisplayMetrics().density); root.setPadding(p,p,p,p); scroll.addView(root); setSafeContent(this,scroll); MarketplaceI18n.languageBar(this,root);
        if(!MarketplaceAnchorConfig.ready(this)) root.addView(label(this,MarketplaceI18n.t(this,"Sign in to receive Missions and save your activity area.")));
        // The fixed 620 dp height gives the match-parent preview a bounded size inside the
        // fill-viewport scroll view.
        widgetContainer = new LinearLayout(this); widgetContainer.setOrientation(LinearLayout.VERTICAL); root.addView(widgetContainer,new LinearLayout.LayoutParams(-1,(int)(620*getResources().getDisplayMetrics().density)));
        TextView footnote=label(this,"Vault-Cam · Gallery Widget UI r030"); footnote.setTextSize(12); root.addView(footnote);
        // Asks the launcher to pin the widget if it supports that; otherwise a dialog explains how
        // to add it by hand.
        button(this,root,MarketplaceI18n.t(this,"Add home-screen widget"),()->{AppWidgetManager m=AppWidgetManager.getInstance(this); if(m.isRequestPinAppWidgetSupported()) m.requestPinAppWidget(new ComponentName(this,MarketplaceWidgetProvider.class),null,null); else new MarketplaceI18n.ModalBuilder(this).setMessage(MarketplaceI18n.t(this,"Add Vault-Cam from your launcher widget menu.")).setPositiveButton("OK",null).show();});
    }
    /**
     * Rebuilds from scratch on every call: apply inflates the RemoteViews into real views, and the
     * logo is hidden in this in-app copy.
     */
    private void renderWidget(){ if(widgetContainer==null) return; widgetContainer.removeAllViews(); android.widget.RemoteViews preview=MarketplaceWidgetProvider.createViews(this,false); View hosted=preview.apply(getApplicationContext(),widgetContainer); widgetContainer.addView(hosted,new LinearLayout.LayoutParams(-1,-1)); View logo=hosted.findViewById(R.id.mpw_widgetLogoImage); if(logo!=null) logo.setVisibility(View.GONE); }
    /**
     * Removing each runnable before running it keeps one pending instance of each loop if onResume
     * repeats. Async callbacks check isFinishing and isDestroyed because results may arrive after
     * the activity closes.
     */
    @Override public void onResume(){super.onResume(); MarketplaceAnchorStore.resumePending(getApplicationContext()); MarketplaceTrustedTime.syncAsync(this,false,()->{if(!isFinishing()&&!isDestroyed())renderWidget();}); MarketplaceNoticeWorker.schedule(this); MarketplaceWeatherWorker.schedule(this); MarketplaceWeatherContextProvider.fetchLatestAsync(getApplicationContext(),false,o->runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()){renderWidget();MarketplaceWidgetProvider.updateAll(this);}})); ticker.removeCallbacks(tick); tick.run(); ticker.removeCallbacks(secondsTick); secondsTick.run(); MarketplaceWidgetProvider.updateAll(this);}
    @Override public void onPause(){ ticker.removeCallbacks(tick); ticker.removeCallbacks(secondsTick); super.onPause(); }
    static void setSafeContent(AppCompatActivity a,View view){a.setContentView(MarketplaceChrome.wrap(a,view));}
    /**
     * Builds a scrolling column with 20 dp padding, a 23 sp title and the language bar, and
     * returns the column for callers to fill.
     */
    static LinearLayout page(AppCompatActivity a,String title){ScrollView s=new ScrollView(a); s.setFillViewport(true); s.setBackgroundColor(0xFF0D1726); LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); int p=(int)(20*a.getResources().getDisplayMetrics().density); root.setPadding(p,p,p,p); s.addView(root); setSafeContent(a,s); TextView t=label(a,title); t.setTextSize(23); root.addView(t); MarketplaceI18n.languageBar(a,root); return root;}
    /**
     * The padding of 12 is in raw pixels, not dp.
     */
    static TextView label(AppCompatActivity a,String text){TextView v=new TextView(a); v.setText(text); v.setTextSize(15); v.setTextColor(0xFFF4F7F5); v.setPadding(0,12,0,12); return v;}
    /**
     * A button whose text equals the localized "Back" is made but hidden and never added to root,
     * though it still gets its listener and is returned. Other buttons are added full width with 5
     * dp top and bottom margins and a 44 dp minimum height.
     */
    static Button button(AppCompatActivity a,LinearLayout root,String text,Runnable action){Button b=new Button(a); b.setTag("shotiq-action-r053"); b.setText(text); b.setAllCaps(false); b.setTextColor(0xFFF4F7F5); b.setBackgroundTintList(null); b.setBackground(MarketplaceChrome.rounded(0xFF244B70)); b.setMinHeight(Math.round(44*a.getResources().getDisplayMetrics().density)); if(!text.equals(MarketplaceI18n.t(a,"Back"))){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); int dp=MarketplaceChrome.dp(a,5); lp.topMargin=dp; lp.bottomMargin=dp; root.addView(b,lp);} else b.setVisibility(View.GONE); b.setOnClickListener(v->action.run()); return b;}
}
