/*
 * Dialog show listener that captures a MainActivity, an AlertDialog, a String, two ints, an
 * AtomicBoolean, three EditTexts, a TextView, a long and a second String. When the dialog is
 * shown, it passes all of them, plus the DialogInterface that fired the event, to a static
 * MainActivity method. The captured views let that handler read and update the dialog's inputs and
 * text.
 */
package de.soldazo.orta;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MeetingDialogShowListener implements DialogInterface.OnShowListener {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final String groupId;
    private final int gen;
    private final int source;
    /**
     * The AtomicBoolean is the one captured value whose content can change after construction.
     * Because the reference is kept, updates made to it elsewhere are visible when onShow runs.
     */
    private final AtomicBoolean busy;
    private final EditText lat;
    private final EditText lon;
    private final EditText name;
    private final TextView status;
    private final long previous;
    private final String token;

    public MeetingDialogShowListener(MainActivity activity, AlertDialog dialog, String groupId, int gen, int source, AtomicBoolean busy, EditText lat, EditText lon, EditText name, TextView status, long previous, String token) {
        this.activity = activity;
        this.dialog = dialog;
        this.groupId = groupId;
        this.gen = gen;
        this.source = source;
        this.busy = busy;
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.status = status;
        this.previous = previous;
        this.token = token;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onMeetingDialogShow(this.activity, this.dialog, this.groupId, this.gen, this.source, this.busy, this.lat, this.lon, this.name, this.status, this.previous, this.token, dialogInterface);
    }
}
