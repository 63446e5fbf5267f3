/*
 * Click listener that keeps a MainActivity, an OrtaApi.Group, two ints and a String. Each click
 * passes all of them, plus the clicked View, unchanged to a static MainActivity handler.
 */
package de.soldazo.orta;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda151 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ OrtaApi.Group f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda151(MainActivity mainActivity, OrtaApi.Group group, int i, int i2, String str) {
        this.f$0 = mainActivity;
        this.f$1 = group;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The two ints keep their constructor order here; swapping them at the creation site would
        // silently change what the handler receives.
        MainActivity.$r8$lambda$W7yCLvf8iguU7_tPQ0649v0588M(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
