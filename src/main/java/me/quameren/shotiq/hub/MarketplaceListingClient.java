/*
 * Uploads sealed JPEG Originals for marketplace listing and keeps the last confirmed listing state
 * for each Original in a JSON file. submit checks the photo, sends canonical Meta and record bytes
 * to "listing_prepare", uploads the JPEG with the returned token unless the server reports it
 * already uploaded, and then stores the confirmed listing through remember. status asks the server
 * for the current state and stores either the listing or NOT_UPLOADED. describe and editorPath
 * read that file back and use it only when its account and device ids match the current
 * registration.
 */
package me.quameren.shotiq.hub;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class MarketplaceListingClient {
    private static final long LIMIT=20L*1024*1024; // Upload size limit (20 MiB).
    /**
     * Redirects are not followed, so a 3xx reply to the upload fails the non-200 check;
     * callTimeout caps the whole exchange at 120 seconds.
     */
    private static final OkHttpClient HTTP=new OkHttpClient.Builder()
        .connectTimeout(10,TimeUnit.SECONDS).readTimeout(90,TimeUnit.SECONDS).writeTimeout(90,TimeUnit.SECONDS)
        .callTimeout(120,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
    private static File stateFile(Context context,String id) throws Exception{
        // The id is hashed to SHA-256 hex so each file name is 64 hex characters whatever the id
        // holds.
        return new File(new File(MarketplaceAnchorConfig.root(context),"listing_uploads"),HashUtil.sha256HexOfText(id)+".json");
    }
    /** Status-only summary of the last confirmed listing state for this account and device. */
    static String describe(Context context,String id){
        // Any read, parse or missing-key failure falls into the catch and gives the "Not uploaded"
        // text.
        try{JSONObject state=MarketplaceAnchorConfig.read(stateFile(context,id));JSONObject r=MarketplaceAnchorConfig.registration(context);
            if(!r.getString("account_id").equals(state.optString("account_id"))||!r.getString("device_id").equals(state.optString("device_id")))return "Listing status: refresh required";
            // A saved state without a "state" field reads as NOT_CONFIRMED.
            return "Platform: "+state.optString("state","NOT_CONFIRMED")+" · last confirmed status";
        }catch(Exception ignored){return "Not uploaded for listing / status not refreshed";}
    }
    private static void remember(Context context,String id,JSONObject listing) throws Exception{
        JSONObject r=MarketplaceAnchorConfig.registration(context);
        // A listing returned for another Original is rejected before anything is written.
        if(!id.equals(listing.getString("original_id")))throw new IllegalStateException("Listing Original identity mismatch");
        MarketplaceAnchorConfig.write(stateFile(context,id),new JSONObject().put("account_id",r.getString("account_id")).put("device_id",r.getString("device_id")).put("state",listing.getString("state")).put("listing_id",listing.getString("id")));
    }
    /** Gallery editor path for the stored listing; falls back to the plain gallery path. */
    static String editorPath(Context context,String id){
        try{
            JSONObject state=MarketplaceAnchorConfig.read(stateFile(context,id));
            JSONObject r=MarketplaceAnchorConfig.registration(context);
            String lid=state.optString("listing_id");
            // The listing id must be "listing_" plus 64 lowercase hex characters before it goes
            // into the query string; anything else, including a NOT_UPLOADED file with no
            // listing_id, gives the plain gallery path.
            if(r.getString("account_id").equals(state.optString("account_id"))&&r.getString("device_id").equals(state.optString("device_id"))&&lid.matches("listing_[0-9a-f]{64}"))return "/mps/gallery.html?listing="+lid;
        }catch(Exception ignored){}
        return "/mps/gallery.html";
    }
    static void status(Context context,String id) throws Exception{
        JSONObject result=MarketplaceMissionClient.callAt(context,"/api/device/listings","listing_status",new JSONObject().put("original_id",id));
        // A non-uploaded answer still writes a file with the current ids, so describe shows
        // NOT_UPLOADED rather than asking for a refresh.
        if(result.optBoolean("uploaded"))remember(context,id,result.getJSONObject("listing"));
        else{JSONObject r=MarketplaceAnchorConfig.registration(context);MarketplaceAnchorConfig.write(stateFile(context,id),new JSONObject().put("account_id",r.getString("account_id")).put("device_id",r.getString("device_id")).put("state","NOT_UPLOADED"));}
    }
    /** Uploads a sealed JPEG Original of up to 20 MiB together with its canonical Meta and record bytes. */
    static void submit(Context context,String id) throws Exception{
        MobilCamVaultStore.SealedEvidence local=MobilCamVaultStore.getSealedEvidence(context,id);
        JSONObject meta=MarketplaceAnchorConfig.read(local.metaFile);JSONObject seal=MarketplaceAnchorConfig.read(local.sealFile);
        // The Meta must say image and image/jpeg, and the file must be between 1 and 20,971,520
        // bytes; an empty file is refused.
        if(!"image".equals(meta.optString("asset_type"))||!"image/jpeg".equals(meta.optString("mime_type"))||local.originalFile.length()<=0||local.originalFile.length()>LIMIT)throw new IllegalStateException("Select a JPEG photo up to 20 MiB");
        // Runs after the local checks and before any network call.
        MarketplaceAnchorStore.requireSubmissionReady(context,id);
        // The seal is copied through its JSON text so removing vault_record_hash leaves seal
        // unchanged for the seal_hash value sent below.
        JSONObject record=new JSONObject(seal.toString());record.remove("vault_record_hash");
    // Canonical UTF-8 Meta and record bytes (record without vault_record_hash), the seal hash and the private-upload agreement.
    JSONObject p=new JSONObject().put("original_id",id).put("meta_utf8_b64url",MarketplaceAnchorProtocol.b64(JcsCanonicalizer.canonicalize(meta).getBytes(StandardCharsets.UTF_8)))
        .put("record_utf8_b64url",MarketplaceAnchorProtocol.b64(JcsCanonicalizer.canonicalize(record).getBytes(StandardCharsets.UTF_8)))
        .put("seal_hash",seal.getString("vault_record_hash")).put("agreed_private_upload",true);
        // p now holds the prepare response, which gives either already_uploaded with a listing or
        // the upload token.
        p=MarketplaceMissionClient.callAt(context,"/api/device/listings","listing_prepare",p);
        if(p.optBoolean("already_uploaded")){remember(context,id,p.getJSONObject("listing"));return;}
        // The request body is the raw JPEG file, authorized only by the token from the prepare
        // step.
        Request req=new Request.Builder().url("https://marketplace-mission.example/api/device/listings/upload").header("Origin","https://marketplace-mission.example").header("X-MP-Upload-Token",p.getString("upload_token")).post(RequestBody.create(local.originalFile,MediaType.parse("image/jpeg"))).build();
        try(Response response=HTTP.newCall(req).execute()){
            if(response.body()==null)throw new IllegalStateException("No confirmation. Refresh listing status or retry this same photo.");
            // The reply body is read through boundedRead with a 1024*1024 byte limit before it is
            // parsed as JSON.
            JSONObject result=new JSONObject(new String(MarketplaceAnchorStore.boundedRead(response.body().byteStream(),1024*1024),StandardCharsets.UTF_8));
            // On failure nothing is stored, so status or a retry of the same photo can establish
            // the real state later.
            if(response.code()!=200||!result.optBoolean("uploaded"))throw new IllegalStateException("HTTP "+response.code()+" · "+result.optString("detail","Upload not confirmed"));
            remember(context,id,result.getJSONObject("listing"));
        }
    }
}
