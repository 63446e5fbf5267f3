/*
 * Keeps a mark per group while leaving or deleting it runs, so that no share start is authorised
 * or accepted for that group in the meantime.
 */
package de.soldazo.orta;

import android.content.Context;
import android.content.SharedPreferences;

/** Laufende Gruppenaktionen (Verlassen, Löschen). */
final class GroupActions {
    private GroupActions() {
    }

    static boolean pending(Context context, String groupId) {
        return context.getSharedPreferences(LocationShareService.PREFS, Context.MODE_PRIVATE)
                .getBoolean("group_action_" + groupId, false);
    }

    /** Returns the commit result, so that a failed write can stop the action. */
    static boolean mark(Context context, String groupId, boolean pending) {
        SharedPreferences.Editor edit =
                context.getSharedPreferences(LocationShareService.PREFS, Context.MODE_PRIVATE).edit();
        return (pending ? edit.putBoolean("group_action_" + groupId, true) : edit.remove("group_action_" + groupId))
                .commit();
    }
}
