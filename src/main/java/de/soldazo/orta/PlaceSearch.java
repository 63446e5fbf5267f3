/*
 * Turns a user search string into a Photon request URL and turns the JSON response into a short,
 * checked list of places. query splits the input into an optional place name and a search word,
 * and maps known words to a fixed category. searchUrl then searches inside a map area, and
 * placeUrl geocodes a place name. Request.fetch downloads one response under a shared two-second
 * rate limit, a size cap and cancellation, and parse keeps only well-formed point features inside
 * the requested area. Bounds.around builds the area for a follow-up search around a geocoded
 * place.
 */
package de.soldazo.orta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Kartenausschnitt oder Orts-Geocode → strikt geprüfte Photon-Antworten. */
public final class PlaceSearch {
    public static final String ORIGIN = "https://photon.komoot.io";
    /**
     * Used both as the limit parameter of area searches and as the cap on how many results parse
     * keeps.
     */
    public static final int LIMIT = 12;
    /**
     * 262144 bytes is 256 KiB. It is enforced while the body streams in and again in parse.
     */
    public static final int MAX_BYTES = 262144;

    /** Kuratierte Kategorien: nur diese Werte dürfen im Query-Parameter stehen. */
    private static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
    static {
        CATEGORIES.put("restaurant", "osm.amenity.restaurant");
        CATEGORIES.put("restaurants", "osm.amenity.restaurant");
        CATEGORIES.put("cafe", "osm.amenity.cafe");
        CATEGORIES.put("café", "osm.amenity.cafe");
        CATEGORIES.put("hotel", "osm.tourism.hotel");
        CATEGORIES.put("bäckerei", "osm.shop.bakery");
        CATEGORIES.put("supermarkt", "osm.shop.supermarket");
        CATEGORIES.put("parkplatz", "osm.amenity.parking");
    }

    public static final class Query {
        public final String original;
        public final String place;
        public final String category;
        public final String text;
        Query(String original, String place, String text) {
            this.original = original;
            this.place = place;
            this.text = text;
            // The lookup lowercases with Locale.ROOT, so "Café" and "café" both resolve. Unknown
            // words give an empty string, which searchUrl treats as free text.
            category = CATEGORIES.getOrDefault(text.toLowerCase(Locale.ROOT), "");
        }
    }

    public static Query query(String input) {
        String text = clean(input, 120);
        // Blank or whitespace-only input becomes empty after clean's trim and is rejected here.
        if (text.isEmpty()) throw new IllegalArgumentException("Suchwort eingeben.");
        int bar = text.indexOf('|');
        if (bar >= 0) {
            // Exactly one '|' is allowed. "A | B | C" fails because the first and last index
            // differ.
            if (bar != text.lastIndexOf('|')) {
                throw new IllegalArgumentException("Ort | Suchwort verwenden.");
            }
            String place = text.substring(0, bar).trim();
            String item = text.substring(bar + 1).trim();
            // Example: "Berlin | Museum" gives place "Berlin" and item "Museum", with an empty
            // category because the word is not a key.
            if (place.isEmpty() || item.isEmpty()) {
                throw new IllegalArgumentException("Ort | Suchwort verwenden.");
            }
            return new Query(text, place, item);
        }
        // A match needs a space before the word, so plain "Restaurant" falls through to the
        // place-less query, while "Potsdam Restaurant" gives place "Potsdam" and item
        // "Restaurant".
        for (String category : CATEGORIES.keySet()) {
            if (text.toLowerCase(Locale.ROOT).endsWith(" " + category)) {
                String place = text.substring(0, text.length() - category.length()).trim();
                // The item is cut from the original text, not the lowercased copy, so its case is
                // kept for display and later lookup.
                String item = text.substring(text.length() - category.length());
                return new Query(text, place, item);
            }
        }
        return new Query(text, "", text);
    }

    private static String clean(String input, int limit) {
        // The limit applies before trimming, so surrounding whitespace counts toward it. Bad text
        // is rejected, never truncated.
        if (input == null || input.length() > limit ||
                input.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Ungültiger oder zu langer Text.");
        }
        return input.trim();
    }

    private static String encode(String value) {
        // Form encoding with UTF-8, so spaces become '+' and umlauts are percent-encoded.
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    public static String searchUrl(Query query, Bounds bounds) {
        // With a known category, only the fixed include value from CATEGORIES is sent and the
        // typed text is not. Otherwise the text goes out as q, and both forms are restricted to
        // the bounding box.
        return ORIGIN + "/api/?lang=de&limit=" + LIMIT + "&bbox=" + encode(bounds.csv()) +
                (query.category.isEmpty() ? "&q=" + encode(query.text) : "&include=" + query.category);
    }

    public static String placeUrl(Query query) {
        // There is no bbox, so geocoding is worldwide. It returns at most five candidates from the
        // city, locality and district layers.
        return ORIGIN + "/api/?lang=de&limit=5&q=" + encode(query.place) +
                "&layer=city&layer=locality&layer=district";
    }

    public static final class Bounds {
        public final double west, south, east, north;
        /** Höchstens 2° je Achse, ohne Datumsgrenze. */
        public Bounds(double west, double south, double east, double north) {
            // Rejects non-finite values, inverted edges, any box crossing the date line (west >=
            // east) and latitudes beyond ±85. For example, 13.0,52.3,13.2,52.5 passes, while
            // 179,0,-179,1 fails.
            if (!Double.isFinite(west) || !Double.isFinite(south) ||
                    !Double.isFinite(east) || !Double.isFinite(north) ||
                    west < -180 || east > 180 || south < -85 || north > 85 ||
                    west >= east || south >= north || east - west > 2 || north - south > 2) {
                throw new IllegalArgumentException("Bitte näher heranzoomen (höchstens 2° je Achse, ohne Datumsgrenze).");
            }
            this.west = west; this.south = south; this.east = east; this.north = north;
        }
        public boolean contains(double lat, double lon) {
            // Edges are inclusive, so a point exactly on the border is kept by parse.
            return lat >= south && lat <= north && lon >= west && lon <= east;
        }
        /** Reihenfolge West,Süd,Ost,Nord. */
        public String csv() { return west + "," + south + "," + east + "," + north; }
        public static Bounds around(Result result) {
            // The latitude span is ±0.09°, and the longitude half-width is widened by 1/cos(lat)
            // so the box stays roughly square. At latitude 52.4, cos ≈ 0.61 gives a half-width of
            // about 0.148°. The 0.15 floor limits widening above about 81.4°.
            double half = Math.min(0.8, 0.09 / Math.max(0.15,
                    Math.cos(Math.toRadians(result.latitude))));
            // Clamping can invert the box near the poles: at latitude -89, south becomes -85 and
            // north -88.91, so the constructor throws.
            return new Bounds(Math.max(-180, result.longitude - half),
                    Math.max(-85, result.latitude - 0.09),
                    Math.min(180, result.longitude + half),
                    Math.min(85, result.latitude + 0.09));
        }
    }

    /**
     * Immutable result whose coordinates and texts are all checked on construction. Any failure
     * throws IllegalArgumentException.
     */
    public static final class Result {
        public final String label;
        public final String detail;
        public final double latitude;
        public final double longitude;
        public Result(String label, String detail, double latitude, double longitude) {
            NavigationUrl.validate(latitude, longitude);
            this.label = clean(label, 80);
            this.detail = clean(detail, 240);
            this.latitude = latitude;
            this.longitude = longitude;
            // The emptiness check runs after trimming, so a name made only of spaces is rejected.
            if (this.label.isEmpty()) throw new IllegalArgumentException("Ergebnis ohne Namen.");
        }
    }

    /**
     * Earliest monotonic millisecond (from nanoTime) at which the next fetch may start. It is
     * shared by all Request instances and accessed only under the PlaceSearch.class lock.
     */
    private static long nextRequestMillis;

    /** Öffnet die HTTP-Verbindung zu einer URL. */
    interface ConnectionFactory {
        /**
         * Lets the package-private constructor inject connections. The public constructor opens
         * them through URL.
         */
        HttpURLConnection open(String url) throws Exception;
    }

    /**
     * Holds one download. cancel may be called from another thread, which is why the state fields
     * are volatile.
     */
    public static final class Request {
        private final ConnectionFactory factory;
        private volatile HttpURLConnection connection;
        private volatile boolean canceled;

        public Request() {
            this(url -> (HttpURLConnection) new URL(url).openConnection());
        }

        Request(ConnectionFactory factory) {
            this.factory = factory;
        }

        /** Bricht die laufende Anfrage ab. */
        public void cancel() {
            // The flag is set before disconnecting, so fetch reports a cancellation even when the
            // disconnect makes the pending read fail.
            canceled = true;
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        public boolean canceled() { return canceled; }

        /** Ruft nur Photon-URLs ab, höchstens eine Anfrage je zwei Sekunden. */
        public List<Result> fetch(String url, Bounds bounds) throws Exception {
            // The target is checked before any rate slot is used or connection opened.
            if (!url.startsWith(ORIGIN + "/api/?")) {
                throw new IOException("Unzulässiges Suchziel.");
            }
            if (canceled) throw new IOException("Suche abgebrochen.");
            synchronized (PlaceSearch.class) {
                long now = System.nanoTime() / 1_000_000L;
                if (now < nextRequestMillis) {
                    throw new IOException("Suchpause – bitte kurz warten und erneut suchen.");
                }
                // The two-second slot is used up as soon as this check passes, even if the request
                // later fails. A second call within two seconds throws without network access.
                nextRequestMillis = now + 2000L;
            }
            HttpURLConnection connection = factory.open(url);
            // Publishing the connection lets cancel disconnect it. The check that follows covers a
            // cancel that ran before this assignment.
            this.connection = connection;
            try {
                if (canceled) throw new IOException("Suche abgebrochen.");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // Redirects are not followed, so any 3xx reply ends in the non-200 error below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "ORTA/1.4.4 (https://orta.example)");
                connection.setRequestProperty("Accept", "application/json");
                connection.setUseCaches(false);
                int status = connection.getResponseCode();
                if (status == 429) {
                    synchronized (PlaceSearch.class) {
                        // A 429 reply blocks every instance for 60 seconds, not just this request.
                        nextRequestMillis = System.nanoTime() / 1_000_000L + 60_000L;
                    }
                    throw new IOException("Suchdienst ausgelastet. In einer Minute erneut versuchen.");
                }
                if (status != 200) throw new IOException("Suchdienst nicht verfügbar (HTTP " + status + ").");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // A 12-second limit for the whole body. It is checked only after each read
                // returns, while the 8-second read timeout bounds a single blocking read.
                long deadline = System.nanoTime() + 12_000_000_000L;
                try (InputStream in = connection.getInputStream()) {
                    while ((read = in.read(buffer)) != -1) {
                        if (canceled || Thread.currentThread().isInterrupted() ||
                                System.nanoTime() > deadline) {
                            throw new IOException("Suche abgebrochen/zu langsam.");
                        }
                        // The check comes before writing, so the buffer never exceeds MAX_BYTES.
                        if (out.size() + read > MAX_BYTES) throw new IOException("Antwort zu groß.");
                        out.write(buffer, 0, read);
                    }
                }
                if (canceled) throw new IOException("Suche abgebrochen.");
                return parse(out.toString("UTF-8"), bounds);
            } finally {
                // Always runs, so the connection is released and a later cancel does not touch a
                // finished connection.
                connection.disconnect();
                this.connection = null;
            }
        }
    }

    /**
     * A malformed top level or a missing features array throws to the caller, whereas errors
     * inside one feature only skip that feature.
     */
    public static List<Result> parse(String body, Bounds requested) throws Exception {
        if (body.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IOException("Antwort zu groß.");
        }
        JSONArray features = new JSONObject(body).getJSONArray("features");
        // More than 100 features rejects the whole response, not just the surplus.
        if (features.length() > 100) throw new IOException("Zu viele Ergebnisse.");
        List<Result> results = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < features.length() && results.size() < LIMIT; index++) {
            try {
                JSONObject feature = features.getJSONObject(index);
                JSONObject geometry = feature.getJSONObject("geometry");
                JSONObject properties = feature.getJSONObject("properties");
                if (!"Point".equals(geometry.getString("type"))) continue;
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                if (coordinates.length() != 2) continue;
                // GeoJSON order is longitude, latitude. The Number test rejects strings such as
                // "13.4" that getDouble would otherwise convert.
                if (!(coordinates.get(0) instanceof Number) || !(coordinates.get(1) instanceof Number)) continue;
                double longitude = coordinates.getDouble(0);
                double latitude = coordinates.getDouble(1);
                NavigationUrl.validate(latitude, longitude);
                // requested is null for place geocoding, so candidates are not filtered by area.
                if (requested != null && !requested.contains(latitude, longitude)) continue;
                Object rawName = properties.opt("name");
                if (!(rawName instanceof String)) continue;
                StringBuilder detail = new StringBuilder();
                // Parts are joined in this fixed order with " · ". A part over 80 characters, or a
                // joined detail over 240, throws and drops the feature.
                for (String key : new String[] {"city", "district", "state", "country", "street", "housenumber"}) {
                    Object value = properties.opt(key);
                    if (value instanceof String) {
                        if (detail.length() > 0) detail.append(" · ");
                        detail.append(clean((String) value, 80));
                    }
                }
                Result result = new Result((String) rawName, detail.toString(), latitude, longitude);
                // Duplicates share the label and coordinates rounded to five decimals. For
                // example, 52.400004 and 52.400001 both become 5240000; the first is kept.
                if (seen.add(result.label + ":" + Math.round(latitude * 100_000) +
                        ":" + Math.round(longitude * 100_000))) results.add(result);
            } catch (IllegalArgumentException | JSONException ignored) {
                // Eine unsichere Feature-Zeile wird vollständig übersprungen.
            }
        }
        return results;
    }

    private PlaceSearch() { }
}
