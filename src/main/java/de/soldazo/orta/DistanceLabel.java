/*
 * Holds the own position as a fix, checks the freshness window that MapDocument applies to people
 * and builds the German straight-line distance text between the own fix and another position.
 */
package de.soldazo.orta;

import java.util.Locale;

/** Luftlinie zwischen dem eigenen Standort und einer anderen Position. */
public final class DistanceLabel {
    private DistanceLabel() {
    }

    /** The own position with the time it was measured. */
    public static final class Fix {
        public final double latitude;
        public final double longitude;
        public final long updatedAtMs;

        public Fix(double latitude, double longitude, long updatedAtMs) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.updatedAtMs = updatedAtMs;
        }
    }

    /**
     * MapDocument's window: positive, at most 120 s old and at most 30 s ahead of nowMs.
     */
    public static boolean fresh(long updatedAtMs, long nowMs) {
        return updatedAtMs > 0 && nowMs - updatedAtMs <= 120_000L && updatedAtMs - nowMs <= 30_000L;
    }

    /** Great-circle distance in metres (haversine, mean earth radius). */
    public static double metres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double phi1 = Math.toRadians(latitude1), phi2 = Math.toRadians(latitude2);
        double halfPhi = Math.sin((phi2 - phi1) / 2);
        double halfLambda = Math.sin(Math.toRadians(longitude2 - longitude1) / 2);
        double a = halfPhi * halfPhi + Math.cos(phi1) * Math.cos(phi2) * halfLambda * halfLambda;
        return 2 * 6_371_008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public static String label(Fix fix, double latitude, double longitude, long updatedAtMs, long nowMs) {
        if (fix == null || !fresh(fix.updatedAtMs, nowMs) || !fresh(updatedAtMs, nowMs)) {
            return "Entfernung unbekannt";
        }
        double metres = metres(fix.latitude, fix.longitude, latitude, longitude);
        return (metres < 1000.0 ? Math.round(metres) + " m"
                : String.format(Locale.GERMANY, "%.1f km", metres / 1000.0)) + " Luftlinie";
    }
}
