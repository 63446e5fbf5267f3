/*
 * Robolectric tests that drive MainActivity through Ui against OrtaServerStub. They check that the
 * map WebView receives MapDocument's HTML and that the sections switch, and that pairing stores a
 * device id and a 43-character token while a second use of the same code is rejected. They also
 * check that an invitation link created by another device through OrtaApi sets this device up in
 * that group, and that the Tailscale button starts a view intent.
 */
package de.soldazo.orta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.soldazo.orta.stubs.OrtaServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnTheMapAndSwitchesSections() throws Exception {
        Ui ui = new Ui();
        assertEquals(MapDocument.html(), ui.map().getLastLoadDataWithBaseURL().data);
        // Every section label must be visible at the same time, not only the selected one.
        for (OrtaNavigation.Section section : OrtaNavigation.Section.values()) ui.see(section.label());
        ui.see("Keine Gruppe gewählt");
        ui.section("Mehr");
        ui.see("Gerät koppeln");
        ui.section("Gruppe");
        ui.see("noch nicht eingerichtet");
    }

    @Test
    public void pairsThisDeviceAndRefusesAUsedCode() throws Exception {
        Ui ui = new Ui();
        ui.section("Mehr");
        // The code comes from the server's issuing route, so the test can type it twice. The
        // second attempt expects 403 because OrtaServerStub removes a code once it has paired a
        // device.
        String code = OrtaServerStub.issuePairingCode();
        ui.type("Gerätename", "Anna");
        ui.type("Kopplungscode", code);
        ui.tap("Koppeln");
        ui.see("Gerät gekoppelt.");
        EncryptedTokenStore store = new EncryptedTokenStore(ui.activity);
        assertNotNull(store.deviceId());
        // 43 characters is 32 random bytes in URL-safe Base64 without padding: 32 × 4 / 3 = 42.7,
        // rounded up to 43.
        assertEquals(43, store.load().length());
        ui.type("Gerätename", "Anna");
        ui.type("Kopplungscode", code);
        ui.tap("Koppeln");
        ui.see("ORTA-Anfrage abgelehnt (HTTP 403).");
    }

    @Test
    public void setsUpWithAnInvitationLink() throws Exception {
        // The owner is paired directly through OrtaApi, so the group and its link exist before
        // this activity starts.
        OrtaApi.PairingResult owner = Ui.device("Olga");
        OrtaApi.Group group = OrtaApi.createGroup(MainActivity.SERVER, owner.deviceToken, "Wandern");
        String link = OrtaApi.createGroupInvitation(MainActivity.SERVER, owner.deviceToken, group.groupId).getString("link");
        Ui ui = new Ui();
        ui.section("Mehr");
        ui.type("Gerätename", "Ben");
        ui.type("Gruppenlink", link);
        ui.tap("Einrichten");
        ui.see("Gerät mit der Einladung eingerichtet.");
        OrtaApi.Group[] groups = OrtaApi.listGroups(MainActivity.SERVER, ui.token());
        assertEquals(group.groupId, groups[0].groupId);
        assertEquals(43, ui.token().length());
    }

    @Test
    public void opensTailscaleOrItsStorePage() throws Exception {
        Ui ui = new Ui();
        ui.section("Mehr");
        ui.tap("Tailscale öffnen");
        Intent opened = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Only the action and the end of the URL are checked, so any view intent whose data ends
        // in this package id passes.
        assertTrue(opened.getDataString().endsWith("id=com.tailscale.ipn"));
    }
}
