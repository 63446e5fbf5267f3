/*
 * Click listener that keeps a MainActivity, an OrtaApi.Group, two ints and a String. Each click
 * passes all of them, plus the clicked View, unchanged to a static MainActivity handler.
 */
package de.soldazo.orta;

import android.view.View;

public final class LeaveGroupListener implements View.OnClickListener {
    private final MainActivity activity;
    private final OrtaApi.Group group;
    private final int gen;
    private final int position;
    private final String label;

    public LeaveGroupListener(MainActivity activity, OrtaApi.Group group, int gen, int position, String label) {
        this.activity = activity;
        this.group = group;
        this.gen = gen;
        this.position = position;
        this.label = label;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The two ints keep their constructor order here; swapping them at the creation site would
        // silently change what the handler receives.
        MainActivity.onLeaveGroup(this.activity, this.group, this.gen, this.position, this.label, view);
    }
}
