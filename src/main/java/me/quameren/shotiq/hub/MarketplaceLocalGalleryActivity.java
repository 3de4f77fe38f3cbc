/*
 * Lists the vault's sealed originals and works out which Marketplace action each one qualifies
 * for. load scans the evidence root on the worker, row reads each seal's metadata, and reason
 * reduces the checks to one eligibility code. show then turns the rows into buttons whose text
 * comes from explain. open sends a READY photo either to the Mission submission wizard or to an
 * action list. Every background step goes through MarketplaceMissionActivity.run with the shared
 * status view, so a second job is dropped while one is in flight.
 */
package me.quameren.shotiq.hub;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My Local Gallery: the sealed originals of the vault, newest first, each with its Marketplace
 * eligibility. A Mission-linked photo can be submitted to its Mission; any other photo can be
 * shared as a verified copy or uploaded privately for listing.
 */
public final class MarketplaceLocalGalleryActivity extends AppCompatActivity {
    /**
     * A single thread serves the scans and every upload, so jobs run in order. It is shut down in
     * onDestroy.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * The tag on this view is the busy marker used by MarketplaceMissionActivity.run. Its text
     * shows the note passed to load.
     */
    private TextView status;
    private LinearLayout list;
    private String t(String key){ return MarketplaceI18n.t(this,key); }

    /**
     * The theme is set before super.onCreate so the window is built without an action bar.
     */
    @Override public void onCreate(Bundle state){ setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar); super.onCreate(state); LinearLayout body=MarketplaceHomeActivity.page(this,t("My Local Gallery"));
        // Refresh passes an empty note, so a finished reload clears the status line. Callers after
        // an upload pass describe() text instead, which shows once the list is rebuilt.
        status=MarketplaceHomeActivity.label(this,""); body.addView(status); MarketplaceHomeActivity.button(this,body,t("Refresh"),()->load("")); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); body.addView(list);
        MarketplaceShareUsage.resume(getApplicationContext()); load(""); }
    /**
     * Lists the published evidence folders (staging folders and folders without a seal are not
     * originals yet). Evidence ids begin with the capture time, so a reverse name sort is newest
     * first.
     */
    private void load(String note){ MarketplaceMissionActivity.run(this,worker,status,()->{ JSONArray rows=new JSONArray(); File[] folders=MobilCamVaultStore.getEvidenceRoot(this).listFiles(f->f.isDirectory()&&!f.getName().startsWith("staging_")&&new File(f,"seal.json").isFile());
            // listFiles returns null if the root is missing or unreadable. That leaves rows empty,
            // and show then adds the empty-state label. The descending compareTo puts a name with
            // a later time prefix ahead of an earlier one.
            if(folders!=null){ Arrays.sort(folders,(a,b)->b.getName().compareTo(a.getName())); for(File folder:folders) rows.put(row(folder.getName())); } return rows; },rows->{ show(rows); status.setText(note); }); }
    /**
     * Any failure reading the sealed record or its metadata leaves only the id and the UNREADABLE
     * reason. The row still appears and explains itself instead of failing the whole list. The
     * listing flag is the negation of the Mission link. detail comes from the submission client
     * for Mission photos and from the listing client otherwise.
     */
    private JSONObject row(String id) throws Exception { JSONObject row=new JSONObject().put("id",id);
        try{ MobilCamVaultStore.SealedEvidence sealed=MobilCamVaultStore.getSealedEvidence(this,id); JSONObject meta=MarketplaceAnchorConfig.read(sealed.metaFile); boolean mission=meta.has("marketplace_mission");
            row.put("captured_at",meta.optString("captured_at")).put("mission",mission).put("reason",reason(sealed,meta,!mission)).put("detail",mission?MarketplaceSubmissionClient.describe(this,id):MarketplaceListingClient.describe(this,id)); }
        catch(Exception error){ row.put("reason",MarketplaceGalleryEligibility.UNREADABLE); } return row; }
    /**
     * The sealed account, device and key come from the anchor seed written at seal time; the
     * receipt counts as verified only when the photo passes the same check the clients run before
     * sending.
     */
    private String reason(MobilCamVaultStore.SealedEvidence sealed,JSONObject meta,boolean listing){ JSONObject base=new JSONObject(), registration=new JSONObject(); boolean receipt=false;
        // Each input is read in its own try, so one missing piece only blanks that value. A
        // missing seed leaves the sealed ids empty, and a missing registration leaves the current
        // ids empty. The values are passed on as they are.
        try{ base=MarketplaceAnchorConfig.read(new File(sealed.evidenceDir,"marketplace_anchor_seed.json")).getJSONObject("request_base"); } catch(Exception ignored){}
        try{ registration=MarketplaceAnchorConfig.registration(this); } catch(Exception ignored){}
        // requireSubmissionReady signals failure by throwing, so receipt stays false on any
        // exception.
        try{ MarketplaceAnchorStore.requireSubmissionReady(this,sealed.evidenceId); receipt=true; } catch(Exception ignored){}
        // The mime type and byte size are passed raw for the format check. File.length() gives 0
        // when the original file is missing.
        return MarketplaceGalleryEligibility.reason(MarketplaceAnchorConfig.ready(this),"image".equals(meta.optString("asset_type")),base.optString("account_id"),base.optString("device_id"),base.optString("key_id"),registration.optString("account_id"),registration.optString("device_id"),registration.optString("key_id"),receipt,meta.has("marketplace_mission"),listing,"image/jpeg".equals(meta.optString("mime_type")),sealed.originalFile.length()); }
    /**
     * Maps each eligibility code to localized text. Any code without a case here, UNREADABLE
     * included, gets the default message.
     */
    private String explain(String reason){ switch(reason){ case MarketplaceGalleryEligibility.SIGN_IN: return t("Sign in to use Marketplace actions."); case MarketplaceGalleryEligibility.PHOTO_ONLY: return t("Marketplace actions are for photos only.");
        case MarketplaceGalleryEligibility.NO_REGISTRATION: return t("Sealed before this device was registered."); case MarketplaceGalleryEligibility.OTHER_ACCOUNT: return t("Sealed under another account."); case MarketplaceGalleryEligibility.OTHER_DEVICE: return t("Sealed with another device key.");
        case MarketplaceGalleryEligibility.RECEIPT: return t("External anchor receipt not verified yet."); case MarketplaceGalleryEligibility.MISSION: return t("Not linked to a Mission."); case MarketplaceGalleryEligibility.FORMAT: return t("Select a JPEG photo up to 20 MiB");
        case MarketplaceGalleryEligibility.READY: return t("Ready"); default: return t("Sealed record unreadable."); } }
    private void show(JSONArray rows) throws Exception { list.removeAllViews();
        for(int i=0;i<rows.length();i++){ JSONObject row=rows.getJSONObject(i); String id=row.getString("id"), reason=row.getString("reason");
            // captured_at falls back to the id, and GalleryWizard.time returns unparseable input
            // unchanged, so the id itself is shown. Each button captures its own id, reason and
            // mission flag.
            MarketplaceHomeActivity.button(this,list,MarketplaceGalleryWizard.time(row.optString("captured_at",id))+(row.optBoolean("mission")?" · "+t("Mission"):"")+"\n"+explain(reason)+"\n"+row.optString("detail"),()->open(id,reason,row.optBoolean("mission"))); }
        if(rows.length()==0) list.addView(MarketplaceHomeActivity.label(this,t("No sealed originals yet."))); }
    /**
     * A row that is not READY only shows its explanation. No background work starts.
     */
    private void open(String id,String reason,boolean mission){ if(!MarketplaceGalleryEligibility.READY.equals(reason)){ new MarketplaceI18n.ModalBuilder(this).setMessage(explain(reason)).setPositiveButton(t("Close"),null).show(); return; }
        // Mission photos go straight to the two-step wizard, and closing it does nothing. After a
        // successful submit, the list reloads with the submission's describe text as its note.
        if(mission){ MarketplaceGalleryWizard.show(this,new String[]{t("Submit to Mission"),t("Agreement")},new String[]{t("The sealed original, its signed metadata and seal hash go privately to the Mission Client for review."),t("I agree to submit this photo privately for this Mission.")},t("Submit"),()->MarketplaceMissionActivity.run(this,worker,status,()->MarketplaceSubmissionClient.submit(this,id),item->load(MarketplaceSubmissionClient.describe(this,id))),()->{}); return; }
        String[] actions={t("Share"),t("Private listing upload"),t("Listing status"),t("Open gallery editor")};
        // The index of which matches the actions array. Listing status asks the server on the
        // worker, then reloads with describe as the note. The last item opens the web editor at
        // the listing's path.
        new MarketplaceI18n.ModalBuilder(this).setItems(actions,(dialog,which)->{ if(which==0) share(id); else if(which==1) listing(id); else if(which==2) MarketplaceMissionActivity.run(this,worker,status,()->{ MarketplaceListingClient.status(this,id); return MarketplaceListingClient.describe(this,id); },this::load); else MarketplaceWebActivity.open(this,MarketplaceListingClient.editorPath(this,id),"My Local Gallery"); }).setNegativeButton(t("Close"),null).show(); }
    /**
     * The share service makes a verified copy (with its QR) from the sealed original; the copy,
     * already hash-checked and reported as received, is then offered to other apps.
     */
    private void share(String id){ MarketplaceGalleryWizard.show(this,new String[]{t("Share a verified copy"),t("Agreement")},new String[]{t("The sealed original, its signed metadata and seal hash go to the share service, which returns a copy with its public verification QR. The original stays on this device."),t("I agree to share this photo with its public verification page.")},t("Share"),
        ()->MarketplaceMissionActivity.run(this,worker,status,()->MarketplaceShareClient.prepare(this,id),prepared->{ status.setText("ATID "+prepared.atid+"\n"+prepared.verifyUrl);
            // The prepared file is offered through a FileProvider uri with a read grant, so the
            // chosen app can open it. The ATID and verify URL stay on the status line.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(prepared.mime).putExtra(Intent.EXTRA_STREAM,CameraCaptureHelper.toFileProviderUri(this,prepared.file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),t("Share"))); }),()->{}); }
    /**
     * After the private upload the list reloads, so the row shows the new listing detail.
     */
    private void listing(String id){ MarketplaceGalleryWizard.show(this,new String[]{t("Private listing upload"),t("Agreement")},new String[]{t("The JPEG original, its signed metadata and seal hash are uploaded privately. Nothing is offered to buyers until you publish it in the gallery editor."),t("I agree to the private upload of this photo.")},t("Upload"),
        ()->MarketplaceMissionActivity.run(this,worker,status,()->{ MarketplaceListingClient.submit(this,id); return MarketplaceListingClient.describe(this,id); },this::load),()->{}); }
    /**
     * shutdownNow interrupts a running job. run's UI callback also returns once the activity is
     * destroyed, so late results are dropped.
     */
    @Override protected void onDestroy(){ worker.shutdownNow(); super.onDestroy(); }
}
