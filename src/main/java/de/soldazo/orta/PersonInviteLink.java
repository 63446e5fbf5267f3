package de.soldazo.orta;

import java.net.URI;

/** Parses the exact ORTA personal invitation link of the form orta://invite/person?code=NNNNNN. */
public final class PersonInviteLink {
    private PersonInviteLink() {
    }

    public static String parse(String value) {
        try {
            // Input longer than 128 characters is rejected before URI parsing.
            if (value == null || value.length() > 128) {
                throw new IllegalArgumentException();
            }
            URI uri = new URI(value);
            // The rules leave no room for variation: no user info, no port, no fragment, and the
            // raw query must be exactly "code=" followed by six digits. For example,
            // "code=012345&x=1" and "code=12345" both fail.
            if (!"orta".equals(uri.getScheme())
                    || !"invite".equals(uri.getHost())
                    || !"/person".equals(uri.getRawPath())
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getRawFragment() != null
                    || uri.getRawQuery() == null
                    || !uri.getRawQuery().matches("code=[0-9]{6}")) {
                throw new IllegalArgumentException();
            }
            return uri.getRawQuery().substring("code=".length());
        } catch (Exception invalidInvitation) {
            throw new IllegalArgumentException("Ungültige ORTA-Personeneinladung.");
        }
    }

    public static String forCode(String code) {
        // The built string is parsed again before returning, so a code that is not exactly six
        // digits throws instead of producing a link.
        String value = "orta://invite/person?code=" + code;
        parse(value);
        return value;
    }
}
