/*
 * Dialog show listener that captures a MainActivity, an AlertDialog, a String, two ints, an
 * AtomicBoolean, three EditTexts, a TextView, a long and a second String. When the dialog is
 * shown, it passes all of them, plus the DialogInterface that fired the event, to a static
 * MainActivity method. The captured views let that handler read and update the dialog's inputs and
 * text.
 */
package de.soldazo.orta;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda301 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    /**
     * The AtomicBoolean is the one captured value whose content can change after construction.
     * Because the reference is kept, updates made to it elsewhere are visible when onShow runs.
     */
    public final /* synthetic */ AtomicBoolean f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ TextView f$9;
    public final /* synthetic */ long f$10;
    public final /* synthetic */ String f$11;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda301(MainActivity mainActivity, AlertDialog alertDialog, String str, int i, int i2, AtomicBoolean atomicBoolean, EditText editText, EditText editText2, EditText editText3, TextView textView, long j, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = str;
        this.f$3 = i;
        this.f$4 = i2;
        this.f$5 = atomicBoolean;
        this.f$6 = editText;
        this.f$7 = editText2;
        this.f$8 = editText3;
        this.f$9 = textView;
        this.f$10 = j;
        this.f$11 = str2;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.$r8$lambda$sSaJXdXe2YwkuGMI9ePrEqXY6i4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, dialogInterface);
    }
}
