/*
 * Decides which device fix the share service keeps and uploads, and words its accuracy the way
 * MapDocument words the accuracy of other people.
 */
package de.soldazo.orta;

import android.location.Location;

/** Auswahl des neuesten brauchbaren Standorts. */
final class LocationSelection {
    /** One upload period: a less accurate fix that is newer by less than this does not replace. */
    private static final long SLIGHTLY_NEWER_MS = 15_000L;

    private LocationSelection() {
    }

    static boolean fresh(Location location) {
        if (location == null) return false;
        try {
            NavigationUrl.validate(location.getLatitude(), location.getLongitude());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        return DistanceLabel.fresh(location.getTime(), System.currentTimeMillis());
    }

    /**
     * A fresh candidate replaces no fix, a stale one or an older one, unless it is less accurate
     * and only slightly newer. A fix without accuracy counts as less accurate than one with it.
     */
    static boolean shouldAccept(Location candidate, Location latest) {
        if (!fresh(candidate)) return false;
        if (!fresh(latest)) return true;
        long newer = candidate.getTime() - latest.getTime();
        if (newer <= 0) return false;
        boolean lessAccurate = latest.hasAccuracy()
                && (!candidate.hasAccuracy() || candidate.getAccuracy() > latest.getAccuracy());
        return !lessAccurate || newer >= SLIGHTLY_NEWER_MS;
    }

    /** Coarse permission or more than 100 m gives the "ungefähr" prefix. */
    static String accuracyLabel(Location location, boolean fine) {
        if (!location.hasAccuracy()) return (fine ? "" : "ungefähr · ") + "Genauigkeit unbekannt";
        return (!fine || location.getAccuracy() > 100 ? "ungefähr · " : "") + "Genauigkeit etwa "
                + Math.max(1L, Math.round(location.getAccuracy())) + " m";
    }
}
