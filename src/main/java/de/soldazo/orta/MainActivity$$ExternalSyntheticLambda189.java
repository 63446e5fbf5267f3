/*
 * Click listener that stores a MainActivity, an AlertDialog, an int, a String, a second int and a
 * long. It passes them with the clicked View to a static MainActivity method, which does the work.
 */
package de.soldazo.orta;

import android.app.AlertDialog;
import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda189 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ long f$5;

    /**
     * The two ints are separated by the String, so each int's position in the constructor call
     * decides which handler parameter it lands in.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda189(MainActivity mainActivity, AlertDialog alertDialog, int i, String str, int i2, long j) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = i;
        this.f$3 = str;
        this.f$4 = i2;
        this.f$5 = j;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The dialog reference is handed over as captured, so the handler acts on the dialog that
        // existed when the listener was created.
        MainActivity.$r8$lambda$eBRWZYzTrz7ui5SQ9vF_hKXw7b0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
