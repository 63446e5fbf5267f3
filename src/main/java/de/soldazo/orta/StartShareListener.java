/*
 * Click listener that captures a MainActivity, a String, an int, a long, a Button and a second
 * String, and forwards them with the clicked View to a static MainActivity method.
 */
package de.soldazo.orta;

import android.view.View;
import android.widget.Button;

public final class StartShareListener implements View.OnClickListener {
    private final MainActivity activity;
    private final String groupId;
    private final int gen;
    private final long epoch;
    private final Button start;
    private final String name;

    /**
     * The Button sits between the two Strings, so the handler receives it as its fifth argument.
     * Keeping the same Button reference lets the handler change that button's state.
     */
    public StartShareListener(MainActivity activity, String groupId, int gen, long epoch, Button start, String name) {
        this.activity = activity;
        this.groupId = groupId;
        this.gen = gen;
        this.epoch = epoch;
        this.start = start;
        this.name = name;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.onStartShare(this.activity, this.groupId, this.gen, this.epoch, this.start, this.name, view);
    }
}
