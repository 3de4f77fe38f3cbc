/*
 * Provides language-picked strings, a local-time formatter and a paged AlertDialog wizard that
 * steps through title and body pairs. Back and Next move an index held in a one-element array and
 * re-render the same dialog in place. On the last step, Next becomes the submit button. The
 * dismiss listener tells submit apart from closing through the finished flag.
 */
package me.quameren.shotiq.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

final class MarketplaceGalleryWizard {
    private MarketplaceGalleryWizard(){}
    /**
     * Returns japanese for "ja", korean for "ko", and english for any other language code.
     */
    static String text(Activity activity,String english,String japanese,String korean){String lang=MarketplaceI18n.language(activity); return "ja".equals(lang)?japanese:"ko".equals(lang)?korean:english;}
    /**
     * Converts an ISO offset timestamp to the device zone; if parsing throws, the input string is
     * returned unchanged.
     */
    static String time(String iso){try{return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z"));}catch(Exception e){return iso;}}
    static void show(AppCompatActivity activity,String[] titles,String[] bodies,String submitLabel,Runnable onSubmit,Runnable onClose){
        // Each step needs both a title and a body, so mismatched or empty arrays are rejected
        // before any view is built.
        if(titles.length==0||titles.length!=bodies.length)throw new IllegalArgumentException("Wizard steps unavailable");
        // One-element arrays let the lambdas below change the step index and finished flag; pad is
        // 16 dp in pixels.
        int[]index={0};boolean[]finished={false};LinearLayout root=new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);int pad=(int)(activity.getResources().getDisplayMetrics().density*16);
        ScrollView scroll=new ScrollView(activity);TextView body=MarketplaceHomeActivity.label(activity,"");body.setTextSize(15);
        body.setPadding(pad,pad,pad,pad);scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(-1,-2));
        // Buttons get null listeners here and are wired in onShow. getButton returns null before
        // the dialog is shown, and listeners set directly on the buttons keep the dialog open on
        // Next and Back.
        // Without a title here the dialog drops its title panel and render's setTitle shows nothing.
        AlertDialog dialog=new MarketplaceI18n.ModalBuilder(activity).setTitle(titles[0]).setView(root)
                .setNegativeButton(text(activity,"Close","閉じる","닫기"),null)
                .setNeutralButton(text(activity,"Back","戻る","뒤로"),null)
                .setPositiveButton(text(activity,"Next","次へ","다음"),null).create();
        // For index 1 of three steps the title reads "2 / 3 · " plus that step's title; Back is
        // disabled on the first step and Next becomes submitLabel on the last.
        Runnable render=()->{dialog.setTitle((index[0]+1)+" / "+titles.length+" · "+titles[index[0]]);
            body.setText(bodies[index[0]]);scroll.scrollTo(0,0);dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(index[0]>0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(index[0]==titles.length-1?submitLabel:text(activity,"Next","次へ","다음"));};
        // Any dismissal other than submit (Close, back key, outside touch) runs onClose. The
        // scroll area is fixed at 48% of screen height so long bodies scroll inside the dialog.
        dialog.setOnDismissListener(d->{if(!finished[0])onClose.run();});dialog.setOnShowListener(d->{int wizardHeight=(int)(activity.getResources().getDisplayMetrics().heightPixels*0.48);
            scroll.setLayoutParams(new LinearLayout.LayoutParams(-1,wizardHeight));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v->dialog.dismiss());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v->{if(index[0]>0){index[0]--;render.run();}});
            // The finished check and disabling the button stop a double tap from submitting twice;
            // finished is set before dismiss so the dismiss listener skips onClose.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{if(finished[0])return;
                if(index[0]<titles.length-1){index[0]++;render.run();}
                else{finished[0]=true;dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);dialog.dismiss();onSubmit.run();}});
            render.run();}); dialog.show();
    }
}
