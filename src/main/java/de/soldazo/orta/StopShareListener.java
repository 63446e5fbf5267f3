/*
 * Click listener holding a MainActivity, a String, an int, a long, a second String and a Button.
 * Each click passes them, plus the clicked View, to a static MainActivity method.
 */
package de.soldazo.orta;

import android.view.View;
import android.widget.Button;

public final class StopShareListener implements View.OnClickListener {
    private final MainActivity activity;
    private final String groupId;
    private final int gen;
    private final long epoch;
    private final String name;
    private final Button stop;

    /**
     * Here the Button is captured last, after the second String, and it reaches the handler in
     * that final position, just before the view.
     */
    public StopShareListener(MainActivity activity, String groupId, int gen, long epoch, String name, Button stop) {
        this.activity = activity;
        this.groupId = groupId;
        this.gen = gen;
        this.epoch = epoch;
        this.name = name;
        this.stop = stop;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.onStopShare(this.activity, this.groupId, this.gen, this.epoch, this.name, this.stop, view);
    }
}
