/*
 * Click listener that captures a MainActivity, an OrtaApi.Group, two ints and a String, and on
 * each click calls a static MainActivity method with them and the clicked View.
 */
package de.soldazo.orta;

import android.view.View;

public final class DeleteGroupListener implements View.OnClickListener {
    private final MainActivity activity;
    private final OrtaApi.Group group;
    private final int gen;
    private final int position;
    private final String label;

    /**
     * The captured values are final and are reused unchanged for every click on the view this
     * listener is attached to.
     */
    public DeleteGroupListener(MainActivity activity, OrtaApi.Group group, int gen, int position, String label) {
        this.activity = activity;
        this.group = group;
        this.gen = gen;
        this.position = position;
        this.label = label;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.onDeleteGroup(this.activity, this.group, this.gen, this.position, this.label, view);
    }
}
