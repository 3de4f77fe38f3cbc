/*
 * Runs a live back-camera preview whose frames go to an ML Kit QR scanner, and turns the first QR
 * that MarketplaceQRPolicy maps to an id into a confirmed browser launch. Frames are analyzed on a
 * camera thread, results land in main-thread callbacks, and a second thread performs the optional
 * share lookup. Volatile flags scanActive, visible and lookupInProgress plus lastAtid are shared
 * across these threads to stop scanning once a code is found, to pause it while hidden, and to
 * block re-entry during a lookup. Each navigation passes a confirmation dialog and then
 * MarketplaceQRPolicy.isAllowedNavigation before an intent is started.
 */
package me.quameren.shotiq.hub;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MarketplaceAtidScanActivity extends ComponentActivity {
    private static final int REQ_CAMERA = 4101;
    private PreviewView previewView; private TextView statusView,atidView; private Button scanButton,verifyButton;
    /**
     * Separate single-thread executors keep a slow network lookup from stalling frame analysis,
     * and each runs its work strictly in order.
     */
    private final ExecutorService cameraExecutor=Executors.newSingleThreadExecutor(),lookupExecutor=Executors.newSingleThreadExecutor();
    /**
     * Volatile because these are written on the main thread and read by the analyzer thread.
     */
    private volatile boolean scanActive=true,lookupInProgress=false,visible=false;
    /**
     * lastFrameAt is only touched inside analyze on the camera executor; torch is only touched on
     * the main thread.
     */
    private volatile String lastAtid=null; private boolean torch=false; private long lastFrameAt=0; private BarcodeScanner scanner; private ProcessCameraProvider cameraProvider; private Camera camera; private ImageAnalysis analysis;
    @Override protected void onCreate(Bundle s){super.onCreate(s);setContentView(R.layout.mpw_activity_atid_scan);MarketplaceI18n.localizeTree(this,findViewById(R.id.mpw_atidScanRoot));Log.i("SHOTIQ_QR","QR_SCAN_BUILD marketplace-r026 MLKIT_LIVE_FULL_FRAME");
        previewView=findViewById(R.id.mpw_atidPreviewView);statusView=findViewById(R.id.mpw_atidStatusTextView);atidView=findViewById(R.id.mpw_atidResultTextView);scanButton=findViewById(R.id.mpw_btnAtidScan);verifyButton=findViewById(R.id.mpw_btnAtidVerify);
        scanButton.setText(MarketplaceI18n.t(this,"Scan"));verifyButton.setText(MarketplaceI18n.t(this,"Verify"));verifyButton.setEnabled(false);
        // Rearms scanning after a hit or a rejected QR; clearing lastAtid also lets onResume turn
        // scanning back on.
        scanButton.setOnClickListener(v->{lastAtid=null;atidView.setText("");verifyButton.setEnabled(false);scanActive=true;statusView.setText(MarketplaceI18n.t(this,"QR scanning… Move closer or tap to focus."));});
        verifyButton.setOnClickListener(v->openLastVerifyUrl());findViewById(R.id.mpw_btnAtidClose).setOnClickListener(v->finish());statusView.setText(MarketplaceI18n.t(this,"QR scanning… Move closer or tap to focus."));atidView.setText("https://platform.verify.example/");
        // The base padding is captured once so each inset dispatch adds the system bar insets to
        // it instead of stacking on the previous result.
        View root=findViewById(R.id.mpw_atidScanRoot);int l=root.getPaddingLeft(),t=root.getPaddingTop(),r=root.getPaddingRight(),b=root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,insets)->{Insets n=insets.getInsets(WindowInsetsCompat.Type.systemBars());v.setPadding(l+n.left,t+n.top,r+n.right,b+n.bottom);return insets;});ViewCompat.requestApplyInsets(root);
        // Focus and exposure are metered only on finger lift and the region is cancelled after 2
        // seconds; returning true consumes every touch on the preview.
        previewView.setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_UP&&camera!=null){MeteringPoint p=previewView.getMeteringPointFactory().createPoint(e.getX(),e.getY());camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(p,FocusMeteringAction.FLAG_AF|FocusMeteringAction.FLAG_AE).setAutoCancelDuration(2,TimeUnit.SECONDS).build());v.performClick();}return true;});
        // Without permission the camera starts later from onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)startCamera();else ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},REQ_CAMERA);}
    /**
     * The provider future can complete after the activity closes, hence the finishing check;
     * unbindAll clears earlier use cases before binding, and KEEP_ONLY_LATEST drops frames while
     * one is still being analyzed.
     */
    private void startCamera(){ListenableFuture<ProcessCameraProvider> f=ProcessCameraProvider.getInstance(this);f.addListener(()->{try{if(isFinishing()||isDestroyed())return;cameraProvider=f.get();Preview preview=new Preview.Builder().build();preview.setSurfaceProvider(previewView.getSurfaceProvider());analysis=new ImageAnalysis.Builder().setTargetResolution(new Size(1920,1080)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();cameraProvider.unbindAll();camera=cameraProvider.bindToLifecycle(this,CameraSelector.DEFAULT_BACK_CAMERA,preview,analysis);
        // Zoom ceiling is the device maximum capped at 8, or 1 if zoom state is not yet known; a
        // device reporting 10 gives 8.
        ZoomState z=camera.getCameraInfo().getZoomState().getValue();final float max=z==null?1f:Math.min(8f,z.getMaxZoomRatio());
        // ML Kit's zoom suggestion is clamped to the range 1 to max and refused (false) once
        // scanning has stopped; the analyzer is attached only after the scanner exists.
        BarcodeScannerOptions options=new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).setZoomSuggestionOptions(new ZoomSuggestionOptions.Builder(ratio->{if(camera==null||!scanActive||isFinishing()||isDestroyed())return false;camera.getCameraControl().setZoomRatio(Math.max(1f,Math.min(max,ratio)));return true;}).setMaxSupportedZoomRatio(max).build()).build();scanner=BarcodeScanning.getClient(options);analysis.setAnalyzer(cameraExecutor,this::analyze);addCameraTools(max);}catch(Exception e){Log.e("SHOTIQ_QR","Camera bind failed",e);statusView.setText(MarketplaceI18n.t(this,"Camera start failed"));}},ContextCompat.getMainExecutor(this));}
    /**
     * The slider maps progress 0..100 linearly onto 1..max, so with max 8 progress 50 sets 4.5 and
     * shows "4.5×"; only user moves apply, so zoom suggestions never move the slider or label. The
     * light button is enabled only when the camera has a flash unit.
     */
    private void addCameraTools(float max){LinearLayout panel=findViewById(R.id.mpw_atidBottomPanel);LinearLayout tools=new LinearLayout(this);tools.setGravity(Gravity.CENTER_VERTICAL);Button light=new Button(this);light.setText(MarketplaceI18n.t(this,"Light"));light.setTextSize(12);light.setEnabled(camera.getCameraInfo().hasFlashUnit());light.setOnClickListener(v->{torch=!torch;camera.getCameraControl().enableTorch(torch);light.setSelected(torch);});tools.addView(light,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)(48*getResources().getDisplayMetrics().density)));TextView label=new TextView(this);label.setText("1.0×");label.setTextColor(0xffffffff);tools.addView(label);SeekBar zoom=new SeekBar(this);zoom.setMax(100);zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar s,int p,boolean user){if(user&&camera!=null){float value=1f+(max-1f)*p/100f;camera.getCameraControl().setZoomRatio(value);label.setText(String.format(Locale.US,"%.1f×",value));}}@Override public void onStartTrackingTouch(SeekBar s){}@Override public void onStopTrackingTouch(SeekBar s){}});tools.addView(zoom,new LinearLayout.LayoutParams(0,(int)(48*getResources().getDisplayMetrics().density),1));panel.addView(tools,1);}
    /**
     * Every path closes the proxy exactly once, either immediately or in the complete listener,
     * because the analyzer gets no new frame until it is closed. Frames are throttled to one per
     * 100 ms: arrivals at 0, 40 and 120 ms process 0 and 120. The success callback rechecks the
     * flags since state may change while detection runs; the first code mapped by idFromUrl wins,
     * and if only unmapped codes are seen, scanning stops until Scan is tapped. An empty result
     * changes nothing.
     */
    private void analyze(ImageProxy proxy){if(!visible||!scanActive||scanner==null||isFinishing()||isDestroyed()){proxy.close();return;}long now=SystemClock.elapsedRealtime();if(now-lastFrameAt<100){proxy.close();return;}lastFrameAt=now;try{Image media=proxy.getImage();if(media==null){proxy.close();return;}scanner.process(InputImage.fromMediaImage(media,proxy.getImageInfo().getRotationDegrees())).addOnSuccessListener(codes->{if(!visible||!scanActive||isFinishing()||isDestroyed())return;String official=null;boolean other=false;for(Barcode code:codes){String value=code.getRawValue();if(value==null)continue;String id=MarketplaceQRPolicy.idFromUrl(value);if(id!=null){official=id;break;}other=true;}if(official!=null){scanActive=false;lastAtid=official;atidView.setText(MarketplaceQRPolicy.urlForId(official));verifyButton.setEnabled(true);statusView.setText(officialNotice(official));openLastVerifyUrl();}else if(other){scanActive=false;statusView.setText(MarketplaceI18n.t(this,"This QR is not an approved SHOTIQ official verification URL. It will not be opened."));}}).addOnFailureListener(e->{if(!isFinishing()&&!isDestroyed())statusView.setText(MarketplaceI18n.t(this,"QR scanning… Move closer or tap to focus."));Log.w("SHOTIQ_QR","Barcode detector failed: "+e.getClass().getSimpleName());}).addOnCompleteListener(task->proxy.close());}catch(Exception e){proxy.close();Log.w("SHOTIQ_QR","Frame rejected: "+e.getClass().getSimpleName());}}
    /**
     * The host shown depends on whether the id is a mission id; the language is Japanese, Korean
     * or English.
     */
    private String officialNotice(String id){String host=MarketplaceQRPolicy.isMissionId(id)?"marketplace.verify.example":"platform.verify.example";String lang=MarketplaceI18n.language(this);return"ja".equals(lang)?"SHOTIQ公式検証ページを開きます。リンク先が https://"+host+"/ であることを確認してください。開いた後もブラウザのアドレスを確認してください。":("ko".equals(lang)?"SHOTIQ 공식 검증 페이지를 엽니다. 주소가 https://"+host+"/ 인지 확인하세요. 열린 후에도 브라우저 주소를 확인하세요.":"Open the official SHOTIQ verification page. Confirm the destination is https://"+host+"/. Check the browser address again after opening.");}
    /**
     * Does nothing until an id is scanned or while a lookup runs; the id is captured when the
     * dialog opens, and openConfirmedOfficialPage drops it if lastAtid has changed since.
     */
    private void openLastVerifyUrl(){if(lastAtid==null||lookupInProgress)return;String confirmedAtid=lastAtid;String official=MarketplaceQRPolicy.urlForId(confirmedAtid);new MarketplaceI18n.ModalBuilder(this).setTitle(MarketplaceI18n.t(this,"Open SHOTIQ official page")).setMessage(officialNotice(confirmedAtid)+"\n\n"+official).setNegativeButton(MarketplaceI18n.t(this,"Cancel"),null).setPositiveButton(MarketplaceI18n.t(this,"Open SHOTIQ official page"),(dialog,which)->openConfirmedOfficialPage(confirmedAtid)).show();}
    // Mission ids open directly; share ids are inspected first so an owner gets the inspect token as a URL fragment.
    private void openConfirmedOfficialPage(String atid){if(atid==null||!atid.equals(lastAtid)||lookupInProgress)return;if(MarketplaceQRPolicy.isMissionId(atid)){openVerifyUrl(MarketplaceQRPolicy.urlForId(atid)+"?lang="+MarketplaceI18n.language(this));return;}if(!atid.matches("[A-Z2-7]{10}"))return;String base=MarketplaceQRPolicy.urlForId(atid)+"?lang="+MarketplaceI18n.language(this);lookupInProgress=true;verifyButton.setEnabled(false);scanButton.setEnabled(false);statusView.setText(MarketplaceI18n.t(this,"Checking code…"));lookupExecutor.execute(()->{String url=base,note="";try{JSONObject data=MarketplaceMissionClient.callAt(getApplicationContext(),"/api/device/shares","share_inspect",new JSONObject().put("atid",atid));if(!atid.equals(data.getString("atid"))||!data.getString("verify_url").equals(MarketplaceQRPolicy.urlForId(atid)))throw new IllegalStateException("Verification URL mismatch");if(data.optBoolean("owner_access")){String token=data.getString("inspect_token");if(!token.matches("[0-9a-f]{64}"))throw new IllegalStateException("Invalid owner token");url=base+"#owner="+token;}}catch(Exception e){note=MarketplaceI18n.t(this,"Owner images unavailable; opening public verification information.");}String target=url;String message=note;runOnUiThread(()->{lookupInProgress=false;if(isFinishing()||isDestroyed())return;verifyButton.setEnabled(true);scanButton.setEnabled(true);if(!message.isEmpty())statusView.setText(message);openVerifyUrl(target);});});}
    /**
     * The policy check runs before any intent is started, so a rejected URL, like a missing
     * browser, only produces a toast.
     */
    private void openVerifyUrl(String url){try{Uri dest=Uri.parse(url);if(!MarketplaceQRPolicy.isAllowedNavigation(url))throw new IllegalArgumentException("Non-official URL");Intent intent=new Intent(Intent.ACTION_VIEW,dest);startActivity(intent);}catch(Exception e){Toast.makeText(this,"URL open failed: "+e.getMessage(),Toast.LENGTH_LONG).show();}}
    /**
     * onResume rearms scanning only when no id is pending, so returning from the browser keeps the
     * found id; onPause stops analysis. onDestroy detaches the analyzer, unbinds the camera and
     * closes the scanner; lookupExecutor.shutdown lets a queued lookup finish, and its UI callback
     * clears lookupInProgress before returning early once the activity is destroyed.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){super.onRequestPermissionsResult(requestCode,permissions,results);if(requestCode==REQ_CAMERA&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)startCamera();else if(requestCode==REQ_CAMERA)statusView.setText(MarketplaceI18n.t(this,"Camera permission denied"));}@Override protected void onResume(){super.onResume();visible=true;if(lastAtid==null)scanActive=true;}@Override protected void onPause(){visible=false;scanActive=false;super.onPause();}@Override protected void onDestroy(){scanActive=false;if(analysis!=null)analysis.clearAnalyzer();if(cameraProvider!=null)cameraProvider.unbindAll();if(scanner!=null)scanner.close();cameraExecutor.shutdown();lookupExecutor.shutdown();super.onDestroy();}
}
