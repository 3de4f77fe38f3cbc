/*
 * Shows the marketplace's /mps/ web pages in a WebView after setting up a signed device session,
 * and saves the files those pages deliver. authenticate() signs an app_session request on the
 * single worker thread, stores the returned session cookie and then loads the page with app=1 and
 * the current language. The WebViewClient keeps every /mps/ navigation in that embedded form and
 * sends shotiq-action and delivery links to native code. A delivery runs through
 * downloadDelivery(), the system save picker and onActivityResult(). The account fingerprint is
 * rechecked around each background step, on resume and on restore, and historyTarget marks a back
 * navigation that is still in flight.
 */
package me.quameren.shotiq.hub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds one page session per instance; identity, historyTarget and the pending-download fields are
 * only read and written on the UI thread.
 */
public final class MarketplaceWebActivity extends AppCompatActivity {
    /**
     * Base for the session API, the cookie scope and the first page load; it names the same host
     * that trusted() and shouldInterceptRequest accept.
     */
    private static final String ORIGIN = "https://hub.vendor.example";
    private WebView web;
    private TextView status;
    /**
     * path is the intent's page path, checked in onCreate; historyTarget is the raw URL a back
     * press is returning to, or null when none is pending.
     */
    private String path, returnLabel, historyTarget;
    private Button retry;
    /**
     * loading stops a second authenticate() while one runs; navigationFailed makes onPageFinished
     * ignore a load that hit a main-frame or certificate error, and onPageStarted resets it.
     */
    private boolean loading, navigationFailed;
    /**
     * Session, download and save jobs run one at a time in submission order; shutdownNow() in
     * onDestroy interrupts the running job, and the copy loops check for that.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Fingerprint the current session cookie was issued for; empty means no session, so onResume
     * has nothing to compare.
     */
    private String identity = "";
    private static final int SAVE_DELIVERY = 7419;
    /**
     * A finished cache file waiting for the save picker, with the fingerprint it was fetched
     * under; downloadBusy stays true from download start until the save ends or fails.
     */
    private String downloadOwner;
    private File downloadFile;
    private boolean downloadBusy;
    /**
     * p must be a path such as /mps/name.html or onCreate finishes at once; back is the key for
     * the back button's label.
     */
    public static void open(Activity a, String p, String back) { a.startActivity(new Intent(a, MarketplaceWebActivity.class).putExtra("path", p).putExtra("return", back)); }
    @Override public void onCreate(Bundle s) {
        // The theme is set before super.onCreate so the window is built without an action bar.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar); super.onCreate(s);
        path = getIntent().getStringExtra("path"); returnLabel = getIntent().getStringExtra("return");
        if (path == null || !Uri.parse(path).getPath().matches("/mps/[a-z0-9-]*\\.html")) { finish(); return; }
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setBackgroundColor(0xFF0D1726);
        status = new TextView(this); status.setTextColor(0xFFEDF7FF); status.setPadding(MarketplaceChrome.dp(this,12), MarketplaceChrome.dp(this,8), MarketplaceChrome.dp(this,12), MarketplaceChrome.dp(this,8)); status.setVisibility(View.GONE); body.addView(status);
        // The tag lets changeLanguage find this button again to relabel it.
        retry = new Button(this); retry.setTag("shotiq-web-retry-r050"); retry.setAllCaps(false); retry.setBackgroundTintList(null); retry.setBackground(MarketplaceChrome.rounded(0xFF244B70)); retry.setTextColor(0xFFEDF7FF);
        retry.setMinHeight(MarketplaceChrome.dp(this,44)); retry.setText(MarketplaceI18n.t(this,"Retry"));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1,-2); rp.setMargins(MarketplaceChrome.dp(this,12), MarketplaceChrome.dp(this,4), MarketplaceChrome.dp(this,12), MarketplaceChrome.dp(this,8)); body.addView(retry,rp); retry.setVisibility(View.GONE);
        // Retry reruns the full session setup, not just a reload, because the cookie may be
        // missing or stale.
        retry.setOnClickListener((View v) -> authenticate());
        // Returning false leaves the touch to the WebView; the layout log 350 ms after lift-off
        // only runs in debuggable builds.
        web = new WebView(this); web.setOnTouchListener((View v, MotionEvent e)->{if(e.getActionMasked()==MotionEvent.ACTION_UP){web.postDelayed(()->logScroll("touch-up"),350L);} return false;});
        // Height 0 with weight 1 lets the WebView take all space left under the status text and
        // retry button.
        web.setBackgroundColor(0xFF0D1726); body.addView(web,new LinearLayout.LayoutParams(-1,0,1));
        // The header back button is retagged so changeLanguage can find it. A pending download is
        // restored only if its name has the createTempFile prefix and suffix and the file still
        // exists in the cache; downloadBusy is set so a new download can't start before the picker
        // result arrives.
        setContentView(MarketplaceChrome.wrap(this,body)); Button back=findViewById(android.R.id.content).findViewWithTag("shotiq-header-back-r053"); if (back != null) { back.setTag("shotiq-web-back-r050"); back.setTextSize(14); back.getLayoutParams().width=-2; back.setText("‹ "+MarketplaceI18n.t(this,returnLabel==null?"Back":returnLabel)); } if (s != null) { String n=s.getString("download_file_r109"),o=s.getString("download_owner_r109"); if(n!=null&&n.matches("shotiq-delivery-[A-Za-z0-9-]+\\.tmp")&&o!=null){File f=new File(getCacheDir(),n); if(f.isFile()){downloadFile=f;downloadOwner=o;downloadBusy=true;}}}
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // Every way out of the dialog, including dismissing it, ends in confirm() or cancel(), so
        // the page's confirm() call always gets an answer; returning true tells the WebView the
        // dialog is handled.
        web.setWebChromeClient(new WebChromeClient(){public boolean onJsConfirm(WebView v,String u,String m,final JsResult r){new MarketplaceI18n.ModalBuilder(MarketplaceWebActivity.this).setMessage(m).setNegativeButton(MarketplaceI18n.t(MarketplaceWebActivity.this,"Cancel"),(d,w)->r.cancel()).setPositiveButton("OK",(d,w)->r.confirm()).setOnCancelListener(d->r.cancel()).show();return true;}});
        // The header and type arguments are ignored; downloadDelivery checks the URL again through
        // MarketplaceDownloadPolicy.
        web.setDownloadListener((u,ua,cd,mime,len)->downloadDelivery(u));
        web.setWebViewClient(new WebViewClient(){
            // Order matters: main-frame GETs to delivery links become native downloads;
            // shotiq-action links are always consumed and act only if the current page passes
            // trusted(), with mission ids needing mission_ plus 64 hex digits; anything off the
            // hub's /mps/ path is blocked; the pending back target loads as-is; other main-frame
            // GETs are reloaded in embedded form, e.g. /mps/a.html?lang=en&x=1 with language ja
            // becomes /mps/a.html?x=1&app=1&lang=ja.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){Uri u=r.getUrl(); if(r.isForMainFrame()&&"GET".equals(r.getMethod())&&MarketplaceDownloadPolicy.target(u.toString())!=null){downloadDelivery(u.toString());return true;} if("shotiq-action".equals(u.getScheme())){if(!trusted(Uri.parse(v.getUrl()==null?"":v.getUrl())))return true; String host=u.getHost(); if("close".equals(host))askReturn(); else if("sales".equals(host))MarketplaceListingSales.open(MarketplaceWebActivity.this,worker); else if("mission".equals(host)&&u.getLastPathSegment()!=null&&u.getLastPathSegment().matches("mission_[0-9a-f]{64}"))startActivity(new Intent(MarketplaceWebActivity.this,MarketplaceMissionActivity.class).putExtra("notice_mission_id",u.getLastPathSegment())); return true;}if(!trusted(u)||u.getPath()==null||!u.getPath().startsWith("/mps/"))return true;Uri next=embeddedUrl(u,MarketplaceI18n.language(MarketplaceWebActivity.this));if(r.isForMainFrame()&&historyTarget!=null&&samePage(u.toString(),historyTarget,MarketplaceI18n.language(MarketplaceWebActivity.this)))return false;if(r.isForMainFrame()&&"GET".equals(r.getMethod())&&!next.equals(u)){v.loadUrl(next.toString());return true;}return false;}
            // Catches /mps/ loads that were not rewritten above, such as non-GET or history loads:
            // the view is hidden, the load stopped and the embedded URL loaded instead, except for
            // the pending back target.
            @Override public void onPageStarted(WebView v,String u,Bitmap f){navigationFailed=false;retry.setVisibility(View.GONE);Uri parsed=Uri.parse(u); if(trusted(parsed)&&parsed.getPath()!=null&&parsed.getPath().startsWith("/mps/")){Uri next=embeddedUrl(parsed,MarketplaceI18n.language(MarketplaceWebActivity.this));if(!next.equals(parsed)&&(historyTarget==null||!samePage(u,historyTarget,MarketplaceI18n.language(MarketplaceWebActivity.this)))){v.setVisibility(View.INVISIBLE);v.stopLoading();v.loadUrl(next.toString());}}}
            // Shows the page at its first visible frame once it carries app=1, unless a back
            // navigation is still pending.
            @Override public void onPageCommitVisible(WebView v,String u){Uri parsed=Uri.parse(u); if(historyTarget==null&&trusted(parsed)&&"1".equals(parsed.getQueryParameter("app")))v.setVisibility(View.VISIBLE);}
            // Only https requests to the hub host or to hosts ending in .googleapis.com,
            // .gstatic.com or .google.com go to the network; every other request gets an empty
            // text/plain response.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){Uri u=r.getUrl();if("https".equals(u.getScheme())&&("hub.vendor.example".equals(u.getHost())||(u.getHost()!=null&&(u.getHost().endsWith(".googleapis.com")||u.getHost().endsWith(".gstatic.com")||u.getHost().endsWith(".google.com")))))return null; return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));}
            // Cancelling refuses the certificate, so the page does not load and the retry button
            // appears.
            @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();navigationFailed=true;showLoadError(MarketplaceI18n.t(MarketplaceWebActivity.this,"Could not open details. Retry."));}
            // While a back navigation is pending, finishes of other pages are ignored; at the
            // target, a URL not in the current language's embedded form is replaced in place and
            // historyTarget moves to the new URL, so the next finish matches and clears it before
            // the page is shown.
            @Override public void onPageFinished(WebView v,String u){if(!trusted(Uri.parse(u))||navigationFailed)return;if(historyTarget!=null){if(!samePage(u,historyTarget,MarketplaceI18n.language(MarketplaceWebActivity.this)))return;Uri next=embeddedUrl(Uri.parse(u),MarketplaceI18n.language(MarketplaceWebActivity.this));if(!next.toString().equals(u)){historyTarget=next.toString();v.evaluateJavascript("window.location.replace("+JSONObject.quote(historyTarget)+")",null);return;}historyTarget=null;}applyEmbeddedScroll(v,u);MarketplaceNotificationStatus.showAccount(MarketplaceWebActivity.this,v);v.postDelayed(()->logScroll("loaded-2s"),2000L);v.postDelayed(()->logScroll("loaded-8s"),8000L);v.setVisibility(View.VISIBLE);status.setText("");status.setVisibility(View.GONE);retry.setVisibility(View.GONE);}
            // Failed subresources are ignored; only a main-frame failure shows the retry state.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){navigationFailed=true;showLoadError(MarketplaceI18n.t(MarketplaceWebActivity.this,"Could not open details. Retry."));}}});
        // Saved WebView state is reused only when the saved owner equals the current fingerprint;
        // an empty owner, a changed account or a fingerprint error starts a new session instead.
        if (s != null && s.getBundle("web") != null) try { if (!fingerprint().equals(s.getString("owner"))) throw new IllegalStateException("Account changed"); identity=fingerprint(); web.restoreState(s.getBundle("web")); } catch (Exception e) { authenticate(); } else authenticate();
    }



    /**
     * Any language other than ja or ko falls back to the English text.
     */
    private String downloadText(String en,String ja,String ko){String l=MarketplaceI18n.language(this);return l.equals("ja")?ja:l.equals("ko")?ko:en;}
    /**
     * Needs a policy-approved target, no download in progress, a current page passing trusted()
     * and a session cookie. On the worker, redirects are off and the cookie is sent by hand. The
     * base Content-Type must equal the policy's type, e.g. "image/jpeg; q" gives image/jpeg. The
     * body must be non-empty, at most 64 MiB (67108864 bytes) and match a known Content-Length,
     * and an optional SHA-256 header must match. JPEGs must start FF D8 FF; other files must be at
     * most 8 MiB and parse as a JSON object. Clearing temp hands the file to the UI thread.
     */
    private void downloadDelivery(String raw){String target=MarketplaceDownloadPolicy.target(raw);if(target==null){MarketplaceFeedback.show(this,downloadText("This download link is unavailable.","このダウンロードリンクは利用できません。","이 다운로드 링크를 이용할 수 없습니다."),true);return;}if(downloadBusy){MarketplaceFeedback.show(this,downloadText("A download is in progress.","ダウンロード処理中です。","다운로드 처리 중입니다."),false);return;}final String owner,cookie;try{if(web.getUrl()==null||!trusted(Uri.parse(web.getUrl())))return;owner=fingerprint();cookie=CookieManager.getInstance().getCookie(ORIGIN+"/mps/");if(cookie==null||!cookie.contains("mp_mps_r036="))throw new Exception();}catch(Exception e){MarketplaceFeedback.show(this,downloadText("Refresh your account session and retry.","アカウントの接続を更新して、再度お試しください。","계정 연결을 갱신한 후 다시 시도해 주세요."),true);return;}downloadBusy=true;MarketplaceFeedback.show(this,downloadText("Downloading… Save location opens when ready.","ダウンロード中です。取得後に保存先を選択します。","다운로드 중입니다. 완료 후 저장 위치를 선택합니다."),true);worker.execute(()->{File temp=null;String mime,filename;try{if(!owner.equals(fingerprint()))throw new Exception("Account changed");temp=File.createTempFile("shotiq-delivery-",".tmp",getCacheDir());mime=MarketplaceDownloadPolicy.mime(target);OkHttpClient http=new OkHttpClient.Builder().callTimeout(120,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();try(Response response=http.newCall(new Request.Builder().url(target).header("Cookie",cookie).header("Origin",ORIGIN).header("Cache-Control","no-store").get().build()).execute()){if(response.code()!=200||response.body()==null)throw new Exception("HTTP "+response.code());String type=response.header("Content-Type","").split(";")[0].trim();if(!mime.equals(type))throw new Exception("Unexpected file type");filename=MarketplaceDownloadPolicy.filename(URLUtil.guessFileName(target,response.header("Content-Disposition"),mime),target);long count=0;MessageDigest hash=MessageDigest.getInstance("SHA-256");try(InputStream input=response.body().byteStream();OutputStream output=new FileOutputStream(temp)){byte[] buffer=new byte[32768];int read;while((read=input.read(buffer))!=-1){count+=read;if(count>67108864L||Thread.currentThread().isInterrupted())throw new Exception("Download interrupted or too large");hash.update(buffer,0,read);output.write(buffer,0,read);}}if(count==0||(response.body().contentLength()>=0&&response.body().contentLength()!=count))throw new Exception("Incomplete file");String expected=response.header("X-SHOTIQ-Image-SHA256");if(expected!=null){StringBuilder actual=new StringBuilder();for(byte b:hash.digest())actual.append(String.format(Locale.US,"%02x",b&255));if(!expected.matches("[0-9a-f]{64}")||!expected.equals(actual.toString()))throw new Exception("Image verification failed");}}if(mime.equals("image/jpeg")){try(InputStream image=new FileInputStream(temp)){if(image.read()!=0xff||image.read()!=0xd8||image.read()!=0xff)throw new Exception("Invalid JPEG");}}else{if(temp.length()>8388608L)throw new Exception("Record too large");new JSONObject(new String(Files.readAllBytes(temp.toPath()),StandardCharsets.UTF_8));}if(!owner.equals(fingerprint()))throw new Exception("Account changed");File ready=temp;temp=null;runOnUiThread(()->{if(isDestroyed()||isFinishing()){ready.delete();return;}try{if(!owner.equals(fingerprint()))throw new Exception();downloadFile=ready;downloadOwner=owner;MarketplaceFeedback.dismiss(this);Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE,filename);startActivityForResult(save,SAVE_DELIVERY);}catch(Exception e){ready.delete();downloadFile=null;downloadBusy=false;MarketplaceFeedback.show(this,downloadText("Could not open the save location. Retry.","保存先を開けませんでした。再度お試しください。","저장 위치를 열 수 없습니다. 다시 시도해 주세요."),true);}});}catch(Exception e){if(temp!=null)temp.delete();runOnUiThread(()->{downloadBusy=false;if(!isDestroyed())MarketplaceFeedback.show(this,downloadText("Download failed. Check connection / account and retry. ","取得できませんでした。接続・アカウントを確認して再度お試しください。 ","다운로드 실패. 연결·계정을 확인하고 다시 시도해 주세요. ")+e.getMessage(),true);});}});}
    /**
     * The pending fields are cleared first so a repeated result can't reuse the file. The copy
     * needs a content destination and an unchanged account, checked again for each 32 KiB chunk.
     * On failure it tries to delete the created document, and the cache file is deleted in every
     * case.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code!=SAVE_DELIVERY)return;File file=downloadFile;String owner=downloadOwner;downloadFile=null;downloadOwner=null;if(file==null){downloadBusy=false;return;}if(result!=RESULT_OK||data==null||data.getData()==null){file.delete();downloadBusy=false;MarketplaceFeedback.show(this,downloadText("Save cancelled.","保存をキャンセルしました。","저장을 취소했습니다."),false);return;}Uri destination=data.getData();worker.execute(()->{try{if(!"content".equals(destination.getScheme())||!owner.equals(fingerprint()))throw new Exception("Account changed");try(InputStream input=new FileInputStream(file);OutputStream output=getContentResolver().openOutputStream(destination,"w")){if(output==null)throw new Exception("Save location unavailable");byte[] buffer=new byte[32768];int read;while((read=input.read(buffer))!=-1){if(Thread.currentThread().isInterrupted()||!owner.equals(fingerprint()))throw new Exception("Save interrupted");output.write(buffer,0,read);}output.flush();}runOnUiThread(()->{downloadBusy=false;if(!isDestroyed())MarketplaceFeedback.show(this,downloadText("Saved to the selected location.","選択した保存先に保存しました。","선택한 위치에 저장했습니다."),true);});}catch(Exception e){try{DocumentsContract.deleteDocument(getContentResolver(),destination);}catch(Exception ignored){}runOnUiThread(()->{downloadBusy=false;if(!isDestroyed())MarketplaceFeedback.show(this,downloadText("Save failed. Please retry.","保存できませんでした。再度お試しください。","저장 실패. 다시 시도해 주세요."),true);});}finally{file.delete();}});}


    /**
     * Runs only in debuggable builds on a page passing trusted(), and logs the viewport and
     * computed layout of a fixed set of elements as JSON with the given phase.
     */
    private void logScroll(String phase){if((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)==0||isDestroyed()||isFinishing()||web==null)return;String u=web.getUrl();if(u==null||!trusted(Uri.parse(u)))return;web.evaluateJavascript("(function(){var nodes=document.querySelectorAll('html,body,body>main,#workspace,#content,.feature-columns,.hub-card,.card-body');"+"return JSON.stringify({path:location.pathname,innerHeight:window.innerHeight,innerWidth:window.innerWidth,dvhSupported:!!(window.CSS&&CSS.supports('height','100dvh')),patch:(window.__shotiqScrollR063?'r063-cssom':!!document.getElementById('shotiq-scroll-r060')),elements:Array.prototype.map.call(nodes,function(e){var s=getComputedStyle(e),r=e.getBoundingClientRect();return {tag:e.tagName,id:e.id,cls:e.className,h:e.clientHeight,sh:e.scrollHeight,top:r.top,bottom:r.bottom,scroll:e.scrollTop,overflow:s.overflowY,height:s.height,minHeight:s.minHeight,maxHeight:s.maxHeight,display:s.display,flex:s.flex,touch:s.touchAction};})});"+"})();",value->Log.i("SHOTIQScrollR062",phase+" "+value));}

    /**
     * The fit function stored on window lasts for one document, so later onPageFinished calls on
     * that document only refit, while a new document installs it again; schedule() folds bursts of
     * events into one fit per animation frame.
     */
    private void applyEmbeddedScroll(WebView v,String rawUrl){
        // Embedded pages only: a hub /mps/ URL whose app parameter is exactly 1.
        Uri u=Uri.parse(rawUrl);if(!trusted(u)||u.getPath()==null||!u.getPath().startsWith("/mps/")||!"1".equals(u.getQueryParameter("app")))return;
        // Pins the page to the WebView height and makes body>main the only scroll container,
        // refitting on resize, orientation change and DOM mutations.
        v.evaluateJavascript("(function(){if(new URLSearchParams(location.search).get('app')!=='1')return;var old=document.getElementById('shotiq-scroll-r060');if(old)old.remove();"
            + "if(window.__shotiqScrollR063){window.__shotiqScrollR063.fit();return;}"
            + "function set(e,values){if(!e)return;Object.keys(values).forEach(function(k){if(e.style.getPropertyValue(k)!==values[k]||e.style.getPropertyPriority(k)!=='important')e.style.setProperty(k,values[k],'important');});}"
            + "function fit(){var height=window.innerHeight;if(height<=0)return;"
            + "set(document.documentElement,{'height':height+'px','min-height':'0px','overflow':'hidden'});"
            + "set(document.body,{'height':height+'px','min-height':'0px','max-height':height+'px','display':'flex','flex-direction':'column','overflow':'hidden','margin':'0px'});"
            + "var main=document.querySelector('body>main');set(main,{'flex':'1 1 0px','min-height':'0px','height':'auto','max-height':'none','overflow-y':'auto','overflow-x':'hidden'});"
            + "if(main&&main.classList.contains('hub-main')){"
            + "main.querySelectorAll('#workspace,#content').forEach(function(e){set(e,{'flex':'0 0 auto','height':'auto','min-height':'0px','overflow':'visible'});});"
            + "main.querySelectorAll('.feature-columns').forEach(function(e){set(e,{'height':'auto','min-height':'0px','overflow':'visible'});});"
            + "main.querySelectorAll('.feature-columns>.hub-card,.feature-columns>.hub-card>.card-body').forEach(function(e){set(e,{'flex':'0 0 auto','height':'auto','max-height':'none','overflow':'visible'});});"
            + "}}"
            + "var pending=false;function schedule(){if(pending)return;pending=true;requestAnimationFrame(function(){pending=false;fit();});}"
            + "window.__shotiqScrollR063={fit:fit};fit();window.addEventListener('resize',schedule);window.addEventListener('orientationchange',schedule);new MutationObserver(schedule).observe(document.body,{subtree:true,childList:true});"
            + "})();",null);
    }
    /**
     * Drops every app and lang value, keeps other parameters in order and appends app=1 and lang,
     * so ?x=1&app=1&lang=ja maps to itself, while ?app=1&lang=ja&x=1 is reordered, compares
     * unequal and is reloaded once before settling.
     */
    static Uri embeddedUrl(Uri u,String language){Uri.Builder b=u.buildUpon().clearQuery();for(String n:u.getQueryParameterNames())if(!n.equals("app")&&!n.equals("lang"))for(String v:u.getQueryParameters(n))b.appendQueryParameter(n,v);return b.appendQueryParameter("app","1").appendQueryParameter("lang",language).build();}
    /**
     * Port -1 means none was given; an explicit 443 is also accepted.
     */
    private static boolean trusted(Uri u){return "https".equals(u.getScheme())&&"hub.vendor.example".equals(u.getHost())&&(u.getPort()==-1||u.getPort()==443);}
    /**
     * Throws when the anchor config isn't ready; a change to the account, device or key id gives a
     * different string, which the callers treat as an account change.
     */
    private String fingerprint() throws Exception{if(!MarketplaceAnchorConfig.ready(this))throw new IllegalStateException("Sign in required");JSONObject r=MarketplaceAnchorConfig.registration(this);return r.getString("account_id")+":"+r.getString("device_id")+":"+r.getString("key_id");}
    /**
     * Clearing historyTarget keeps a failed back navigation from blocking later back presses and
     * rewrites.
     */
    private void showLoadError(String message){historyTarget=null;status.setText(message);status.setVisibility(View.VISIBLE);retry.setVisibility(View.VISIBLE);}
    /**
     * The payload is a TreeMap so keys are sorted, and the canonical form is signed before the
     * signature field is added. The reply must be 200 with a Set-Cookie for the session. The
     * fingerprint is checked before, after the call and on the UI thread, and the page loads and
     * identity is set only once setCookie reports success.
     */
    private void authenticate(){if(loading)return;historyTarget=null;loading=true;status.setVisibility(View.VISIBLE);retry.setVisibility(View.GONE);status.setText(MarketplaceI18n.t(this,"Opening details with your account…"));web.setVisibility(View.INVISIBLE);worker.execute(()->{try{String before=fingerprint();JSONObject reg=MarketplaceAnchorConfig.registration(this);Map<String,Object> p=new TreeMap<>();p.put("schema_version","shotiq.marketplace.mission-device.v1");p.put("action","app_session");for(String k:new String[]{"account_id","device_id","key_id"})p.put(k,reg.getString(k));p.put("issued_at",Instant.now().getEpochSecond());p.put("request_id",UUID.randomUUID().toString());p.put("params_b64url",MarketplaceAnchorProtocol.b64("{}".getBytes(StandardCharsets.UTF_8)));JSONObject b=new JSONObject(p);KeystoreSigner signer=new KeystoreSigner();signer.ensureKeyExists();b.put("signature",MarketplaceAnchorProtocol.b64(signer.signSha256WithEcdsa(MarketplaceAnchorProtocol.canonical(p))));OkHttpClient http=new OkHttpClient.Builder().callTimeout(40,TimeUnit.SECONDS).followRedirects(false).build();String cookie;try(Response r=http.newCall(new Request.Builder().url(ORIGIN+"/mps/api/device-session").header("Origin",ORIGIN).post(RequestBody.create(b.toString(),MediaType.parse("application/json; charset=utf-8"))).build()).execute()){if(r.code()!=200)throw new IllegalStateException("HTTP "+r.code());cookie=r.header("Set-Cookie");if(cookie==null||!cookie.startsWith("mp_mps_r036="))throw new IllegalStateException("Missing session");}if(!before.equals(fingerprint()))throw new IllegalStateException("Account changed");runOnUiThread(()->{if(isDestroyed()||isFinishing())return;try{if(!before.equals(fingerprint()))throw new IllegalStateException("Account changed");}catch(Exception e){loading=false;status.setText(MarketplaceI18n.t(this,"Sign in"));return;}CookieManager.getInstance().setCookie(ORIGIN+"/mps/",cookie,ok->{loading=false;if(!ok){showLoadError(MarketplaceI18n.t(MarketplaceWebActivity.this,"Could not open details. Retry."));return;}identity=before;CookieManager.getInstance().flush();web.loadUrl(embeddedUrl(Uri.parse(ORIGIN+path),MarketplaceI18n.language(MarketplaceWebActivity.this)).toString());});});}catch(Exception e){runOnUiThread(()->{loading=false;if(!isDestroyed())showLoadError(MarketplaceI18n.t(MarketplaceWebActivity.this,"Could not open details. Retry.")+"\n"+e.getMessage());});}});}
    /**
     * Acts only when the page's beforeReturn hook, if present, returns true. It saves the
     * language, relabels tagged header views, shows Online only for a validated network, and
     * replaces the current page with its embedded URL in the new language without a new history
     * entry.
     */
    void changeLanguage(String language){web.evaluateJavascript("window.MPUX047 ? MPUX047.beforeReturn() : true",value->{if(!"true".equals(value)||isFinishing()||isDestroyed())return;getSharedPreferences("marketplace_ui",MODE_PRIVATE).edit().putString("language",language).apply();Button top=findViewById(android.R.id.content).findViewWithTag("shotiq-language-toggle-r050");if(top!=null)top.setText(MarketplaceChrome.languageLabel(this)+" ▾");Button back=findViewById(android.R.id.content).findViewWithTag("shotiq-web-back-r050");if(back!=null)back.setText("‹ "+MarketplaceI18n.t(this,returnLabel==null?"Back":returnLabel));Button retryButton=findViewById(android.R.id.content).findViewWithTag("shotiq-web-retry-r050");if(retryButton!=null)retryButton.setText(MarketplaceI18n.t(this,"Retry"));TextView connection=findViewById(android.R.id.content).findViewWithTag("shotiq-connection-r050");if(connection!=null){ConnectivityManager manager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);NetworkCapabilities caps=manager==null?null:manager.getNetworkCapabilities(manager.getActiveNetwork());boolean up=caps!=null&&caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);connection.setText(MarketplaceI18n.t(this,up?"Online":"Offline"));}String current=web.getUrl();if(current!=null&&trusted(Uri.parse(current)))web.evaluateJavascript("window.location.replace("+JSONObject.quote(embeddedUrl(Uri.parse(current),language).toString())+")",null);MarketplaceWidgetProvider.updateAll(this);});}
    /**
     * Same page veto as changeLanguage.
     */
    private void askReturn() { web.evaluateJavascript("window.MPUX047 ? MPUX047.beforeReturn() : true", v -> { if ("true".equals(v)) { setResult(RESULT_OK); finish(); } }); }
    /**
     * Pages equal once app and lang are normalized count as the same; a parse failure counts as
     * different.
     */
    static boolean samePage(String a,String b,String language){try{return embeddedUrl(Uri.parse(a),language).equals(embeddedUrl(Uri.parse(b),language));}catch(Exception e){return false;}}
    /**
     * Returns a negative step to the nearest earlier hub /mps/ entry that is a different page, or
     * 0; e.g. [A, B?lang=en, B?app=1&lang=ja] with current 2 skips index 1 and returns -2.
     */
    static int backOffset(List<String> urls,int current,String language){if(current<0||current>=urls.size())return 0;for(int i=current-1;i>=0;i--){Uri u=Uri.parse(urls.get(i));if(trusted(u)&&u.getPath()!=null&&u.getPath().startsWith("/mps/")&&!samePage(urls.get(i),urls.get(current),language))return i-current;}return 0;}
    /**
     * Back presses are ignored while a back navigation is pending; the view stays hidden until
     * that page finishes, and with no earlier page askReturn decides.
     */
    @Override public void onBackPressed(){if(historyTarget!=null)return;WebBackForwardList history=web.copyBackForwardList();List<String> urls=new ArrayList<>();for(int i=0;i<history.getSize();i++)urls.add(history.getItemAtIndex(i).getUrl());int offset=backOffset(urls,history.getCurrentIndex(),MarketplaceI18n.language(this));if(offset<0){historyTarget=urls.get(history.getCurrentIndex()+offset);web.setVisibility(View.INVISIBLE);web.goBackOrForward(offset);}else askReturn();}
    /**
     * With a live session, an account change blanks the page, clears history and signs in again; a
     * fingerprint error expires the session cookie and asks the user to sign in.
     */
    @Override protected void onResume() { super.onResume(); if (web != null) MarketplaceNotificationStatus.showAccount(this, web); if (web != null && !identity.isEmpty()) try { if (!identity.equals(fingerprint())) { web.loadUrl("about:blank"); web.clearHistory(); identity=""; authenticate(); } } catch (Exception e) { CookieManager.getInstance().setCookie(ORIGIN+"/mps/","mp_mps_r036=; Max-Age=0; Path=/mps; Secure; HttpOnly; SameSite=Strict"); web.loadUrl("about:blank"); identity=""; status.setVisibility(View.VISIBLE); status.setText(MarketplaceI18n.t(this,"Sign in")); } }
    /**
     * Only the pending download's file name is stored; onCreate checks it against the temp-file
     * pattern in the cache directory.
     */
    @Override protected void onSaveInstanceState(Bundle s){super.onSaveInstanceState(s);Bundle b=new Bundle();web.saveState(b);s.putBundle("web",b);s.putString("owner",identity);if(downloadFile!=null){s.putString("download_file_r109",downloadFile.getName());s.putString("download_owner_r109",downloadOwner);}}
    /**
     * A pending file is kept across a configuration change for the new instance to restore, and
     * deleted otherwise.
     */
    @Override protected void onDestroy() { MarketplaceFeedback.dismiss(this); if(downloadFile!=null&&!isChangingConfigurations())downloadFile.delete(); worker.shutdownNow(); if (web != null) web.destroy(); super.onDestroy(); }
}
