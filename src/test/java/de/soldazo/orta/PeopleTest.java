/*
 * Checks the person-connection flows of MainActivity and the parsing helpers for person links, map
 * URLs and the server origin. The first test drives the Personen section as the inviting device
 * and the second as the device that enters another's code, both against the server. The last test
 * is a plain unit test of PersonInvitation, MapUrl and OrtaServerUrl.
 */
package de.soldazo.orta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    private static final String SERVER = MainActivity.SERVER;

    @Test
    public void invitesAPersonAndApprovesAndRemovesThem() throws Exception {
        Ui ui = new Ui().paired("Anna");
        ui.section("Personen");
        ui.tap("Person einladen");
        ui.see("Link: orta://invite/person?code=");
        String text = Ui.find(ui.root(), TextView.class, "Code: ").getText().toString();
        // The label reads "Code: " followed by the code, so characters 6 to 11 are the
        // six-character code.
        String code = text.substring(6, 12);
        OrtaApi.PairingResult bob = Ui.device("Bob");
        // The second device asks through the API, and its request stays pending until the inviter
        // accepts.
        assertEquals("pending", OrtaApi.requestPerson(SERVER, bob.deviceToken, code).status);
        ui.tap("Status prüfen");
        ui.see("Status: Anfrage eingegangen");
        ui.tap("Schließen");
        ui.section("Personen");
        ui.see("Bob · wartet auf Bestätigung");
        ui.tap("Annehmen");
        ui.see("Bob angenommen.");
        ui.see("Bob · verbunden");
        // After acceptance the connection also shows as approved from the other side.
        assertEquals("approved", OrtaApi.listPeople(SERVER, bob.deviceToken).getJSONObject(0).getString("status"));
        ui.tap("Entfernen");
        ui.see("Bob entfernt.");
        // Removal deletes the connection for both sides, so the other device's list is empty.
        assertEquals(0, OrtaApi.listPeople(SERVER, bob.deviceToken).length());
    }

    @Test
    public void asksToConnectWithACodeAndWithdrawsAnInvite() throws Exception {
        OrtaApi.PairingResult olga = Ui.device("Olga");
        JSONObject invite = OrtaApi.createPersonInvite(SERVER, olga.deviceToken);
        Ui ui = new Ui().paired("Anna");
        ui.section("Personen");
        ui.type("Code der anderen Person", "12345");
        ui.tap("Verbinden");
        ui.see("Ungültige ORTA-Personeneinladung.");
        ui.type("Code der anderen Person", invite.getString("code"));
        ui.tap("Verbinden");
        ui.see("Anfrage gesendet – wartet auf Bestätigung.");
        ui.see("Olga · wartet auf Bestätigung");
        JSONObject anna = OrtaApi.listPeople(SERVER, olga.deviceToken).getJSONObject(0);
        // The inviting side reports canApprove, while the requesting device shows no accept
        // button.
        assertTrue(anna.getBoolean("canApprove"));
        assertFalse(ui.shows("Annehmen"));
        ui.tap("Person einladen");
        ui.tap("Zurückziehen");
        ui.see("Einladung zurückgezogen.");
    }

    @Test
    public void checksLinksCoordinatesAndTheServerOrigin() {
        String token = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_8";
        // Leading and trailing spaces are trimmed. The https form and the app-scheme form both
        // yield the same token.
        assertEquals(token, PersonInvitation.parse(" https://orta.example/person#" + token + " "));
        assertEquals(token, PersonInvitation.parse("orta://invite/person#" + token));
        assertEquals("https://orta.example/person#" + token, PersonInvitation.link(token));
        try {
            PersonInvitation.parse("https://orta.example/group#" + token);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Vollständigen Personenlink verwenden.", expected.getMessage());
        }
        // The bounding box spans ±0.02° around the point, with six decimals and encoded commas:
        // 52.52, 13.4 gives 13.38,52.50 to 13.42,52.54.
        assertEquals("https://www.openstreetmap.org/export/embed.html?bbox=13.380000%2C52.500000%2C13.420000%2C52.540000"
                + "&layer=mapnik&marker=52.520000%2C13.400000", MapUrl.forCoordinates(52.52, 13.4));
        try {
            MapUrl.forCoordinates(90.5, 0);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Coordinates are outside valid ranges.", expected.getMessage());
        }
        assertTrue(OrtaServerUrl.isTrustedOrigin("https://orta.example"));
        // The origin must match exactly, and a trailing slash is already refused.
        assertFalse(OrtaServerUrl.isTrustedOrigin("https://orta.example/"));
    }
}
