/*
 * Builds navigation links for validated coordinates: a Google Maps driving route, a geo: URI with
 * an optional label, and an OpenStreetMap directions page. Every builder calls validate first, and
 * MapDocument calls it as well, so out-of-range input fails with the same IllegalArgumentException
 * everywhere.
 */
package de.soldazo.orta;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/** Builds navigation URLs for validated coordinates. */
public final class NavigationUrl {
    private NavigationUrl() {
    }

    public static String forDrivingRoute(double originLatitude, double originLongitude,
            double destinationLatitude, double destinationLongitude) {
        // Both ends are checked before formatting, so a bad origin or a bad destination fails the
        // same way.
        validate(originLatitude, originLongitude);
        validate(destinationLatitude, destinationLongitude);
        return String.format(Locale.US,
                "https://www.google.com/maps/dir/?api=1&origin=%.6f%%2C%.6f&destination=%.6f%%2C%.6f&travelmode=driving",
                originLatitude, originLongitude,
                destinationLatitude, destinationLongitude);
    }

    public static String forGeoTarget(double latitude, double longitude, String label) {
        validate(latitude, longitude);
        String query = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        // A null or blank label is left out. Otherwise the trimmed label is appended in
        // parentheses after the coordinates.
        if (label != null && !label.trim().isEmpty()) {
            query += "(" + label.trim() + ")";
        }
        try {
            // URLEncoder uses form encoding, so spaces become "+". They are rewritten to %20,
            // while a literal "+" in the label was already encoded as %2B and is unaffected.
            // Example: "52.520000,13.405000(Main Station)" becomes
            // "52.520000%2C13.405000%28Main%20Station%29".
            return "geo:0,0?q=" + URLEncoder.encode(query, "UTF-8")
                    .replace("+", "%20");
        } catch (UnsupportedEncodingException exception) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(exception);
        }
    }

    public static String forWebTarget(double latitude, double longitude) {
        validate(latitude, longitude);
        // %%3B produces an encoded ";" with nothing before it, so the route has an empty start and
        // only the target as its end.
        return String.format(Locale.US,
                "https://www.openstreetmap.org/directions?engine=fossgis_osrm_car&route=%%3B%.6f%%2C%.6f",
                latitude, longitude);
    }

    /**
     * Bounds are inclusive, so ±90 and ±180 pass, while NaN and infinities are rejected.
     */
    public static void validate(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || latitude < -90 || latitude > 90
                || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Coordinates are outside valid ranges.");
        }
    }
}
