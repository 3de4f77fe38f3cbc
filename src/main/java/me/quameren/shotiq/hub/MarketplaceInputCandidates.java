/*
 * Adds a suggestion button under a text field. Tapping it opens a localized list of preset values.
 * The class keeps no state, so each call wires up its own button and dialog.
 */
package me.quameren.shotiq.hub;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

final class MarketplaceInputCandidates {
    /**
     * Picking an item overwrites the field. "Enter another value" focuses the field and asks for
     * the soft keyboard instead.
     */
    static void add(Activity a,LinearLayout parent,EditText target,String[] values){
        // The label is localized once, when the button is built. allCaps is turned off so the
        // translated text keeps its case.
        Button button=new Button(a);button.setText(MarketplaceI18n.t(a,"Choose a suggestion"));button.setAllCaps(false);parent.addView(button);
        button.setOnClickListener(v->new MarketplaceI18n.ModalBuilder(a).setTitle(MarketplaceI18n.t(a,"Choose a suggestion")).setItems(values,(d,w)->target.setText(values[w])).setNegativeButton(MarketplaceI18n.t(a,"Enter another value"),(d,w)->{target.requestFocus();((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(target,InputMethodManager.SHOW_IMPLICIT);}).show());
    }
}
