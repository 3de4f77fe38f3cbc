/*
 * Lists saved coordinates in three tabs and turns each one into a button that opens a Google Maps
 * search for "lat,lon". Tab 0 reads local capture index records. Tab 1 shows the profile's
 * activity area from the cached notices snapshot. Tab 2 shows missions whose conditions carry a
 * geo block. Choosing tab 1 or 2 first redraws from the cache, then calls refresh(), which fetches
 * the "inbox" action on one background thread, saves it, and redraws on the UI thread. The mode
 * and loading fields are shared between the tab handlers and those UI-thread callbacks.
 */
package me.quameren.shotiq.hub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MarketplaceMapHubActivity extends AppCompatActivity {
    /**
     * Selected tab: 0 is capture locations, 1 is activity area, 2 is mission locations. It starts
     * at 0.
     */
    private int mode;
    private TextView status;
    private LinearLayout list;
    /**
     * Guards against overlapping inbox fetches. It is set and cleared only on the UI thread.
     */
    private boolean loading;
    /**
     * A single thread runs inbox calls one at a time. It is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A tab click redraws from cached data straight away, so the screen never waits on the
     * network. The final render() shows tab 0 on launch without any fetch.
     */
    @Override public void onCreate(Bundle saved){ setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar); super.onCreate(saved); LinearLayout body=MarketplaceHomeActivity.page(this,MarketplaceI18n.t(this,"Map")); LinearLayout tabs=new LinearLayout(this); body.addView(tabs); String[] labels={"Capture locations","Activity area","Mission locations"}; for(int i=0;i<3;i++){ int m=i; Button button=new Button(this); button.setText(MarketplaceI18n.t(this,labels[i])); button.setTextSize(11); button.setTextColor(0xFFF4F7F5); button.setAllCaps(false); button.setMinWidth(0); button.setBackgroundTintList(null); button.setBackground(MarketplaceChrome.rounded(0xFF244B70)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(MarketplaceChrome.dp(this,3),MarketplaceChrome.dp(this,5),MarketplaceChrome.dp(this,3),MarketplaceChrome.dp(this,5)); tabs.addView(button,lp); button.setOnClickListener(v->{ mode=m; render(); if(m!=0) refresh(); }); } status=MarketplaceHomeActivity.label(this,""); body.addView(status); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); body.addView(list); render(); }
    /**
     * Tab 0 walks the records in reverse stored order and skips any without both lat and lng,
     * labelling each by captured_at or else evidence_id. Tabs 1 and 2 decode lat_e7/lon_e7
     * integers by dividing by 1e7, so 356812000 becomes 35.6812. Both tabs always add one trailing
     * button, so the empty check expects 0 children for tab 0 and 1 child for the other tabs.
     */
    private void render(){ list.removeAllViews(); status.setText(""); if(mode==0){ try{ List<JSONObject> records=MobilCamIndexStore.readAll(this); for(int i=records.size()-1;i>=0;i--){ JSONObject r=records.get(i); if(r.has("lat")&&r.has("lng")) point(r.optString("captured_at",r.optString("evidence_id")),r.optDouble("lat",Double.NaN),r.optDouble("lng",Double.NaN)); } } catch(Exception error){ status.setText(error.getMessage()); } } else if(mode==1){ JSONObject pick=MarketplaceNotices.snapshot(this).optJSONObject("profile"); if(pick!=null){ JSONObject position=pick.optJSONObject("position"); if(position!=null) point(pick.optString("area")+" · "+pick.optInt("radius_m",500)+" m",position.optLong("lat_e7")/1e7,position.optLong("lon_e7")/1e7); } MarketplaceHomeActivity.button(this,list,MarketplaceI18n.t(this,"Set activity conditions"),()->startActivity(new Intent(this,MarketplaceMissionActivity.class).putExtra("availability_only",true))); } else { JSONObject mission=MarketplaceNotices.items(MarketplaceNotices.snapshot(this)); Iterator<String> keys=mission.keys(); while(keys.hasNext()){ JSONObject conditions=mission.optJSONObject(keys.next()).optJSONObject("conditions"); JSONObject geo=conditions==null?null:conditions.optJSONObject("geo"); if(geo!=null) point(conditions.optString("title")+" · "+geo.optInt("radius_m")+" m",geo.optLong("lat_e7")/1e7,geo.optLong("lon_e7")/1e7); } MarketplaceHomeActivity.button(this,list,MarketplaceI18n.t(this,"Open Missions"),()->startActivity(new Intent(this,MarketplaceMissionActivity.class))); } if(list.getChildCount()==(mode==0?0:1)) status.setText(MarketplaceI18n.t(this,"No saved coordinates.")); }
    /**
     * Drops coordinates that are NaN, infinite or out of range, so a lat of 91 or a missing value
     * adds no button. If no app can open the link, the error text appears in status instead of
     * crashing.
     */
    private void point(String title,double lat,double lon){ if(!Double.isFinite(lat)||!Double.isFinite(lon)||Math.abs(lat)>90||Math.abs(lon)>180) return; MarketplaceHomeActivity.button(this,list,title+"\n"+MarketplaceI18n.t(this,"Open Google Maps"),()->{ Uri uri=Uri.parse("https://www.google.com/maps/search/").buildUpon().appendQueryParameter("api","1").appendQueryParameter("query",lat+","+lon).build(); try{ startActivity(new Intent(Intent.ACTION_VIEW,uri)); } catch(Exception error){ status.setText(error.getMessage()); } }); }
    /**
     * Needs a signed-in registration and skips the fetch while one is running. The response is
     * saved on the worker thread. Views are touched only if the activity is still alive; then the
     * list is redrawn from the new snapshot and the widgets are refreshed.
     */
    private void refresh(){ if(!MarketplaceAnchorConfig.ready(this)){ status.setText(MarketplaceI18n.t(this,"Sign in to receive Missions and save your activity area.")); return;} if(loading) return; loading=true; worker.execute(()->{ try{ MarketplaceNotices.save(this,MarketplaceMissionClient.call(this,"inbox",new JSONObject())); runOnUiThread(()->{ if(!isFinishing()&&!isDestroyed()){ loading=false; render(); MarketplaceWidgetProvider.updateAll(this); } }); } catch(Exception error){ runOnUiThread(()->{ if(!isFinishing()&&!isDestroyed()){ loading=false; status.setText(error.getMessage()); } }); } }); }
    /**
     * shutdownNow interrupts a fetch in progress. Its UI callbacks still check
     * isFinishing/isDestroyed before touching views.
     */
    @Override protected void onDestroy(){ worker.shutdownNow(); super.onDestroy(); }
}
