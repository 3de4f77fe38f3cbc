/*
 * Drives the Mission screens from the saved inbox snapshot and the Mission client. onCreate picks
 * a mode from the intent extras. Single-Mission mode draws the snapshot copy at once and, when
 * signed in, replaces it with a fresh fetch. List mode draws the snapshot and then refreshes the
 * inbox. Conditions mode edits a JSON draft that saveDraft sends as profile_update. All background
 * work goes through the static run helper, which the gallery screen also uses. Per screen, one
 * worker thread and one status tag keep jobs from overlapping.
 */
package me.quameren.shotiq.hub;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Mission screen in three modes: one Mission by notice_mission_id, the Mission list with no extra,
 * and the activity conditions (the inbox profile) with availability_only.
 */
public final class MarketplaceMissionActivity extends AppCompatActivity {
    /**
     * A job may throw. run catches the exception and shows its message in place of a result.
     */
    interface Job<T>{ T run() throws Exception; }
    /**
     * The consumer may also throw, and its exception is reported the same way as a job failure.
     */
    interface Shown<T>{ void accept(T value) throws Exception; }
    /**
     * Each screen has its own thread. It is shut down in onDestroy.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private TextView status,area,period;
    private LinearLayout list;
    private EditText address;
    /**
     * Set only in single-Mission mode. The id also serves as the label when the Mission is not in
     * the snapshot.
     */
    private String missionId;
    /**
     * mission comes first from the snapshot, then from the server. draft exists only in conditions
     * mode.
     */
    private JSONObject mission,draft;
    private String t(String key){ return MarketplaceI18n.t(this,key); }

    @Override public void onCreate(Bundle state){ setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar); super.onCreate(state); missionId=getIntent().getStringExtra("notice_mission_id");
        boolean availability=getIntent().getBooleanExtra("availability_only",false);
        LinearLayout body=MarketplaceHomeActivity.page(this,t(availability?"Set activity conditions":missionId!=null?"Mission":"Mission list")); status=MarketplaceHomeActivity.label(this,""); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        // availability_only is tested first, so it wins over a Mission id. In single-Mission mode
        // the screen is drawn before any fetch, so it shows something even when signed out.
        if(availability) availability(body,state);
        else if(missionId!=null){ body.addView(status); body.addView(list); mission=MarketplaceNotices.items(MarketplaceNotices.snapshot(this)).optJSONObject(missionId); showMission(); if(ready()) run(this,worker,status,()->MarketplaceMissionClient.call(this,"mission",new JSONObject().put("mission_id",missionId)).getJSONObject("mission"),m->{ mission=m; showMission(); }); }
        else { body.addView(status); body.addView(list); MarketplaceHomeActivity.button(this,body,t("Refresh"),this::refreshList); MarketplaceHomeActivity.button(this,body,t("Set activity conditions"),()->startActivity(new Intent(this,MarketplaceMissionActivity.class).putExtra("availability_only",true))); showList(); refreshList(); }
    }
    /**
     * Writes the sign-in hint to status as a side effect, so callers only need to return on false.
     */
    private boolean ready(){ if(MarketplaceAnchorConfig.ready(this)) return true; status.setText(t("Sign in to receive Missions and save your activity area.")); return false; }
    /**
     * Runs job on the worker and hands its result to shown on the UI thread while the activity is
     * alive. The status view's tag marks a job in flight, so a second tap is dropped meanwhile.
     */
    static <T> void run(AppCompatActivity a,ExecutorService worker,TextView status,Job<T> job,Shown<T> shown){ if(status.getTag()!=null) return; status.setTag(job); status.setText(MarketplaceI18n.t(a,"Loading…"));
        // A thrown exception is carried as the result value, so one UI callback handles both
        // outcomes.
        worker.execute(()->{ Object result; try{ result=job.run(); } catch(Exception error){ result=error; } Object value=result;
            a.runOnUiThread(()->{ if(a.isFinishing()||a.isDestroyed()) return; status.setTag(null); status.setText("");
                // A job failure is rethrown here, so the same catch shows its message in status
                // and as feedback. That catch also covers exceptions thrown by shown itself.
                try{ if(value instanceof Exception) throw (Exception)value; @SuppressWarnings("unchecked") T done=(T)value; shown.accept(done); }
                catch(Exception error){ status.setText(error.getMessage()); MarketplaceFeedback.show(a,error.getMessage(),true); } }); }); }

    /**
     * Rows follow the snapshot's key order. Entries that are not JSON objects are skipped.
     */
    private void showList(){ list.removeAllViews(); JSONObject items=MarketplaceNotices.items(MarketplaceNotices.snapshot(this)); Iterator<String> keys=items.keys();
        while(keys.hasNext()){ JSONObject m=items.optJSONObject(keys.next()); if(m==null) continue; JSONObject c=m.optJSONObject("conditions"); String id=m.optString("id");
            // Without conditions the id becomes the label. The state string goes through t to be
            // localized. Each tap starts a new single-Mission screen.
            MarketplaceHomeActivity.button(this,list,(c==null?id:c.optString("title"))+"\n"+t(m.optString("state")),()->startActivity(new Intent(this,MarketplaceMissionActivity.class).putExtra("notice_mission_id",id))); }
        // The empty label also appears when every entry was skipped.
        if(list.getChildCount()==0) list.addView(MarketplaceHomeActivity.label(this,t("No Missions."))); }
    /**
     * save's return value is not used. Widgets and the list are redrawn after every successful
     * inbox fetch.
     */
    private void refreshList(){ if(ready()) run(this,worker,status,()->MarketplaceNotices.save(this,MarketplaceMissionClient.call(this,"inbox",new JSONObject())),changed->{ MarketplaceWidgetProvider.updateAll(this); showList(); }); }

    /**
     * The Mission's conditions and use terms, its capture count on this device, and the actions:
     * terms exchange, online capture preparation, the Mission camera, submission status, gallery.
     */
    private void showMission(){ list.removeAllViews(); if(mission==null){ list.addView(MarketplaceHomeActivity.label(this,missionId)); return; }
        // Missing conditions become an empty object so the opt fallbacks apply. The use terms
        // block needs both use_terms and its scope.
        JSONObject c=mission.optJSONObject("conditions"); if(c==null) c=new JSONObject(); JSONObject terms=c.optJSONObject("use_terms"), scope=terms==null?null:terms.optJSONObject("scope");
        // If counting local captures fails, the count shows "-" instead of breaking the screen. It
        // is compared with capture_count, for example "2 / 5".
        TextView title=MarketplaceHomeActivity.label(this,c.optString("title",missionId)); title.setTextSize(19); list.addView(title); String count; try{ count=String.valueOf(MarketplaceMissionCaptureStore.count(this,missionId)); } catch(Exception error){ count="-"; }
        list.addView(MarketplaceHomeActivity.label(this,t(mission.optString("state"))+"\n"+t("Capture period")+" · "+MarketplaceGalleryWizard.time(c.optString("start"))+" → "+MarketplaceGalleryWizard.time(c.optString("end"))+"\n"+t("Captures on this device")+" · "+count+" / "+c.optInt("capture_count")));
        if(scope!=null) list.addView(MarketplaceHomeActivity.label(this,t("Use terms")+"\n"+scope.optString("purpose")+"\n"+scope.optString("media")+"\n"+scope.optString("territory")+"\n"+MarketplaceGalleryWizard.time(scope.optString("starts_at"))+" → "+MarketplaceGalleryWizard.time(scope.optString("ends_at"))+"\n"+scope.optString("restrictions")));
        // MarketplaceMissionTerms builds the request params and a done callback. The reply goes
        // back through done, and then showMission redraws.
        MarketplaceHomeActivity.button(this,list,t("Adjust use terms"),()->MarketplaceMissionTerms.open(this,mission,(params,done)->run(this,worker,status,()->MarketplaceMissionClient.call(this,"terms_exchange",params),reply->{ done.accept(reply); showMission(); })));
        // The send time is read from elapsedRealtime before the call and stored with the prepared
        // reply.
        MarketplaceHomeActivity.button(this,list,t("Prepare capture online"),()->run(this,worker,status,()->{ long sent=SystemClock.elapsedRealtime(); MarketplaceMissionCaptureStore.savePrepared(this,missionId,MarketplaceMissionClient.call(this,"capture_prepare",new JSONObject().put("mission_id",missionId)),sent); return t("Mission capture prepared."); },status::setText));
        // The session id and account id are both obtained on the worker. The account id fills the
        // reporter, owner key and user mail extras.
        MarketplaceHomeActivity.button(this,list,t("Open Mission camera"),()->run(this,worker,status,()->new String[]{MarketplaceMissionCaptureStore.newSession(this,missionId),MarketplaceAnchorConfig.load(this).getString("account_id")},session->startActivity(new Intent(this,CameraActivity.class).putExtra(CameraActivity.EXTRA_MISSION_ID,missionId).putExtra(CameraActivity.EXTRA_SESSION_ID,session[0]).putExtra(CameraActivity.EXTRA_REPORTER_ID,session[1]).putExtra(CameraActivity.EXTRA_OWNER_KEY,session[1]).putExtra(CameraActivity.EXTRA_USER_MAIL,session[1]))));
        // Each item is described by its original_id. The blocks are joined with blank lines and
        // the trailing space is trimmed.
        MarketplaceHomeActivity.button(this,list,t("Submission status"),()->run(this,worker,status,()->MarketplaceSubmissionClient.status(this,missionId).getJSONArray("items"),items->{ StringBuilder text=new StringBuilder(); for(int i=0;i<items.length();i++) text.append(MarketplaceSubmissionClient.describe(this,items.getJSONObject(i).getString("original_id"))).append("\n\n"); status.setText(items.length()==0?t("No submissions yet."):text.toString().trim()); }));
        MarketplaceHomeActivity.button(this,list,t("My Local Gallery"),()->startActivity(new Intent(this,MarketplaceLocalGalleryActivity.class))); }

    /**
     * The draft holds exactly the profile fields sent with profile_update. It starts from the saved
     * instance state (kept across a language switch), else the inbox profile, else a week from now.
     */
    private void availability(LinearLayout body,Bundle state){ JSONObject profile=MarketplaceNotices.snapshot(this).optJSONObject("profile"); OffsetDateTime now=OffsetDateTime.now().truncatedTo(ChronoUnit.HOURS);
        // Saved instance state wins if it holds a draft. Otherwise each profile field is read with
        // a default: a 500 m radius, and a period from the current hour to seven days later. For
        // example, at 14:37 the start becomes 14:00.
        try{ draft=state!=null&&state.getString("draft")!=null?new JSONObject(state.getString("draft")):new JSONObject().put("area",profile==null?"":profile.optString("area")).put("radius_m",profile==null?500:profile.optInt("radius_m",500)).put("available_from",profile==null?now.toString():profile.optString("available_from",now.toString())).put("available_until",profile==null?now.plusDays(7).toString():profile.optString("available_until",now.plusDays(7).toString()));
            // Position comes from the profile only on a fresh start, because a restored draft
            // already has it. Any JSON error leaves an empty draft.
            if(state==null&&profile!=null&&profile.optJSONObject("position")!=null) draft.put("position",profile.getJSONObject("position")); } catch(Exception error){ draft=new JSONObject(); }
        body.addView(MarketplaceHomeActivity.label(this,t("Service area"))); address=new EditText(this); address.setSingleLine(true); address.setTextColor(0xFFF4F7F5); address.setText(draft.optString("area")); body.addView(address); area=MarketplaceHomeActivity.label(this,""); body.addView(area);
        // Coordinates are stored as integers scaled by 1e7, so 12.3456789 becomes 123456789, and
        // they are divided back for the picker. The picker result overwrites area, radius and
        // position together.
        MarketplaceHomeActivity.button(this,body,t("Choose on map"),()->{ JSONObject p=draft.optJSONObject("position"); MarketplaceLocationPicker.open(this,address.getText().toString(),p==null?"":String.valueOf(p.optLong("lat_e7")/1e7),p==null?"":String.valueOf(p.optLong("lon_e7")/1e7),String.valueOf(draft.optInt("radius_m",500)),(chosen,lat,lon,meters)->{ try{ draft.put("area",chosen).put("radius_m",meters).put("position",new JSONObject().put("lat_e7",Math.round(lat*1e7)).put("lon_e7",Math.round(lon*1e7))); } catch(Exception ignored){} address.setText(chosen); showDraft(); }); });
        body.addView(MarketplaceHomeActivity.label(this,t("Activity period"))); period=MarketplaceHomeActivity.label(this,""); body.addView(period);
        MarketplaceHomeActivity.button(this,body,t("Change start"),()->pick("available_from")); MarketplaceHomeActivity.button(this,body,t("Change end"),()->pick("available_until"));
        body.addView(status); MarketplaceHomeActivity.button(this,body,t("Save"),this::saveDraft); showDraft(); }
    /**
     * Until a point is chosen, the area line asks for the map instead.
     */
    private void showDraft(){ JSONObject p=draft.optJSONObject("position"); area.setText(p==null?t("Choose the area on the map."):(p.optLong("lat_e7")/1e7)+", "+(p.optLong("lon_e7")/1e7)+" · "+draft.optInt("radius_m")+" m");
        period.setText(MarketplaceGalleryWizard.time(draft.optString("available_from"))+" → "+MarketplaceGalleryWizard.time(draft.optString("available_until"))); }
    /**
     * A date picker, then a time picker, in the schedule zone. The chosen time is kept as an ISO
     * offset date-time.
     */
    private void pick(String key){ ZoneId zone=MarketplaceScheduleData.zone(this); ZonedDateTime current; try{ current=OffsetDateTime.parse(draft.getString(key)).atZoneSameInstant(zone); } catch(Exception error){ current=ZonedDateTime.now(zone); } ZonedDateTime shown=current;
        // DatePicker months are 0-based, hence getMonthValue()-1 going in and month+1 coming out.
        // The local time is resolved in the schedule zone, so the stored offset is that zone's
        // offset at the chosen moment.
        new DatePickerDialog(MarketplaceI18n.dialogContext(this),(picker,year,month,day)->new TimePickerDialog(MarketplaceI18n.dialogContext(this),(clock,hour,minute)->{ try{ draft.put(key,LocalDateTime.of(year,month+1,day,hour,minute).atZone(zone).toOffsetDateTime().toString()); } catch(Exception ignored){} showDraft(); },shown.getHour(),shown.getMinute(),true).show(),shown.getYear(),shown.getMonthValue()-1,shown.getDayOfMonth()).show(); }
    /**
     * Sends the draft, then fetches the inbox so the saved snapshot (calendar, map, widget) shows
     * the new profile.
     */
    private void saveDraft(){ if(!ready()) return; if(draft.optJSONObject("position")==null){ status.setText(t("Choose the area on the map.")); return; }
        try{ draft.put("area",address.getText().toString().trim()); } catch(Exception ignored){} JSONObject params=draft;
        // The job sends a copy parsed from the draft's text. profile_update runs before the inbox
        // fetch, so the saved snapshot includes the change. A failure in either call skips Saved
        // and shows the error message.
        run(this,worker,status,()->{ MarketplaceMissionClient.call(this,"profile_update",new JSONObject(params.toString())); return MarketplaceNotices.save(this,MarketplaceMissionClient.call(this,"inbox",new JSONObject())); },changed->{ MarketplaceWidgetProvider.updateAll(this); status.setText(t("Saved")); }); }
    /**
     * The typed area is put into the draft untrimmed. Only conditions mode has a draft and an
     * address field, so other modes save nothing here.
     */
    @Override public void onSaveInstanceState(Bundle b){ super.onSaveInstanceState(b); if(draft!=null&&address!=null){ try{ draft.put("area",address.getText().toString()); } catch(Exception ignored){} b.putString("draft",draft.toString()); } }
    /**
     * shutdownNow interrupts a running job. run's UI callback also returns once the activity is
     * destroyed.
     */
    @Override protected void onDestroy(){ worker.shutdownNow(); super.onDestroy(); }
}
