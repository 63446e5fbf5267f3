/*
 * Extracts the invitation code from an https link, an app link, or a bare code, and requires
 * exactly 43 characters from A–Z, a–z, 0–9, "_" and "-". link() parses its input and rebuilds it
 * in the https form.
 */
package de.soldazo.orta;

/** Validates ORTA personal invitation links and bare invitation codes. */
public final class PersonInvitation {
    private PersonInvitation() {
    }

    public static String parse(String input) {
        if (input == null) {
            throw new IllegalArgumentException("Personeneinladung fehlt.");
        }
        String text = input.trim();
        String httpsPrefix = OrtaServerUrl.ORIGIN + "/person#";
        String appPrefix = "orta://invite/person#";
        // Prefix matching is case-sensitive. Text without a recognised prefix is treated as a bare
        // code, so any other URL fails the pattern check.
        String prefix = text.startsWith(httpsPrefix) ? httpsPrefix : text.startsWith(appPrefix) ? appPrefix : "";
        String code = prefix.isEmpty() ? text : text.substring(prefix.length());
        if (!code.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Vollständigen Personenlink verwenden.");
        }
        return code;
    }

    public static String link(String value) {
        // Any accepted input form comes out as the https link. Invalid input throws before a link
        // is built.
        return OrtaServerUrl.ORIGIN + "/person#" + parse(value);
    }
}
