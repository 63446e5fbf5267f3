/*
 * Click listener that holds a MainActivity, a BooleanSupplier, an AlertDialog, a JSONObject and a
 * long. On every click it hands them, together with the clicked View, to a static MainActivity
 * method, where all the click handling happens.
 */
package de.soldazo.orta;

import android.app.AlertDialog;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class InviteStatusListener implements View.OnClickListener {
    private final MainActivity activity;
    private final BooleanSupplier current;
    private final AlertDialog dialog;
    private final JSONObject invite;
    private final long expires;

    /**
     * The fields are final, so the same references are passed on every click. Any state change
     * made to the dialog or the JSON object between clicks is visible to the handler.
     */
    public InviteStatusListener(MainActivity activity, BooleanSupplier current, AlertDialog dialog, JSONObject invite, long expires) {
        this.activity = activity;
        this.current = current;
        this.dialog = dialog;
        this.invite = invite;
        this.expires = expires;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order must match the target's parameter list: activity, supplier, dialog,
        // JSON object, long, and the view last.
        MainActivity.onInviteStatus(this.activity, this.current, this.dialog, this.invite, this.expires, view);
    }
}
