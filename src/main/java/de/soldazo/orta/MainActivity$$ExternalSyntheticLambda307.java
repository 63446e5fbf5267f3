/*
 * Click listener holding a MainActivity, a String, an int, a long, a second String and a Button.
 * Each click passes them, plus the clicked View, to a static MainActivity method.
 */
package de.soldazo.orta;

import android.view.View;
import android.widget.Button;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda307 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ Button f$5;

    /**
     * Here the Button is captured last, after the second String, and it reaches the handler in
     * that final position, just before the view.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda307(MainActivity mainActivity, String str, int i, long j, String str2, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = i;
        this.f$3 = j;
        this.f$4 = str2;
        this.f$5 = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$9JBH6ZlDs7NUN9sooqbHZyvVA_A(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
