/*
 * Polls the server's "inbox" only while at least one activity is resumed, and saves the reply only
 * if the signed-in identity did not change during the request. Resume and pause callbacks keep a
 * count of resumed activities and start or cancel a main-thread tick. The tick runs the network
 * call on one background thread, and the busy flag stops fetches from overlapping. When a fetch
 * finishes, the next tick is posted 15 seconds later.
 */
package me.quameren.shotiq.hub;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MarketplaceForegroundNotices implements Application.ActivityLifecycleCallbacks {
    /**
     * resumed and busy are read and written only on the main looper; busy stays true from dispatch
     * until the posted finally block clears it.
     */
    private final Application app; private final Handler handler = new Handler(Looper.getMainLooper()); private final ExecutorService executor = Executors.newSingleThreadExecutor(); private int resumed = 0; private boolean busy = false;
    private final Runnable tick = this::check;
    private MarketplaceForegroundNotices(Application app){this.app=app;}
    static void install(Application app){app.registerActivityLifecycleCallbacks(new MarketplaceForegroundNotices(app));}
    @Override public void onActivityCreated(Activity a, Bundle b){}
    @Override public void onActivityStarted(Activity a){}
    /**
     * Removing the tick before posting it leaves at most one pending tick; while busy, the finally
     * block reschedules instead.
     */
    @Override public void onActivityResumed(Activity a){resumed++; handler.removeCallbacks(tick); if(!busy)handler.post(tick);}
    /**
     * Clamped at zero; when the last activity pauses, the pending tick is cancelled, and a fetch
     * already running finishes but does not reschedule.
     */
    @Override public void onActivityPaused(Activity a){resumed=Math.max(0,resumed-1); if(resumed==0)handler.removeCallbacks(tick);}
    @Override public void onActivityStopped(Activity a){} @Override public void onActivitySaveInstanceState(Activity a, Bundle b){} @Override public void onActivityDestroyed(Activity a){}
    /**
     * If registration is not ready, this retries every 15 s while in the foreground; matching
     * account_id, device_id and key_id before and after the call drops replies that arrive after a
     * sign-in change.
     */
    private void check(){ if(resumed<=0)return; if(busy||!MarketplaceAnchorConfig.ready(app)){handler.postDelayed(tick,15000);return;} MarketplacePushBind.schedule(app); busy=true; executor.execute(()->{long started=SystemClock.elapsedRealtime(); MarketplaceNoticeDiagnostics.start(app); try{JSONObject before=MarketplaceAnchorConfig.registration(app); JSONObject data=MarketplaceMissionClient.call(app,"inbox",new JSONObject()); JSONObject after=MarketplaceAnchorConfig.registration(app); if(before.optString("account_id").equals(after.optString("account_id"))&&before.optString("device_id").equals(after.optString("device_id"))&&before.optString("key_id").equals(after.optString("key_id"))){int count=MarketplaceNotices.save(app,data); MarketplaceWidgetProvider.updateAll(app); if(count>0)MarketplaceNoticeWorker.notifyInbox(app); MarketplaceNoticeDiagnostics.success(app,started,count);}}catch(Exception e){MarketplaceNoticeDiagnostics.failure(app,started,e);}finally{handler.post(()->{busy=false;handler.removeCallbacks(tick);if(resumed>0)handler.postDelayed(tick,15000L);});}});}
}
