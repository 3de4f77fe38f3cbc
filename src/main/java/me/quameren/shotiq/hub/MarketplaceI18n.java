/*
 * Translates English UI text into Japanese or Korean from a JSON dictionary asset that is read
 * once and cached in a static field. The chosen language comes from the "marketplace_ui"
 * preferences, and t returns the English key unchanged for English or for words missing from the
 * dictionary. localizeTree applies t across a whole view tree, ModalBuilder gives dialogs a
 * Material alert theme, and languageBar puts a language button at the top of a page.
 */
package me.quameren.shotiq.hub;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketplaceI18n {
    private static JSONObject dictionary;
    /**
     * Wraps any context in the Material alert dialog theme; ModalBuilder builds every dialog on
     * such a context.
     */
    public static Context dialogContext(Context c){return new ContextThemeWrapper(c,android.R.style.Theme_Material_Dialog_Alert);}
    public static class ModalBuilder extends AlertDialog.Builder{public ModalBuilder(Context c){super(dialogContext(c));}}
    private static synchronized JSONObject dictionary(Context c){
        // Synchronized so the first callers load the asset only once; if reading or parsing fails
        // an empty object is cached, t then returns English text, and the asset is not read again.
        if(dictionary==null)try(InputStream in=c.getAssets().open("marketplace-i18n-r002.json");ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int n;while((n=in.read(buffer))!=-1)out.write(buffer,0,n);dictionary=new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8));}catch(Exception e){dictionary=new JSONObject();}return dictionary;
    }
    /**
     * Any stored value other than "ja" or "ko", such as "de", counts as English.
     */
    public static String language(Context c){String v=c.getSharedPreferences("marketplace_ui",Context.MODE_PRIVATE).getString("language","en");return "ja".equals(v)||"ko".equals(v)?v:"en";}
    // Dictionary rows hold [ja, ko] translations keyed by the English text.
    public static String t(Context c,String text){if(text==null)return"";String lang=language(c);JSONArray pair=dictionary(c).optJSONArray(text);return "en".equals(lang)||pair==null?text:pair.optString("ja".equals(lang)?0:1,text);}
    /**
     * Does nothing when a view tagged "chrome-r047" is already on screen; otherwise inserts a bar
     * at index 0 with a 76 by 40 dp language button.
     */
    public static void languageBar(AppCompatActivity activity,LinearLayout body){View content=activity.findViewById(android.R.id.content);if(content!=null&&content.findViewWithTag("chrome-r047")!=null)return;LinearLayout bar=new LinearLayout(activity);bar.setGravity(Gravity.END);bar.setTag("marketplace-language-bar");bar.addView(MarketplaceChrome.languageButton(activity),new LinearLayout.LayoutParams(MarketplaceChrome.dp(activity,76),MarketplaceChrome.dp(activity,40)));body.addView(bar,0);}
    /**
     * Text, hint and content description are replaced only when their current string is a
     * dictionary key, so translated text left in place is not looked up again; child views are
     * handled recursively.
     */
    public static void localizeTree(Context c,View view){if(view instanceof TextView){TextView text=(TextView)view;if(text.getText()!=null&&dictionary(c).has(text.getText().toString()))text.setText(t(c,text.getText().toString()));if(text.getHint()!=null&&dictionary(c).has(text.getHint().toString()))text.setHint(t(c,text.getHint().toString()));}if(view.getContentDescription()!=null&&dictionary(c).has(view.getContentDescription().toString()))view.setContentDescription(t(c,view.getContentDescription().toString()));if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)localizeTree(c,group.getChildAt(i));}}
}
