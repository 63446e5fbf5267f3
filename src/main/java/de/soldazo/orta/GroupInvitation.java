/*
 * Extracts the group invitation token from an https link, an app link or a bare token, and
 * requires exactly 43 characters from A–Z, a–z, 0–9, "_" and "-".
 */
package de.soldazo.orta;

/** Validates ORTA group invitation links and bare invitation tokens. */
public final class GroupInvitation {
    private GroupInvitation() {
    }

    public static String parse(String input) {
        if (input == null) throw new IllegalArgumentException("Gruppeneinladung fehlt.");
        String token = input.trim();
        for (String prefix : new String[] {OrtaServerUrl.ORIGIN + "/group#", "orta://invite/group#"}) {
            if (token.startsWith(prefix)) {
                token = token.substring(prefix.length());
                break;
            }
        }
        if (!token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Vollständigen Gruppenlink verwenden.");
        }
        return token;
    }
}
