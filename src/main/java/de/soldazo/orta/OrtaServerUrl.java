/*
 * Holds one fixed server origin and checks a candidate origin against it.
 */
package de.soldazo.orta;

/** The trusted ORTA server origin. */
public final class OrtaServerUrl {
    public static final String ORIGIN = "https://orta.example";

    private OrtaServerUrl() {
    }

    public static boolean isTrustedOrigin(String origin) {
        // This is an exact, case-sensitive string match: a trailing slash or an explicit port
        // gives false, and so does null.
        return ORIGIN.equals(origin);
    }
}
