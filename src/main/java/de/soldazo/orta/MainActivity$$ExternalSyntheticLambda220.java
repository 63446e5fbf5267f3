/*
 * Click listener that captures a MainActivity, an OrtaApi.Group, two ints and a String, and on
 * each click calls a static MainActivity method with them and the clicked View.
 */
package de.soldazo.orta;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda220 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ OrtaApi.Group f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;

    /**
     * The captured values are final and are reused unchanged for every click on the view this
     * listener is attached to.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda220(MainActivity mainActivity, OrtaApi.Group group, int i, int i2, String str) {
        this.f$0 = mainActivity;
        this.f$1 = group;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$_veqsHyt9MA2HIMfkL67M9u3woQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
