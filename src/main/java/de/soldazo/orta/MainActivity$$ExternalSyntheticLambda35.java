/*
 * Runnable that captures a MainActivity, a String, a long, two ints, an AtomicBoolean, a String,
 * two doubles, a further String, an AlertDialog and a TextView. When run, it calls a static
 * MainActivity method with all twelve values in the same order. The dialog and text view are
 * handed over so the handler can change that dialog's display.
 */
package de.soldazo.orta;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda35 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    /**
     * This shared flag is the only captured value that can change after construction. Whatever the
     * handler or other code sets on it is seen by every holder of the same instance.
     */
    public final /* synthetic */ AtomicBoolean f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ double f$7;
    public final /* synthetic */ double f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ AlertDialog f$10;
    public final /* synthetic */ TextView f$11;

    /**
     * The two doubles are stored as primitives, so they cannot be null. The Strings and object
     * references, by contrast, are passed through exactly as given.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda35(MainActivity mainActivity, String str, long j, int i, int i2, AtomicBoolean atomicBoolean, String str2, double d, double d2, String str3, AlertDialog alertDialog, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = j;
        this.f$3 = i;
        this.f$4 = i2;
        this.f$5 = atomicBoolean;
        this.f$6 = str2;
        this.f$7 = d;
        this.f$8 = d2;
        this.f$9 = str3;
        this.f$10 = alertDialog;
        this.f$11 = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The long argument precedes the ints in this call, mirroring the constructor's parameter
        // order rather than grouping values by type.
        MainActivity.$r8$lambda$_btSctKJAjXKn1czWi7zulMHLjE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
