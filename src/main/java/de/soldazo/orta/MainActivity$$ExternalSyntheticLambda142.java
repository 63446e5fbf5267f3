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

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda142 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ BooleanSupplier f$1;
    public final /* synthetic */ AlertDialog f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ long f$4;

    /**
     * The fields are final, so the same references are passed on every click. Any state change
     * made to the dialog or the JSON object between clicks is visible to the handler.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda142(MainActivity mainActivity, BooleanSupplier booleanSupplier, AlertDialog alertDialog, JSONObject jSONObject, long j) {
        this.f$0 = mainActivity;
        this.f$1 = booleanSupplier;
        this.f$2 = alertDialog;
        this.f$3 = jSONObject;
        this.f$4 = j;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order must match the target's parameter list: activity, supplier, dialog,
        // JSON object, long, and the view last.
        MainActivity.$r8$lambda$6iNHqax9wWSi5qPYeVPjjxHLkIM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
