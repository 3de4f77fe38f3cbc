/*
 * Keeps Mission capture state on disk in three folders, prepared, sessions and counts, each file
 * named by the SHA-256 of its id. savePrepared stores a server-issued context once it is checked.
 * newSession copies that record into a new mpcap_ session. beforeShutter returns a capture time
 * for the session. forSeal checks the photo against the session and returns the context to embed
 * in seal metadata. Every read of a context re-checks account, device and key and the snapshot
 * hash. The public writers are synchronized on the class, so ledger files are never written
 * concurrently.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.json.JSONObject;

/** Local ledger of prepared Mission capture sessions. */
public final class MarketplaceMissionCaptureStore {
    private MarketplaceMissionCaptureStore() {}
    /**
     * The path is root/mission_capture/<d>/<sha256 hex of id>.json, so any id maps to a
     * fixed-length hex file name.
     */
    private static File file(Context c, String d, String id) throws Exception {
        return new File(new File(MarketplaceAnchorConfig.root(c),"mission_capture/"+d),HashUtil.sha256HexOfText(id)+".json");
    }
    /**
     * Gives -1 when the setting is unavailable. elapsedRealtime restarts at each reboot, so this
     * count is stored and passed along with the elapsed readings.
     */
    private static int boot(Context c){ return Settings.Global.getInt(c.getContentResolver(),"boot_count",-1); }
    /**
     * Decodes the base64url snapshot, checks that its SHA-256 hex equals snapshot_sha256, and only
     * then parses the bytes as UTF-8 JSON. Any change to the snapshot throws.
     */
    private static JSONObject snapshot(JSONObject context) throws Exception {
        byte[] source = MarketplaceAnchorProtocol.unb64(context.getString("snapshot_b64url"));
        if (!HashUtil.sha256HexOfBytes(source).equals(context.getString("snapshot_sha256"))) throw new IllegalStateException("Mission snapshot changed. Prepare online again.");
        return new JSONObject(new String(source, StandardCharsets.UTF_8));
    }
    /**
     * All three registration fields must match exactly, the schema string must match exactly, and
     * mission_id must be "mission_" followed by 64 lowercase hex digits. A missing key throws from
     * getString.
     */
    private static void identity(Context c, JSONObject context) throws Exception {
        JSONObject reg=MarketplaceAnchorConfig.registration(c);
        for(String key:new String[]{"account_id","device_id","key_id"}) if(!reg.getString(key).equals(context.getString(key))) throw new IllegalStateException("Prepared Mission belongs to another account/device/key.");
        if(!"shotiq.marketplace.capture-context.v1".equals(context.getString("schema_version"))||!context.getString("mission_id").matches("mission_[0-9a-f]{64}")) throw new IllegalStateException("Invalid Mission context.");
        snapshot(context);
    }
    /**
     * sent must be a SystemClock.elapsedRealtime reading taken before the request, since it is
     * subtracted from one. With sent=1000 and returned=62001, the round trip is 61001 ms, over the
     * 60000 limit, so this throws. An accepted round trip is stored as uncertainty_ms.
     */
    public static synchronized void savePrepared(Context c,String requestedMission,JSONObject context,long sent) throws Exception {
        identity(c,context);
        if(!requestedMission.equals(context.getString("mission_id"))) throw new IllegalStateException("Wrong Mission returned.");
        long returned=SystemClock.elapsedRealtime();
        if(returned-sent>60_000L) throw new IllegalStateException("Preparation took too long. Retry online.");
        JSONObject record=new JSONObject().put("context",context).put("prepared_elapsed",returned)
            .put("uncertainty_ms",returned-sent).put("boot",boot(c));
        MarketplaceAnchorConfig.write(file(c,"prepared",requestedMission),record);
    }
    /**
     * Any read failure, including a missing file, becomes the single "prepare online first" error.
     */
    private static JSONObject prepared(Context c,String missionId) throws Exception {
        try{ return MarketplaceAnchorConfig.read(file(c,"prepared",missionId)); }
        catch(Exception e){ throw new IllegalStateException("Prepare Mission capture online first."); }
    }
    /**
     * A null id returns false.
     */
    public static boolean isSession(String id){ return id != null && id.startsWith("mpcap_"); }
    private static JSONObject session(Context c,String sessionId) throws Exception {
        if(!isSession(sessionId)) throw new IllegalStateException("Not a Mission capture session.");
        JSONObject record=MarketplaceAnchorConfig.read(file(c,"sessions",sessionId));
        identity(c,record.getJSONObject("context")); return record;
    }
    /**
     * Collects the server prepared_at in epoch ms, both elapsed readings, the uncertainty, both
     * boot counts, wall-clock time, the mission window, the current capture count and the
     * capture_count limit. It hands them all to MarketplaceCapturePolicy.captureTime.
     */
    private static long captureTime(Context c,JSONObject record) throws Exception {
        JSONObject context=record.getJSONObject("context"), conditions=snapshot(context).getJSONObject("conditions");
        return MarketplaceCapturePolicy.captureTime(OffsetDateTime.parse(context.getString("prepared_at")).toInstant().toEpochMilli(),
            record.getLong("prepared_elapsed"),SystemClock.elapsedRealtime(),record.getLong("uncertainty_ms"),record.getInt("boot"),
            boot(c),System.currentTimeMillis(),OffsetDateTime.parse(conditions.getString("start")).toInstant().toEpochMilli(),
            OffsetDateTime.parse(conditions.getString("end")).toInstant().toEpochMilli(),count(c,context.getString("mission_id")),conditions.getInt("capture_count"));
    }
    /**
     * captureTime is called only as a check and its result is thrown away, so no session file is
     * written when the policy throws. The prepared record is left in place, so several sessions
     * can be made from one preparation.
     */
    public static synchronized String newSession(Context c,String missionId) throws Exception {
        JSONObject record=prepared(c,missionId); identity(c,record.getJSONObject("context")); captureTime(c,record);
        String id="mpcap_"+UUID.randomUUID();
        MarketplaceAnchorConfig.write(file(c,"sessions",id),record); return id;
    }
    public static synchronized long beforeShutter(Context c,String sessionId,String missionId) throws Exception {
        JSONObject record=session(c,sessionId);
        if(!missionId.equals(record.getJSONObject("context").getString("mission_id"))) throw new IllegalStateException("Mission/session mismatch.");
        return captureTime(c,record);
    }
    /**
     * A capture without a session returns null, unless its missionId looks like a Marketplace
     * Mission id, in which case a session is required. Inside a session, the mission must match,
     * the asset type must be "image", and capturedAt (an ISO offset string) must pass the window
     * and count check.
     */
    static synchronized JSONObject forSeal(Context c,MobilCamSealBuilder.EvidenceMetaInput in) throws Exception {
        if(!isSession(in.sessionId)){
            if(in.missionId!=null&&in.missionId.matches("mission_[0-9a-f]{64}")) throw new IllegalStateException("Marketplace Mission requires a prepared capture session.");
            return null;
        }
        JSONObject record=session(c,in.sessionId), context=record.getJSONObject("context");
        JSONObject conditions=snapshot(context).getJSONObject("conditions");
        if(!context.getString("mission_id").equals(in.missionId)||!"image".equals(in.assetType)) throw new IllegalStateException("Mission/session or photo type mismatch.");
        MarketplaceCapturePolicy.requireWindow(OffsetDateTime.parse(in.capturedAt).toInstant().toEpochMilli(),
            OffsetDateTime.parse(conditions.getString("start")).toInstant().toEpochMilli(),OffsetDateTime.parse(conditions.getString("end")).toInstant().toEpochMilli(),
            count(c,in.missionId),conditions.getInt("capture_count"));
        // The toString round trip makes a separate copy, so the two fields added below do not
        // change the stored context.
        JSONObject result=new JSONObject(context.toString());
        result.put("capture_time_basis","SERVER_ESTIMATE_WITH_MONOTONIC_CLOCK");
        result.put("capture_time_uncertainty_ms",record.getLong("uncertainty_ms"));
        return result;
    }
    /**
     * Merges the saved ledger with every sealed evidence folder (not staging_, with seal.json)
     * whose meta names this mission and has a marketplace_mission block. Entries are never
     * removed, so the count does not drop when a folder disappears. For example, a ledger {a} plus
     * a sealed folder b gives {a, b} and returns 2.
     */
    public static synchronized int count(Context context,String missionId) throws Exception {
        File ledger=file(context,"counts",missionId);
        JSONObject ids=ledger.exists()?MarketplaceAnchorConfig.read(ledger):new JSONObject();
        File[] folders=MobilCamVaultStore.getEvidenceRoot(context).listFiles(item->item.isDirectory()&&!item.getName().startsWith("staging_"));
        if(folders!=null)for(File folder:folders){
            File meta=new File(folder,"meta.json"), seal=new File(folder,"seal.json");
            if(seal.isFile()){
                JSONObject value=MarketplaceAnchorConfig.read(meta);
                if(missionId.equals(value.optString("mission_id"))&&value.has("marketplace_mission")) ids.put(folder.getName(),true);
            }
        }
        MarketplaceAnchorConfig.write(ledger,ids); return ids.length();
    }
    /**
     * Re-verifies the snapshot hash but not the registration. Any failure, including a missing
     * block field, gives the UNAVAILABLE text instead of throwing.
     */
    public static String describe(Context c,String evidenceId){
        try{ JSONObject m=MarketplaceAnchorConfig.read(MobilCamVaultStore.getSealedEvidence(c,evidenceId).metaFile).optJSONObject("marketplace_mission");
            if(m==null)return "Mission: standalone capture (not linked)"; JSONObject conditions=snapshot(m).getJSONObject("conditions");
            return "Mission: "+conditions.getString("title")+"\nMission ID: "+m.getString("mission_id")+"\nConditions version: "+m.getInt("conditions_version")+"\nAssignment reference: "+m.getString("authorization_id")+"\nMission context included in signed metadata / Seal Hash\nOrder / angle correspondence: NOT_CHECKED\nContent accuracy: NOT_VERIFIED\nPermissions: NOT_CONFIRMED";
        } catch(Exception error){ return "Mission context: UNAVAILABLE / UNVERIFIED"; }
    }
}
