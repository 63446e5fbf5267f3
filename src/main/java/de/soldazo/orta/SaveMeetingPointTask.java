/*
 * Runnable that captures a MainActivity, a String, a long, two ints, an AtomicBoolean, a String,
 * two doubles, a further String, an AlertDialog and a TextView. When run, it calls a static
 * MainActivity method with all twelve values in the same order. The dialog and text view are
 * handed over so the handler can change that dialog's display.
 */
package de.soldazo.orta;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SaveMeetingPointTask implements Runnable {
    private final MainActivity activity;
    private final String groupId;
    private final long previous;
    private final int gen;
    private final int source;
    /**
     * This shared flag is the only captured value that can change after construction. Whatever the
     * handler or other code sets on it is seen by every holder of the same instance.
     */
    private final AtomicBoolean busy;
    private final String token;
    private final double latitude;
    private final double longitude;
    private final String name;
    private final AlertDialog dialog;
    private final TextView status;

    /**
     * The two doubles are stored as primitives, so they cannot be null. The Strings and object
     * references, by contrast, are passed through exactly as given.
     */
    public SaveMeetingPointTask(MainActivity activity, String groupId, long previous, int gen, int source, AtomicBoolean busy, String token, double latitude, double longitude, String name, AlertDialog dialog, TextView status) {
        this.activity = activity;
        this.groupId = groupId;
        this.previous = previous;
        this.gen = gen;
        this.source = source;
        this.busy = busy;
        this.token = token;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.dialog = dialog;
        this.status = status;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The long argument precedes the ints in this call, mirroring the constructor's parameter
        // order rather than grouping values by type.
        MainActivity.runSaveMeetingPoint(this.activity, this.groupId, this.previous, this.gen, this.source, this.busy, this.token, this.latitude, this.longitude, this.name, this.dialog, this.status);
    }
}
