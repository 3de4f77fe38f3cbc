/*
 * Builds the dialogs for viewing and negotiating a mission's use-term conditions, working directly
 * on the mission JSON. open shows the pending change and the last few history entries from
 * terms_exchange. It then offers either the actions allowed for the pending state or one button
 * per adjustable field, and a field button leads to edit, which sends a REQUEST. Every send
 * carries the exchange_version read when the dialog was built. On a response, update writes the
 * new use_terms, hash and exchange back into the same mission object, and a still-visible dialog
 * is closed and open is called again so the view shows the new state.
 */
package me.quameren.shotiq.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceMissionTerms {
    /**
     * Supplied by the caller: it receives the operation payload and hands the response to done,
     * which here reads use_terms, use_terms_hash and exchange from it.
     */
    interface Sender { void send(JSONObject payload, Done done); }
    interface Done { void accept(JSONObject value) throws Exception; }
    /**
     * Any language other than "ja" or "ko" falls back to the English text.
     */
    private static String tr(Activity host, String en, String ja, String ko){
        String language=MarketplaceI18n.language(host); if("ja".equals(language))return ja; if("ko".equals(language))return ko; return en;
    }
    /**
     * Maps field keys, pending states and history operation codes to localized labels; an unknown
     * key is returned unchanged, so an unrecognized code is shown raw instead of failing.
     */
    private static String word(Activity host, String key){
        switch(key){case "purpose":return tr(host,"Purpose","利用目的","사용 목적");case "media":return tr(host,"Media / channels","掲載媒体・チャンネル","매체·채널");case "territory":return tr(host,"Use territory","利用地域","사용 지역");case "period":return tr(host,"Use period","利用期間","사용 기간");case "restrictions":return tr(host,"Editing / redistribution","編集・再配布条件","편집·재배포 조건");
        case "CANDIDATE_REQUESTED":return tr(host,"Awaiting Client reply","依頼側の回答待ち","의뢰자 답변 대기");case "CLIENT_ACCEPTED":return tr(host,"Client accepted; confirm the change","依頼側が承認しました。変更に同意してください。","의뢰자가 승인했습니다. 변경에 동의해 주세요.");case "CLIENT_COUNTERED":return tr(host,"Client proposed another value","依頼側が別の条件を提案しました。","의뢰자가 다른 조건을 제안했습니다.");case "AGREED":return tr(host,"Agreed","双方合意済み","상호 합의 완료");case "KEPT":return tr(host,"Original conditions retained","元の条件を維持","기존 조건 유지");
        case "REQUEST":return tr(host,"Change requested","変更を希望","변경 요청");case "ACCEPT":return tr(host,"Proposal accepted","提案を承認","제안 승인");case "KEEP":return tr(host,"Original conditions retained","元の条件を維持","기존 조건 유지");case "COUNTER":return tr(host,"Another value proposed","別案を提示","다른 조건 제안");case "CONFIRM":return tr(host,"Agree to the change","変更に同意","변경 동의");case "REJECT":return tr(host,"Keep prior conditions","従来条件を選ぶ","기존 조건 선택");case "WITHDRAW":return tr(host,"Withdraw request","調整希望を撤回","조정 요청 철회");}
        return key;
    }
    private static void label(LinearLayout body,String value){TextView view=new TextView(body.getContext());view.setText(value);view.setPadding(0,8,0,8);body.addView(view);}
    private static void button(LinearLayout body,String text,Runnable action){Button btn=new Button(body.getContext());btn.setAllCaps(false);btn.setText(text);body.addView(btn);btn.setOnClickListener(v->action.run());}

    /**
     * True only for the three states that wait on someone; a missing exchange, pending item or
     * state gives "" and false, and AGREED or KEPT also count as not pending, so the field buttons
     * are offered again.
     */
    static boolean pending(JSONObject mission){
        JSONObject exchange=mission.optJSONObject("terms_exchange");
        JSONObject pendingItem=exchange==null?null:exchange.optJSONObject("pending");
        String state=pendingItem==null?"":pendingItem.optString("state");
        return state.equals("CANDIDATE_REQUESTED")||state.equals("CLIENT_ACCEPTED")||state.equals("CLIENT_COUNTERED");
    }
    private static LinearLayout content(Activity host){
        LinearLayout body=new LinearLayout(MarketplaceI18n.dialogContext(host)); body.setOrientation(LinearLayout.VERTICAL); int pad=MarketplaceChrome.dp(host,18); body.setPadding(pad,pad,pad,pad); return body;
    }
    /**
     * The height is set in the show listener because the ScrollView's layout params exist only
     * once the dialog is attached; on a 2000 px tall screen it becomes 1160 px. The body stays
     * live after show, so callers can still append buttons.
     */
    private static AlertDialog modal(Activity host, LinearLayout body, String title){
        ScrollView scroll=new ScrollView(body.getContext()); scroll.addView(body);
        AlertDialog dialog=new MarketplaceI18n.ModalBuilder(host).setTitle(title).setView(scroll).setNegativeButton(MarketplaceI18n.t(host,"Close"),null).create();
        dialog.setOnShowListener(v->{scroll.getLayoutParams().height=Math.round(host.getResources().getDisplayMetrics().heightPixels*.58f);scroll.requestLayout();});
        dialog.show(); return dialog;
    }
    static void open(Activity host, JSONObject mission, Sender send){
        try{
            // Stops silently when the activity is going away, so no dialog is shown on a dead
            // window.
            if(host.isFinishing()||host.isDestroyed())return;
            // getJSONObject throws if conditions or use_terms is absent, which lands in the catch
            // that asks the user to refresh.
            JSONObject terms=mission.getJSONObject("conditions").getJSONObject("use_terms");
            // A mission without an exchange is treated as version 0 with no pending item and no
            // history.
            JSONObject exchange=mission.optJSONObject("terms_exchange"); if(exchange==null)exchange=new JSONObject().put("version",0); int version=exchange.optInt("version");
            JSONObject pendingItem=exchange.optJSONObject("pending"); LinearLayout body=content(host);
            if(pendingItem!=null){ label(body,word(host,pendingItem.optString("field"))+" · "+word(host,pendingItem.optString("state")));
                // Only the values are printed, one per line in the object's key order, without
                // their keys.
                JSONObject values=pendingItem.optJSONObject("values"); if(values!=null){StringBuilder text=new StringBuilder(); Iterator<String> keys=values.keys(); while(keys.hasNext()){String key=keys.next(); text.append(values.optString(key)).append("\n");} label(body,text.toString());}}
            // Only the newest four entries are listed: with 10 entries the loop runs from 6 to 9.
            JSONArray history=exchange.optJSONArray("history"); if(history!=null&&history.length()>0){StringBuilder text=new StringBuilder(); for(int i=Math.max(0,history.length()-4);i<history.length();i++){JSONObject entry=history.getJSONObject(i); text.append(word(host,entry.optString("operation"))).append(" · ").append(word(host,entry.optString("field"))).append("\n");} label(body,text.toString());}
            AlertDialog dialog=modal(host,body,tr(host,"Condition adjustment","利用条件の調整","사용 조건 조정"));
            // pendingItem is non-null here because pending returned true. CANDIDATE_REQUESTED
            // offers only WITHDRAW, and the two client states offer CONFIRM and REJECT. The return
            // skips the field buttons, so no new request can start while one is pending.
            if(pending(mission)){String state=pendingItem.optString("state"); String[] actions=state.equals("CANDIDATE_REQUESTED")?new String[]{"WITHDRAW"}:new String[]{"CONFIRM","REJECT"}; for(String operation:actions)button(body,word(host,operation),()->{try{
                JSONObject params=new JSONObject().put("mission_id",mission.getString("id")).put("exchange_version",version).put("operation",operation);
                // Reopening happens only if the dialog is still showing, so a user who already
                // closed it is not shown a new one; errors while building the payload are shown
                // with their message.
                send.send(params,response->{update(mission,response);if(dialog.isShowing()){dialog.dismiss();open(host,mission,send);}});}catch(Exception e){MarketplaceFeedback.show(host,e.getMessage(),true);}});return;}
            // An absent or empty adjustable list leaves only a notice and no field buttons.
            JSONArray fields=terms.optJSONArray("adjustable"); if(fields==null||fields.length()==0){label(body,tr(host,"All conditions are fixed.","すべて調整不可です。","모든 조건은 조정 불가입니다."));return;}
            // The overview is dismissed before the editor opens, and the editor reuses the same
            // version, so the request is checked against the exchange state that was shown.
            for(int i=0;i<fields.length();i++){String field=fields.getString(i);button(body,word(host,field),()->{dialog.dismiss();edit(host,mission,field,version,send);});}
        }catch(Exception e){MarketplaceFeedback.show(host,tr(host,"Refresh Mission conditions and retry.","Mission条件を更新して再試行してください。","Mission 조건을 새로고침한 후 다시 시도해 주세요."),true);}
    }
    /**
     * Overwrites the mission's use_terms, hash and exchange with the server's copies, which is
     * what the reopened dialog reads.
     */
    private static void update(JSONObject mission,JSONObject response)throws Exception{mission.getJSONObject("conditions").put("use_terms",response.getJSONObject("use_terms"));mission.put("use_terms_hash",response.getString("use_terms_hash"));mission.put("terms_exchange",response.getJSONObject("exchange"));}
    private static void edit(Activity host,JSONObject mission,String field,int version,Sender send){
        // The scope is deep-copied through toString so that edits do not touch the mission until a
        // response replaces it. Purpose and restrictions get multi-line input; lengths are capped
        // at 1000, 2000 and 500 for other fields. Period gets two date inputs. Other fields get a
        // spinner of fixed English values with localized labels, plus a free-text entry at index
        // choices.length. The current value selects its match, so territory "Japan" selects index
        // 1, while "Europe" selects index 3 and shows the prefilled text box.
        try{JSONObject scope=new JSONObject(mission.getJSONObject("conditions").getJSONObject("use_terms").getJSONObject("scope").toString());LinearLayout body=content(host);EditText value=new EditText(body.getContext());value.setSingleLine(!field.equals("purpose")&&!field.equals("restrictions"));value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.equals("restrictions")?2000:field.equals("purpose")?1000:500)});EditText start=null,end=null;Spinner select=null;String[] choices=null;
        // The last spinner entry (index choices.length) switches to free-text input.
        if(field.equals("period")){start=date(host,body,scope.getString("starts_at"),tr(host,"Starts · KST","利用開始・韓国時間","시작·한국 시간"));end=date(host,body,scope.getString("ends_at"),tr(host,"Ends · KST","利用終了・韓国時間","종료·한국 시간"));}else{choices=field.equals("purpose")?new String[]{"Social media","Website","Advertising","Publication","Internal documentation"}:field.equals("media")?new String[]{"Website and social media","Print publication","Internal systems"}:field.equals("territory")?new String[]{"South Korea","Japan","Worldwide"}:new String[]{"Editing allowed; no redistribution or sublicensing.","No editing, redistribution or sublicensing.","Editing and redistribution allowed within the stated purpose."};String[] labels=field.equals("purpose")?new String[]{tr(host,"Social media","SNS掲載","SNS 게시"),tr(host,"Website","Webサイト掲載","웹사이트 게시"),tr(host,"Advertising","広告利用","광고 사용"),tr(host,"Publication","出版利用","출판 사용"),tr(host,"Internal documentation","社内記録","내부 기록")}:field.equals("media")?new String[]{tr(host,"Website and social media","Webサイト・SNS","웹사이트·SNS"),tr(host,"Print publication","印刷・出版物","인쇄·출판물"),tr(host,"Internal systems","社内システム","내부 시스템")}:field.equals("territory")?new String[]{tr(host,"South Korea","韓国","대한민국"),tr(host,"Japan","日本","일본"),tr(host,"Worldwide","全世界","전 세계")}:new String[]{tr(host,"Editing allowed; no redistribution","編集可・再配布と再許諾は禁止","편집 가능·재배포·재허락 금지"),tr(host,"No editing or redistribution","編集・再配布・再許諾は禁止","편집·재배포·재허락 금지"),tr(host,"Editing and redistribution within purpose","記載目的の範囲で編集・再配布可","명시 목적 내 편집·재배포 가능")};String[] displayed=Arrays.copyOf(labels,labels.length+1);displayed[labels.length]=tr(host,"Enter specific conditions","具体的な内容を記入","구체적 내용 입력");select=new Spinner(body.getContext());select.setAdapter(new ArrayAdapter<>(body.getContext(),android.R.layout.simple_spinner_dropdown_item,displayed));value.setText(scope.optString(field));int chosen=choices.length;for(int i=0;i<choices.length;i++)if(choices[i].equals(scope.optString(field)))chosen=i;select.setSelection(chosen);int custom=choices.length;select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int position,long id){value.setVisibility(position==custom?View.VISIBLE:View.GONE);}public void onNothingSelected(AdapterView<?> p){}});body.addView(select);body.addView(value);}
        // first, last, picker and options are effectively-final copies for the lambda. For period,
        // the tags hold the ISO strings set by the pickers. Otherwise a position below
        // options.length sends the English constant, and the last position sends the trimmed free
        // text.
        EditText first=start,last=end;Spinner picker=select;String[] options=choices;AlertDialog dialog=modal(host,body,word(host,field));button(body,tr(host,"Request this change","この変更を希望","이 변경 요청"),()->{try{if(field.equals("period")){scope.put("starts_at",String.valueOf(first.getTag()));scope.put("ends_at",String.valueOf(last.getTag()));}else{scope.put(field,picker.getSelectedItemPosition()<options.length?options[picker.getSelectedItemPosition()]:value.getText().toString().trim());}
            // The payload carries a separate copy of the whole scope, not just the changed field,
            // under the fixed code CHANGE_REQUEST.
            JSONObject params=new JSONObject().put("mission_id",mission.getString("id")).put("exchange_version",version).put("operation","REQUEST").put("field",field).put("code","CHANGE_REQUEST").put("scope",new JSONObject(scope.toString()));
            // After success the reopened overview shows the new pending state in place of the
            // field buttons.
            send.send(params,response->{update(mission,response);if(dialog.isShowing()){dialog.dismiss();open(host,mission,send);}});}catch(Exception e){MarketplaceFeedback.show(host,e.getMessage(),true);}});
        }catch(Exception e){MarketplaceFeedback.show(host,e.getMessage(),true);}
    }
    /**
     * Not focusable, so tapping opens the pickers instead of a keyboard. The tag holds the full
     * ISO string and the text holds the KST display form. The date picker's month is zero-based,
     * hence -1 on the way in and +1 on the way out; the 24-hour time picker's choice is read as
     * Seoul local time, so picking 09:30 stores a string with a +09:00 offset.
     */
    private static EditText date(Activity host,LinearLayout body,String iso,String title){label(body,title);EditText input=new EditText(body.getContext());input.setSingleLine(true);input.setFocusable(false);input.setTag(iso);input.setText(format(iso));input.setOnClickListener(v->{ZonedDateTime date=OffsetDateTime.parse(String.valueOf(input.getTag())).atZoneSameInstant(ZoneId.of("Asia/Seoul"));new DatePickerDialog(MarketplaceI18n.dialogContext(host),(picker,year,month,day)->new TimePickerDialog(MarketplaceI18n.dialogContext(host),(clock,hour,minute)->{String selected=LocalDateTime.of(year,month+1,day,hour,minute).atZone(ZoneId.of("Asia/Seoul")).toOffsetDateTime().toString();input.setTag(selected);input.setText(format(selected));},date.getHour(),date.getMinute(),true).show(),date.getYear(),date.getMonthValue()-1,date.getDayOfMonth()).show();});body.addView(input);return input;}
    /**
     * Shows the instant in Seoul time, so an input at 00:00 UTC displays as 09:00 KST; a non-ISO
     * string throws, and edit's catch then shows the message.
     */
    private static String format(String iso){return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'KST'"));}
}
