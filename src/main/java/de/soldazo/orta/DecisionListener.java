/*
 * Click listener that captures a MainActivity, a String, an int, an OrtaApi.PendingJoinRequest and
 * two Buttons, and on a click forwards them with the clicked View to a static MainActivity method.
 */
package de.soldazo.orta;

import android.view.View;
import android.widget.Button;

public final class DecisionListener implements View.OnClickListener {
    private final MainActivity activity;
    private final String groupId;
    private final int gen;
    private final OrtaApi.PendingJoinRequest request;
    private final Button approve;
    private final Button reject;

    /**
     * Both Buttons are captured, so the handler can act on either one, not only on the view that
     * was clicked.
     */
    public DecisionListener(MainActivity activity, String groupId, int gen, OrtaApi.PendingJoinRequest request, Button approve, Button reject) {
        this.activity = activity;
        this.groupId = groupId;
        this.gen = gen;
        this.request = request;
        this.approve = approve;
        this.reject = reject;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The pending request reaches the handler as the same object instance given to the
        // constructor.
        MainActivity.onDecision(this.activity, this.groupId, this.gen, this.request, this.approve, this.reject, view);
    }
}
