/*
 * Drives the group screens of MainActivity through the Ui helper under Robolectric and checks each
 * visible result against the server state read back through OrtaApi. The tests cover creating and
 * deleting a group, joining by code and by link, the owner's handling of codes, links, join
 * requests and members, the membership epoch that leaving requires, and how a pending group action
 * blocks a share start. Devices other than the one on screen are set up directly through the API
 * with Ui.device.
 */
package de.soldazo.orta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * UI actions and direct API calls in these tests use the activity's own server address, so
     * both see the same data.
     */
    private static final String SERVER = MainActivity.SERVER;

    @Test
    public void createsSelectsAndDeletesAGroup() throws Exception {
        Ui ui = new Ui().paired("Anna");
        ui.section("Gruppe");
        ui.type("Gruppenname", "Familie");
        ui.tap("Erstellen");
        ui.see("Gruppe „Familie“ erstellt und ausgewählt.");
        ui.see("Familie · Erstellt von dir · ausgewählt");
        // The id is read from the server because the UI shows only the group's name. Right after
        // creation the list holds exactly this one group.
        String groupId = OrtaApi.listGroups(SERVER, ui.token())[0].groupId;
        ui.tap("Löschen");
        ui.see("Familie · Erstellt von dir: gelöscht.");
        assertEquals(0, OrtaApi.listGroups(SERVER, ui.token()).length);
        // Deleting must also leave no pending group action for that id. Otherwise a later share
        // start for the group would be refused, as the last test shows.
        assertFalse(GroupActions.pending(ui.activity, groupId));
    }

    @Test
    public void joinsByCodeAndByLinkAndLeaves() throws Exception {
        OrtaApi.PairingResult owner = Ui.device("Olga");
        OrtaApi.Group group = OrtaApi.createGroup(SERVER, owner.deviceToken, "Verein");
        String code = OrtaApi.createInvite(SERVER, owner.deviceToken, group.groupId, "Tür", null, 1).getString("code");
        Ui ui = new Ui().paired("Ben");
        ui.section("Gruppe");
        // A five-digit entry is rejected with the six-digit message. The second attempt reuses the
        // same field with the real code.
        ui.type("Code (6 Ziffern)", "12345");
        ui.tap("Mit Code beitreten");
        ui.see("The group code must contain exactly six digits.");
        ui.type("Code (6 Ziffern)", code);
        ui.tap("Mit Code beitreten");
        ui.see("Anfrage gesendet – wartet auf Bestätigung.");
        // The same field also takes a full invitation link. A code only leads to a pending
        // request, but the link makes the device a member at once.
        ui.type("Code (6 Ziffern)", OrtaApi.createGroupInvitation(SERVER, owner.deviceToken, group.groupId).getString("link"));
        ui.tap("Mit Link beitreten");
        ui.see("Bestätigt – du bist dabei.");
        ui.tap("Verlassen");
        ui.see("Verein · Erstellt von Olga: verlassen.");
        assertEquals("left", OrtaApi.groupLifecycle(SERVER, ui.token(), group.groupId));
    }

    @Test
    public void ownerRunsCodesLinksRequestsAndMembers() throws Exception {
        Ui ui = new Ui().paired("Anna");
        ui.section("Gruppe");
        ui.type("Gruppenname", "Team");
        ui.tap("Erstellen");
        ui.type("Bezeichnung", "Büro");
        // The code is valid for two hours and for at most three uses. The listed code line below
        // shows its use count as 0/3.
        ui.type("Gültig für Stunden", "2");
        ui.type("Höchstens Nutzungen", "3");
        ui.tap("Code erstellen");
        ui.see("erstellt.");
        String groupId = OrtaApi.listGroups(SERVER, ui.token())[0].groupId;
        JSONObject code = OrtaApi.listCodes(SERVER, ui.token(), groupId).getJSONObject(0);
        ui.see(code.getString("code") + " · Büro · 0/3 genutzt · bis");
        OrtaApi.PairingResult bob = Ui.device("Bob");
        // The join request comes from a second device through the API, so it reaches the owner as
        // a pending request rather than a membership.
        assertEquals("pending", OrtaApi.submitJoinRequest(SERVER, bob.deviceToken, code.getString("code")).status);
        ui.tap("Link erstellen");
        ui.see("Einladungslink: https://orta.example/group#");
        // The pending request shows on the owner's screen after the next action that redraws the
        // group section.
        ui.see("Bob möchte beitreten");
        ui.tap("Annehmen");
        ui.see("Bob angenommen.");
        assertEquals("member", OrtaApi.groupLifecycle(SERVER, bob.deviceToken, groupId));
        ui.tap("Link deaktivieren");
        ui.see("Einladungslink deaktiviert.");
        assertEquals(0, OrtaApi.groupInvitations(SERVER, ui.token(), groupId).length());
        ui.tap("Code deaktivieren");
        ui.see("Code deaktiviert.");
        ui.tap("Entfernen");
        ui.see("Bob entfernt.");
        // After the removal only the owner remains, so the member list has length 1.
        assertEquals(1, OrtaApi.listMembers(SERVER, ui.token(), groupId).length());
    }

    @Test
    public void leavingNeedsTheCurrentMembershipEpoch() throws Exception {
        OrtaApi.PairingResult owner = Ui.device("Olga"), member = Ui.device("Max");
        OrtaApi.Group group = OrtaApi.createGroup(SERVER, owner.deviceToken, "Chor");
        OrtaApi.joinInvitation(SERVER, member.deviceToken,
                OrtaApi.createGroupInvitation(SERVER, owner.deviceToken, group.groupId).getString("link"));
        // The epoch is read from the member's own group list, where this group is the only entry.
        long epoch = OrtaApi.listGroups(SERVER, member.deviceToken)[0].membershipEpoch;
        try {
            // An epoch of -1 is refused with an IOException whose message asks for the membership
            // to be reloaded.
            OrtaApi.leaveGroup(SERVER, member.deviceToken, group.groupId, -1);
            fail();
        } catch (java.io.IOException expected) {
            assertEquals("Mitgliedschaft zuerst neu laden.", expected.getMessage());
        }
        try {
            // A positive but wrong epoch (one above the current value) is answered with status
            // 409.
            OrtaApi.leaveGroup(SERVER, member.deviceToken, group.groupId, epoch + 1);
            fail();
        } catch (OrtaApi.ApiException expected) {
            assertEquals(409, expected.statusCode);
        }
        // Neither failed call changes the membership.
        assertEquals("member", OrtaApi.groupLifecycle(SERVER, member.deviceToken, group.groupId));
    }

    @Test
    public void aPendingGroupActionRefusesAShareStart() throws Exception {
        Ui ui = new Ui();
        long epoch = LocationShareService.startEpoch("g-busy");
        // While the group is marked busy, authorizeStart returns -1. Once the mark is cleared, the
        // same epoch is authorized and, from revision 0, yields revision 1.
        assertTrue(GroupActions.mark(ui.activity, "g-busy", true));
        assertEquals(-1, LocationShareService.authorizeStart(ui.activity, "g-busy", epoch, 0));
        assertTrue(GroupActions.mark(ui.activity, "g-busy", false));
        assertEquals(1, LocationShareService.authorizeStart(ui.activity, "g-busy", epoch, 0));
    }
}
