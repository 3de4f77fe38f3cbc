/*
 * Shows a dialog in which a seller browses simulated photo sales from the server, opens one,
 * checks a preview of the local original photo with its license terms and quote, and, while the
 * sale awaits the seller, signs an approval. Every server call goes through send, which runs the
 * request on the worker executor and hands the response back on the UI thread. A busy flag lets
 * only one request run at a time. Each response handler clears and rebuilds the one shared panel,
 * so the sales list and a single sale's detail view replace each other. The cursor field keeps the
 * paging token from the last list response.
 */
package me.quameren.shotiq.hub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceListingSales {
    /**
     * Runs on the UI thread with the parsed response; anything it throws is caught in send and
     * replaced by a generic status message.
     */
    interface Done { void accept(JSONObject r) throws Exception; }
    private final AppCompatActivity activity; private final ExecutorService worker; private final AlertDialog dialog; private final Context dialogContext;
    /**
     * busy is true from the start of send until its result or failure reaches the UI thread;
     * cursor is the last page's next_cursor, kept empty when there are no more pages.
     */
    private final LinearLayout panel; private final TextView status; private boolean busy; private String cursor="";
    /**
     * The status label sits outside the ScrollView, so it stays visible while the panel scrolls.
     * The dialog is shown at once, and the first page is requested with an empty after value.
     */
    private MarketplaceListingSales(AppCompatActivity a,ExecutorService w){activity=a;worker=w;dialogContext=new ContextThemeWrapper(a,android.R.style.Theme_Material_Dialog_Alert);LinearLayout root=new LinearLayout(dialogContext);root.setBackgroundColor(0xFF0A1512);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(24,16,24,16);status=MarketplaceHomeActivity.label(a,"Connecting…");root.addView(status);ScrollView scroll=new ScrollView(a);panel=new LinearLayout(a);panel.setOrientation(LinearLayout.VERTICAL);scroll.addView(panel);root.addView(scroll);dialog=new MarketplaceI18n.ModalBuilder(dialogContext).setTitle(MarketplaceI18n.t(activity,"Photo sales · SIMULATED")).setView(root).setNegativeButton(MarketplaceI18n.t(activity,"Close"),null).create();dialog.show();list("");}
    /**
     * send drops a call made while busy rather than queueing it. A response is passed to done only
     * if the dialog is still showing and the activity is neither destroyed nor finishing;
     * otherwise it is discarded, though busy is still cleared. A request failure shows the
     * exception message with a note that success was not assumed.
     */
    static void open(AppCompatActivity a,ExecutorService w){new MarketplaceListingSales(a,w);}    private void send(String action,JSONObject p,Done done){if(busy)return;busy=true;status.setText(MarketplaceI18n.t(activity,"Refreshing server state…"));worker.execute(()->{try{JSONObject r=MarketplaceMissionClient.callAt(activity.getApplicationContext(),"/api/device/listing-transactions",action,p);activity.runOnUiThread(()->{busy=false;if(dialog.isShowing()&&!activity.isDestroyed()&&!activity.isFinishing())try{done.accept(r);}catch(Exception e){status.setText(MarketplaceI18n.t(activity,"Unable to display response. Refresh to recover."));}});}catch(Exception e){activity.runOnUiThread(()->{busy=false;if(dialog.isShowing()&&!activity.isDestroyed())status.setText(e.getMessage()+MarketplaceI18n.t(activity,"\nNo success assumed. Refresh to recover."));});}});}
    private void label(String s){panel.addView(MarketplaceHomeActivity.label(activity,s));}
    /**
     * The busy check is repeated at tap time, so buttons pressed during a request do nothing.
     */
    private Button button(String t,Runnable r){return MarketplaceHomeActivity.button(activity,panel,t,()->{if(!busy)r.run();});}
    /**
     * An empty after requests the first page. A next_cursor that is the literal string "null" is
     * treated as empty, so "More sales" appears only for a real token. "More sales" replaces the
     * panel with the next page rather than appending to it. Each item is captured in its own
     * lambda, so "Open sale" opens that item. "Refresh sales" starts again from the first page.
     */
    private void list(String after){try{send("listing_sales",new JSONObject().put("after",after),r->{panel.removeAllViews();JSONArray items=r.getJSONArray("items");cursor=r.optString("next_cursor","");if("null".equals(cursor))cursor="";label(MarketplaceI18n.t(activity,"Review a photo and its exact use conditions before signing. No actual payment or payout."));for(int i=0;i<items.length();i++){JSONObject o=items.getJSONObject(i);label(o.getString("title")+"\n"+MarketplaceI18n.t(activity,o.getString("state"))+"\n"+MarketplaceI18n.t(activity,o.getString("next_action")));button(MarketplaceI18n.t(activity,"Open sale"),()->openOrder(o));}if(items.length()==0)label(MarketplaceI18n.t(activity,"No photo purchases yet."));if(!cursor.isEmpty())button(MarketplaceI18n.t(activity,"More sales"),()->list(cursor));button(MarketplaceI18n.t(activity,"Refresh sales"),()->list(""));status.setText(MarketplaceI18n.t(activity,"Server state refreshed · SIMULATED"));});}catch(Exception e){status.setText(e.getMessage());}}
    /**
     * Fetches the sale's current server status by id instead of reusing list data; "Refresh this
     * sale" calls this again with the same list item.
     */
    private void openOrder(JSONObject s){try{send("listing_order_status",new JSONObject().put("order_id",s.getString("id")),this::showOrder);}catch(Exception e){status.setText(e.getMessage());}}
    /**
     * proposal.payload, quote, title and state are required, and a missing one throws, which send
     * reports as unable to display. Preview: bounds are decoded first, then the sample size
     * doubles until the longest side fits 640, e.g. 4000x3000 gives 4000, 2000, 1000, then 500 at
     * size 8. The EXIF orientation is applied by a matrix. Any preview failure becomes a warning
     * while the rest still renders. The approval form appears only in state AWAITING_SELLER. It
     * requires the box to be checked and a non-blank basis, and it sends the proposal hash. A
     * successful approval redraws the sale from the response.
     */
    private void showOrder(JSONObject o)throws Exception{panel.removeAllViews();JSONObject p=o.getJSONObject("proposal").getJSONObject("payload");JSONObject q=o.getJSONObject("quote");label(o.getString("title")+"\n"+MarketplaceI18n.t(activity,o.getString("state")));try{File original=MobilCamVaultStore.getSealedEvidence(activity,o.getString("original_id")).originalFile;BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(original.getAbsolutePath(),bounds);BitmapFactory.Options opts=new BitmapFactory.Options();opts.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/opts.inSampleSize>640)opts.inSampleSize*=2;Bitmap b=BitmapFactory.decodeFile(original.getAbsolutePath(),opts);if(b!=null){ExifInterface ex=new ExifInterface(original);Matrix m=new Matrix();switch(ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL)){case ExifInterface.ORIENTATION_ROTATE_90:m.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:m.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:m.setRotate(270);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:m.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:m.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:m.setRotate(90);m.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:m.setRotate(270);m.postScale(-1,1);break;}b=Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),m,true);ImageView image=new ImageView(activity);image.setAdjustViewBounds(true);image.setMaxHeight(400);image.setImageBitmap(b);panel.addView(image);}}catch(Exception x){label(MarketplaceI18n.t(activity,"Local photo preview unavailable. Check this sale against your Local Vault before approving."));}label(MarketplaceI18n.t(activity,"Client: ")+p.getString("client")+MarketplaceI18n.t(activity,"\nRights: ")+p.getString("rights"));JSONObject sc=p.getJSONObject("scope");String[]ss={"purpose","media","territory","duration","restrictions"};for(String k:ss)label(k+": "+sc.getString(k));label(MarketplaceI18n.t(activity,"Charge: ₩")+q.getLong("charge")+MarketplaceI18n.t(activity,"\nSeller payable after purchase: ₩")+q.getLong("supplier")+MarketplaceI18n.t(activity,"\nCenter: ₩")+q.getLong("center")+MarketplaceI18n.t(activity,"\nSIMULATED · Payout NOT CONNECTED / NOT PAID\nNo copyright transfer. Permissions are declarations, not independent rights verification."));label(MarketplaceI18n.t(activity,o.getString("next_action")));JSONObject approval=o.optJSONObject("seller_approval");if(approval!=null)label(MarketplaceI18n.t(activity,"Signed approval: ")+approval.getString("at")+MarketplaceI18n.t(activity,"\nPermission basis: ")+approval.getString("permission_basis"));if("AWAITING_SELLER".equals(o.getString("state"))){label(MarketplaceI18n.t(activity,"Permission basis / necessary releases"));EditText basis=new EditText(dialogContext);basis.setTextColor(0xFFF4F7F5);basis.setHintTextColor(0xFFB6C9C0);basis.setHint(MarketplaceI18n.t(activity,"Explain your permission to license this photo"));basis.setBackgroundTintList(ColorStateList.valueOf(0xFF64CBA5));basis.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);basis.setFocusableInTouchMode(true);basis.setMinLines(2);basis.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});panel.addView(basis);MarketplaceInputCandidates.add(activity,panel,basis,new String[]{MarketplaceI18n.t(activity,"Necessary permissions have been obtained."),MarketplaceI18n.t(activity,"Permission review is required before approval.")});Window window=dialog.getWindow();if(window!=null){window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}basis.setOnClickListener(v->{basis.requestFocus();InputMethodManager in=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);if(in!=null)in.showSoftInput(basis,InputMethodManager.SHOW_IMPLICIT);});CheckBox consent=new CheckBox(dialogContext);consent.setText(MarketplaceI18n.t(activity,"I may grant these exact conditions. I checked necessary permissions and conflicting licenses, including outside Platform."));consent.setTextColor(0xFFE9F6EF);consent.setButtonTintList(ColorStateList.valueOf(0xFF64CBA5));panel.addView(consent);button(MarketplaceI18n.t(activity,"Sign & approve this License"),()->{try{if(!consent.isChecked()||basis.getText().toString().trim().isEmpty()){status.setText(MarketplaceI18n.t(activity,"Enter permission basis and check the approval box."));return;}JSONObject payload=new JSONObject().put("order_id",o.getString("id")).put("proposal_hash",o.getJSONObject("proposal").getString("hash")).put("permission_basis",basis.getText().toString().trim()).put("agreed",true);new MarketplaceI18n.ModalBuilder(dialogContext).setTitle(MarketplaceI18n.t(activity,"Sign this License?")).setMessage(MarketplaceI18n.t(activity,"Your approval binds this exact photo, use conditions and saved quote. Client must still confirm purchase. No actual funds move.")).setNegativeButton(MarketplaceI18n.t(activity,"Cancel"),null).setPositiveButton(MarketplaceI18n.t(activity,"Approve"),(d,w)->send("listing_license_approve",payload,x->{showOrder(x);status.setText(MarketplaceI18n.t(activity,"Signed approval saved. Next: Client confirms purchase."));})).show();}catch(Exception e){status.setText(e.getMessage());}});}if(o.optJSONObject("hold")!=null)label(MarketplaceI18n.t(activity,"Center review pending: ")+o.getJSONObject("hold").getString("reason"));button(MarketplaceI18n.t(activity,"Refresh this sale"),()->openOrder(o));button(MarketplaceI18n.t(activity,"Back to sales"),()->list(""));status.setText(MarketplaceI18n.t(activity,"Server state · ")+MarketplaceI18n.t(activity,o.getString("state")));}
}
