/*
 * Click listener that stores a MainActivity, an AlertDialog, an int, a String, a second int and a
 * long. It passes them with the clicked View to a static MainActivity method, which does the work.
 */
package de.soldazo.orta;

import android.app.AlertDialog;
import android.view.View;

public final class ShareDurationListener implements View.OnClickListener {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final int gen;
    private final String groupId;
    private final int minutes;
    private final long epoch;

    /**
     * The two ints are separated by the String, so each int's position in the constructor call
     * decides which handler parameter it lands in.
     */
    public ShareDurationListener(MainActivity activity, AlertDialog dialog, int gen, String groupId, int minutes, long epoch) {
        this.activity = activity;
        this.dialog = dialog;
        this.gen = gen;
        this.groupId = groupId;
        this.minutes = minutes;
        this.epoch = epoch;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The dialog reference is handed over as captured, so the handler acts on the dialog that
        // existed when the listener was created.
        MainActivity.onShareDuration(this.activity, this.dialog, this.gen, this.groupId, this.minutes, this.epoch, view);
    }
}
