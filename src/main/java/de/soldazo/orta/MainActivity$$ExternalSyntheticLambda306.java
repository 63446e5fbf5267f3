/*
 * Click listener that captures a MainActivity, a String, an int, a long, a Button and a second
 * String, and forwards them with the clicked View to a static MainActivity method.
 */
package de.soldazo.orta;

import android.view.View;
import android.widget.Button;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda306 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ String f$5;

    /**
     * The Button sits between the two Strings, so the handler receives it as its fifth argument.
     * Keeping the same Button reference lets the handler change that button's state.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda306(MainActivity mainActivity, String str, int i, long j, Button button, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = j;
        this.f$4 = button;
        this.f$5 = str2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$Zls_hdMY5Y_Sqg6uchWPo1bToPQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
