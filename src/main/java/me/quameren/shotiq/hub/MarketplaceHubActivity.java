/*
 * Routes an incoming launch to the screen named by the "target" extra, and also holds a
 * notifications page backed by a background inbox check. For most targets onCreate starts another
 * activity and finishes at once; web, camera and notice targets go through helpers instead. On the
 * notifications page, notices builds the views, refresh runs the "inbox" call on the single worker
 * thread, and the result is posted back to the UI thread, where counts and missionList redraw it.
 * The loading flag, the two buttons and displayed are shared between these steps, and the worker
 * is shut down in onDestroy.
 */
package me.quameren.shotiq.hub;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MarketplaceHubActivity extends AppCompatActivity {
    /**
     * A single thread runs inbox calls one at a time; the same executor is handed to the notice
     * helpers.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private LinearLayout body,list;
    private TextView status;
    private Button checkButton,readButton;
    /**
     * loading blocks a second inbox request while one is running; both the success and failure
     * callbacks clear it on the UI thread.
     */
    private boolean loading,listShown;
    /**
     * Holds the items from the last shown list and is what "Mark all read" passes on; it starts
     * empty.
     */
    private JSONObject displayed=new JSONObject();

    @Override public void onCreate(Bundle state){
        // The theme is set before super.onCreate so it is in place before any views are created.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(state);
        String target=getIntent().getStringExtra("target");
        // A missing extra becomes "home", which no case matches, so it lands in default like any
        // unknown target and opens MarketplaceHomeActivity.
        if(target==null)target="home";
        switch(target){
            case "account":startActivity(new Intent(this,MarketplaceAccountActivity.class));finish();break;
            case "scanner":startActivity(new Intent(this,MarketplaceAtidScanActivity.class));finish();break;
            case "calendar":startActivity(new Intent(this,MarketplaceCalendarActivity.class));finish();break;
            case "order":openWeb("/mps/mission.html");break;// Order opens the Mission Web path.
            case "market":openWeb("/mps/market.html");break;
            case "clock":startActivity(new Intent(this,MarketplaceClockActivity.class));finish();break;
            case "weather":startActivity(new Intent(this,MarketplaceWeatherActivity.class));finish();break;
            case "recorder":startActivity(new Intent(this,MarketplaceRecorderActivity.class));finish();break;
            case "gallery":startActivity(new Intent(this,MarketplaceLocalGalleryActivity.class));finish();break;
            case "camera":capture();break;
            case "map":startActivity(new Intent(this,MarketplaceMapHubActivity.class));finish();break;
            case "notice_order":MarketplaceMissionNotices.page(this,worker,"order");break;
            case "notice_trustee":MarketplaceMissionNotices.page(this,worker,"trustee");break;
            case "notice":MarketplaceMissionNotices.overview(this,worker);break;
            default:startActivity(new Intent(this,MarketplaceHomeActivity.class));finish();break;
        }
    }
    /**
     * Each launch gets a fresh random session id, and the stored account id fills the reporter,
     * owner key and mail extras; if the config can't be loaded or has no account_id, the account
     * screen opens instead, and the activity finishes either way.
     */
    private void capture(){try{String account=MarketplaceAnchorConfig.load(this).getString("account_id");Intent i=new Intent(this,CameraActivity.class);i.putExtra("session_id",UUID.randomUUID().toString());i.putExtra("reporter_id",account);i.putExtra("owner_key",account);i.putExtra("user_mail",account);startActivity(i);}catch(Exception e){startActivity(new Intent(this,MarketplaceAccountActivity.class));}finish();}
    private void openWeb(String path){MarketplaceWebActivity.open(this,path,"Home");finish();}

    private void notices(){
        body=MarketplaceHomeActivity.page(this,MarketplaceI18n.t(this,"Notifications"));
        status=MarketplaceHomeActivity.label(this,"");body.addView(status);
        MarketplaceHomeActivity.button(this,body,MarketplaceI18n.t(this,"Mission and transaction details"),()->MarketplaceWebActivity.open(this,"/mps/notice.html","Notifications"));
        checkButton=MarketplaceHomeActivity.button(this,body,MarketplaceI18n.t(this,"Check Missions"),()->refresh(true));
        readButton=MarketplaceHomeActivity.button(this,body,MarketplaceI18n.t(this,"Mark all read"),()->{MarketplaceNotices.markDisplayedRead(this,displayed);counts();readButton.setEnabled(false);});
        // Stays disabled until missionList shows a non-empty list.
        readButton.setEnabled(false);
        MarketplaceHomeActivity.button(this,body,MarketplaceI18n.t(this,"Allow notifications"),()->MarketplaceNotificationStatus.allow(this));
        body.addView(MarketplaceHomeActivity.label(this,MarketplaceI18n.t(this,"Checks may be delayed by connection conditions.")));
        list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);body.addView(list);
        // counts runs first so the stored unread total shows at once; refresh(false) then checks
        // quietly and only pops the empty dialog if the inbox has no items.
        counts();refresh(false);MarketplaceNoticeWorker.schedule(this);
    }
    private void counts(){
        // The button shows only while the stored unread count is above zero.
        if(readButton!=null)readButton.setVisibility(MarketplaceNotices.unread(this)>0?Button.VISIBLE:Button.GONE);
        long checked=MarketplaceNotices.prefs(this).getLong("checked",0);
        // A stored "checked" of 0 means no check yet, so the timestamp line is left off; with 3
        // unread the text is just "Notifications: 3".
        status.setText(MarketplaceI18n.t(this,"Notifications")+": "+MarketplaceNotices.unread(this)+(checked==0?"":"\n"+MarketplaceI18n.t(this,"Last checked: ")+DateFormat.getDateTimeInstance().format(new Date(checked))));
    }
    private void missionList(JSONObject result){
        // Each call rebuilds the list and replaces displayed with the items from this result.
        list.removeAllViews();displayed=MarketplaceNotices.items(result);listShown=true;
        // An empty result keeps "Mark all read" disabled and shows the empty dialog instead of a
        // list.
        if(displayed.length()==0){readButton.setEnabled(false);emptyModal();return;}
        list.addView(MarketplaceHomeActivity.label(this,MarketplaceI18n.t(this,"Mission list")));
        Iterator<String> it=displayed.keys();
        while(it.hasNext()){
            JSONObject m=displayed.optJSONObject(it.next());if(m==null)continue;
            // Without a conditions object the mission id is used as the title.
            JSONObject c=m.optJSONObject("conditions");String title=c==null?m.optString("id"):c.optString("title");
            // Tapping an entry opens a dialog whose Open button starts MarketplaceMissionActivity
            // with the mission id as "notice_mission_id".
            MarketplaceHomeActivity.button(this,list,title+"\n"+MarketplaceI18n.t(this,m.optString("state")),()->new MarketplaceI18n.ModalBuilder(this).setTitle(title).setMessage(MarketplaceI18n.t(this,m.optString("state"))).setNegativeButton(MarketplaceI18n.t(this,"Close"),null).setPositiveButton(MarketplaceI18n.t(this,"Open"),(d,w)->startActivity(new Intent(this,MarketplaceMissionActivity.class).putExtra("notice_mission_id",m.optString("id")))).show());
        }
        readButton.setEnabled(true);
    }
    private void emptyModal(){new MarketplaceI18n.ModalBuilder(this).setTitle(MarketplaceI18n.t(this,"Notifications")).setMessage(MarketplaceI18n.t(this,"No notifications.")).setPositiveButton(MarketplaceI18n.t(this,"Close"),null).show();}

    private void refresh(boolean showList){
        // Without a ready sign-in config only the message is shown; no request is made and the
        // buttons keep their state.
        if(!MarketplaceAnchorConfig.ready(this)){status.setText(MarketplaceI18n.t(this,"Sign in to receive Missions and save your activity area."));return;}
        // Both buttons are disabled for the call; only checkButton is re-enabled afterwards, and
        // readButton comes back only through a non-empty missionList.
        if(loading)return;loading=true;readButton.setEnabled(false);checkButton.setEnabled(false);
        // save returns how many entries changed, and a system notification is raised only when
        // that is above zero; UI callbacks return early if the activity is finishing or destroyed,
        // and on failure the status text shows a retry message.
        worker.execute(()->{try{JSONObject result=MarketplaceMissionClient.call(this,"inbox",new JSONObject());int changed=MarketplaceNotices.save(this,result);if(changed>0)MarketplaceNoticeWorker.notifyInbox(this);runOnUiThread(()->{if(isFinishing()||isDestroyed())return;loading=false;checkButton.setEnabled(true);MarketplaceWidgetProvider.updateAll(this);counts();if(showList)missionList(result);else if(MarketplaceNotices.items(result).length()==0)emptyModal();});}catch(Exception e){runOnUiThread(()->{if(isFinishing()||isDestroyed())return;loading=false;checkButton.setEnabled(true);status.setText(MarketplaceI18n.t(this,"Notifications could not refresh.")+"\n"+MarketplaceI18n.t(this,"Check connection and retry."));});}});
    }

    /**
     * Only request code 7101 leads on to the notification settings screen.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==7101)MarketplaceNotificationSettings.show(this);}
    /**
     * shutdownNow interrupts any running inbox call; the isFinishing and isDestroyed checks keep
     * late callbacks from touching views.
     */
    @Override protected void onDestroy(){worker.shutdownNow();super.onDestroy();}
}
