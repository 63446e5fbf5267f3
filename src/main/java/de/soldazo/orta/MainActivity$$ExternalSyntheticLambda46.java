/*
 * Click listener that captures a MainActivity, a String, an int, an OrtaApi.PendingJoinRequest and
 * two Buttons, and on a click forwards them with the clicked View to a static MainActivity method.
 */
package de.soldazo.orta;

import android.view.View;
import android.widget.Button;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda46 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ OrtaApi.PendingJoinRequest f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ Button f$5;

    /**
     * Both Buttons are captured, so the handler can act on either one, not only on the view that
     * was clicked.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda46(MainActivity mainActivity, String str, int i, OrtaApi.PendingJoinRequest pendingJoinRequest, Button button, Button button2) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = pendingJoinRequest;
        this.f$4 = button;
        this.f$5 = button2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The pending request reaches the handler as the same object instance given to the
        // constructor.
        MainActivity.$r8$lambda$uflaSffuSsf2RZk49TUu0RQcP5M(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
