/*
 * Click listener that captures a MainActivity, an OrtaApi.Group, two ints and a String, and
 * forwards them with the clicked View to a static MainActivity method on each click.
 */
package de.soldazo.orta;

import android.view.View;

public final class SelectGroupListener implements View.OnClickListener {
    private final MainActivity activity;
    private final OrtaApi.Group group;
    private final int gen;
    private final int position;
    private final String label;

    /**
     * The values are fixed when the listener is built. A listener attached to a view keeps the
     * group reference it was created with until it is replaced.
     */
    public SelectGroupListener(MainActivity activity, OrtaApi.Group group, int gen, int position, String label) {
        this.activity = activity;
        this.group = group;
        this.gen = gen;
        this.position = position;
        this.label = label;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.onSelectGroup(this.activity, this.group, this.gen, this.position, this.label, view);
    }
}
