/*
 * Click listener that captures a MainActivity, an OrtaApi.Group, two ints and a String, and
 * forwards them with the clicked View to a static MainActivity method on each click.
 */
package de.soldazo.orta;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda149 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ OrtaApi.Group f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;

    /**
     * The values are fixed when the listener is built. A listener attached to a view keeps the
     * group reference it was created with until it is replaced.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda149(MainActivity mainActivity, OrtaApi.Group group, int i, int i2, String str) {
        this.f$0 = mainActivity;
        this.f$1 = group;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$eJAGQ9rr5ZtoM0gchputxTJVs9o(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
