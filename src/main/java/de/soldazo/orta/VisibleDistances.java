/*
 * Reduces location snapshots to the newest usable one per device, then builds a German
 * straight-line distance label between two devices. label runs available with the same nowMs, so
 * stale snapshots or invalid coordinates make a device count as absent.
 */
package de.soldazo.orta;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class VisibleDistances {
    private VisibleDistances() {}

    // Keeps the newest fresh snapshot with valid coordinates per device.
    public static OrtaApi.LocationSnapshot[] available(
        OrtaApi.LocationSnapshot[] snapshots, long nowMs
    ) {
        // Insertion order keeps each device at its first accepted position; a newer snapshot
        // replaces the value without moving the key.
        Map<String, OrtaApi.LocationSnapshot> latestByDevice =
            new LinkedHashMap<>();

        for (OrtaApi.LocationSnapshot snapshot : snapshots) {
            if (snapshot == null
                || snapshot.deviceId == null
                || !DistanceLabel.fresh(snapshot.updatedAtMs, nowMs)) {
                continue;
            }

            try {
                // The call matters only for its exception; any IllegalArgumentException drops the
                // snapshot.
                NavigationUrl.validate(snapshot.latitude, snapshot.longitude);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            OrtaApi.LocationSnapshot current =
                latestByDevice.get(snapshot.deviceId);
            // Strict comparison means that on equal timestamps the snapshot earlier in the array
            // is kept.
            if (current == null || snapshot.updatedAtMs > current.updatedAtMs) {
                latestByDevice.put(snapshot.deviceId, snapshot);
            }
        }

        return latestByDevice.values()
            .toArray(new OrtaApi.LocationSnapshot[0]);
    }

    public static String label(
        OrtaApi.LocationSnapshot[] snapshots,
        String firstDeviceId,
        String secondDeviceId,
        long nowMs
    ) {
        // Two equal IDs give the unknown text rather than "0 m".
        if (firstDeviceId == null
            || secondDeviceId == null
            || firstDeviceId.equals(secondDeviceId)) {
            return "Entfernung unbekannt";
        }

        OrtaApi.LocationSnapshot[] visible = available(snapshots, nowMs);
        OrtaApi.LocationSnapshot first = null;
        OrtaApi.LocationSnapshot second = null;
        for (OrtaApi.LocationSnapshot snapshot : visible) {
            if (firstDeviceId.equals(snapshot.deviceId)) first = snapshot;
            if (secondDeviceId.equals(snapshot.deviceId)) second = snapshot;
        }
        if (first == null || second == null) return "Entfernung unbekannt";

        double metres = DistanceLabel.metres(
            first.latitude,
            first.longitude,
            second.latitude,
            second.longitude
        );
        // For example, 950.4 gives "950 m" and 1234 gives "1,2 km" with a German decimal comma,
        // while 999.6 rounds to "1000 m".
        String distance = metres < 1000.0
            ? Math.round(metres) + " m"
            : String.format(Locale.GERMANY, "%.1f km", metres / 1000.0);
        return first.displayName + " \u2194 " + second.displayName
            + ": " + distance + " Luftlinie";
    }
}
