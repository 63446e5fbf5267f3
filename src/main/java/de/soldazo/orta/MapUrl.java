/*
 * Checks that a coordinate is finite and in range, then formats an OpenStreetMap embed URL. The
 * URL's bounding box is the point ±0.02° clipped to the world range, with a marker placed on the
 * point.
 */
package de.soldazo.orta;

import java.util.Locale;

/**
 * Creates OpenStreetMap embed URLs for validated coordinates.
 */
public final class MapUrl {
    /**
     * 0.02° of latitude is about 2.2 km, so an unclipped box spans roughly 4.4 km north to south.
     */
    private static final double HALF_BOX_SIZE_DEGREES = 0.02d;

    private MapUrl() {
    }

    public static String forCoordinates(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || latitude < -90 || latitude > 90
                || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Coordinates are outside valid ranges.");
        }

        // Clamping makes the box smaller and off-centre near the poles or ±180. For example,
        // latitude 89.99 gives a latitude span of 89.97 to 90.
        double minimumLatitude = Math.max(-90, latitude - HALF_BOX_SIZE_DEGREES);
        double maximumLatitude = Math.min(90, latitude + HALF_BOX_SIZE_DEGREES);
        double minimumLongitude = Math.max(-180, longitude - HALF_BOX_SIZE_DEGREES);
        double maximumLongitude = Math.min(180, longitude + HALF_BOX_SIZE_DEGREES);

        // Locale.US forces "." as the decimal separator. The bbox order is west, south, east,
        // north, and %%2C produces an encoded comma.
        return String.format(Locale.US,
                "https://www.openstreetmap.org/export/embed.html"
                        + "?bbox=%.6f%%2C%.6f%%2C%.6f%%2C%.6f&layer=mapnik&marker=%.6f%%2C%.6f",
                minimumLongitude, minimumLatitude, maximumLongitude, maximumLatitude,
                latitude, longitude);
    }

    /**
     * Always returns true.
     */
    public static boolean requiresJavaScript() {
        return true;
    }
}
