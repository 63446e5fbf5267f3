/*
 * Tests location sharing from the Freigabe section through LocationShareService. It covers
 * starting and stopping with a chosen duration, uploading the newest fix, stopping everything from
 * the notification, switching location on late, refusing stale start intents, expiry, and a server
 * denial while a revocation is pending. The start helper takes the START intent the activity sent
 * and delivers it to a service controller, and pulse advances the main looper so the service's
 * timed work runs. Server state is checked through OrtaApi, and the service status is read from
 * its shared preferences.
 */
package de.soldazo.orta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String SERVER = MainActivity.SERVER;

    private static Ui sharingUser(String name) throws Exception {
        Ui ui = new Ui().paired(name);
        // Fine and coarse location plus notifications are granted up front, before sharing starts.
        shadowOf(ui.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        return ui;
    }

    /** Starts sharing through Freigabe and hands the START intent to the service, as Android would. */
    private static ServiceController<LocationShareService> start(Ui ui, String group, String duration) {
        return start(ui, group, duration, null);
    }

    private static ServiceController<LocationShareService> start(Ui ui, String group, String duration,
            ServiceController<LocationShareService> running) {
        ui.section("Freigabe");
        ui.see(group + " · keine Freigabe");
        ui.tap("Freigabe starten");
        ui.tap(duration);
        ui.see("Freigabe für „" + group + "“ gestartet");
        Intent start = shadowOf(ui.activity.getApplication()).getNextStartedService();
        assertEquals("START", start.getAction());
        // Passing a running controller delivers the new START to the same service instance with
        // start id 2. Otherwise a new service is created and started with id 1.
        return running != null ? running.withIntent(start).startCommand(0, 2)
                : Robolectric.buildService(LocationShareService.class, start).create().startCommand(0, 1);
    }

    private static void fix(Context context, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(13.06);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static void pulse() {
        // Advances main-looper time by 15 s; the tests rely on this for the service to act on a
        // simulated fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    /** Waits until the server holds one location for the group. */
    private static void awaitUpload(String token, String groupId) {
        Ui.await(() -> {
            try {
                // Polls until exactly one location is stored. Any API failure ends the wait with
                // an assertion error instead of a retry.
                return OrtaApi.listLocations(SERVER, token, groupId).length == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static String status(Context context) {
        // A missing status reads as the empty string.
        return context.getSharedPreferences(LocationShareService.PREFS, Context.MODE_PRIVATE)
                .getString("location_service_status", "");
    }

    @Test
    public void startsWithADurationAndStops() throws Exception {
        Ui ui = sharingUser("Anna");
        OrtaApi.Group group = OrtaApi.createGroup(SERVER, ui.token(), "Radtour");
        start(ui, "Radtour", "1 Stunde");
        // Starting registers the group as running locally and enables the share on the server.
        assertTrue(LocationShareService.isRunning(group.groupId));
        assertTrue(OrtaApi.getShare(SERVER, ui.token(), group.groupId).getBoolean("enabled"));
        ui.section("Freigabe");
        ui.see("Radtour · Freigabe läuft bis");
        ui.tap("Freigabe stoppen");
        ui.see("Freigabe für „Radtour“ beendet.");
        // Stopping disables the share on the server and sends a STOP_GROUP intent to the service.
        assertFalse(OrtaApi.getShare(SERVER, ui.token(), group.groupId).getBoolean("enabled"));
        Intent stop = shadowOf(ui.activity.getApplication()).getNextStartedService();
        assertEquals("STOP_GROUP", stop.getAction());
    }

    @Test
    public void uploadsTheNewestFixAndTheNotificationStopsAll() throws Exception {
        Ui ui = sharingUser("Anna");
        OrtaApi.Group group = OrtaApi.createGroup(SERVER, ui.token(), "Ausflug");
        ServiceController<LocationShareService> service = start(ui, "Ausflug", "Ohne Ablauf");
        fix(ui.activity, 52.39);
        pulse();
        String token = ui.token();
        awaitUpload(token, group.groupId);
        // The uploaded latitude matches the simulated fix exactly.
        assertEquals(52.39, OrtaApi.listLocations(SERVER, token, group.groupId)[0].latitude, 1e-9);
        Ui.await(() -> status(ui.activity).equals("Übertragen · Genauigkeit etwa 8 m"));
        NotificationManager notifications = (NotificationManager) ui.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the intent behind the first action of notification 100 and delivers it to the
        // running service, as a tap on that action would.
        Intent stopAll = shadowOf(shadowOf(notifications).getNotification(100).actions[0].actionIntent).getSavedIntent();
        service.withIntent(stopAll).startCommand(0, 2);
        assertFalse(LocationShareService.isRunning(group.groupId));
        Ui.await(() -> !status(ui.activity).startsWith("Übertragen"));
        // After stop-all, the status reports that the shares were ended on the server, and the
        // share is disabled there.
        assertEquals("Freigaben serverseitig beendet", status(ui.activity));
        assertFalse(OrtaApi.getShare(SERVER, token, group.groupId).getBoolean("enabled"));
    }

    @Test
    public void locationSwitchedOnAfterTheStartIsUploaded() throws Exception {
        Ui ui = sharingUser("Anna");
        OrtaApi.Group group = OrtaApi.createGroup(SERVER, ui.token(), "Wanderung");
        LocationManager manager = (LocationManager) ui.activity.getSystemService(Context.LOCATION_SERVICE);
        // Location is off when sharing starts and is switched on afterwards. The later fix must
        // still be picked up and uploaded.
        shadowOf(manager).setLocationEnabled(false);
        start(ui, "Wanderung", "Ohne Ablauf");
        shadowOf(manager).setLocationEnabled(true);
        fix(ui.activity, 52.41);
        pulse();
        awaitUpload(ui.token(), group.groupId);
        LocationShareService.stopLocally(ui.activity, group.groupId);
    }

    @Test
    public void aStaleEpochOrRevisionIsRefused() throws Exception {
        Application context = sharingUser("Anna").activity.getApplication();
        long epoch = LocationShareService.startEpoch("g-stale");
        assertTrue(LocationShareService.registerStart("g-stale", epoch));
        // Starting from revision 4, the authorized revision is 5.
        long revision = LocationShareService.authorizeStart(context, "g-stale", epoch, 4);
        assertEquals(5, revision);
        Intent start = new Intent(context, LocationShareService.class).setAction("START").putExtra("groupId", "g-stale")
                .putExtra("startEpoch", epoch).putExtra("shareRevision", revision - 1).putExtra("expiresAtMs", -1L);
        Robolectric.buildService(LocationShareService.class, start).create().startCommand(0, 1);
        assertFalse(LocationShareService.isRunning("g-stale"));
        LocationShareService.stopLocally(context, "g-stale");
        // After stopLocally even the matching revision no longer starts the group, and
        // registerStart refuses the same epoch a second time.
        start.putExtra("shareRevision", revision);
        Robolectric.buildService(LocationShareService.class, start).create().startCommand(0, 1);
        assertFalse(LocationShareService.isRunning("g-stale"));
        assertFalse(LocationShareService.registerStart("g-stale", epoch));
    }

    @Test
    public void anExpiredGrantStops() throws Exception {
        Application context = sharingUser("Anna").activity.getApplication();
        long epoch = LocationShareService.startEpoch("g-short");
        long revision = LocationShareService.authorizeStart(context, "g-short", epoch, 0);
        Robolectric.buildService(LocationShareService.class, new Intent(context, LocationShareService.class)
                .setAction("START").putExtra("groupId", "g-short").putExtra("startEpoch", epoch)
                .putExtra("shareRevision", revision).putExtra("expiresAtMs", System.currentTimeMillis() + 300)).create().startCommand(0, 1);
        assertTrue(LocationShareService.isRunning("g-short"));
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(LocationShareService.isRunning("g-short"));
        // Expiry also clears the group's saved expiry, which then reads 0.
        assertEquals(0, LocationShareService.savedExpiry(context, "g-short"));
    }

    @Test
    public void aServerDenialStopsWithoutRevocationAndPendingRevocationsGoFirst() throws Exception {
        OrtaApi.PairingResult owner = Ui.device("Olga");
        OrtaApi.Group club = OrtaApi.createGroup(SERVER, owner.deviceToken, "Club");
        Ui ui = sharingUser("Ben");
        String token = ui.token();
        OrtaApi.joinInvitation(SERVER, token, OrtaApi.createGroupInvitation(SERVER, owner.deviceToken, club.groupId).getString("link"));
        OrtaApi.Group own = OrtaApi.createGroup(SERVER, token, "Eigene");
        // Both groups run on one service: the inner call creates it for Club, and the outer call
        // delivers Eigene's START to it.
        start(ui, "Eigene", "8 Stunden", start(ui, "Club", "8 Stunden"));
        // Eigene is stopped only locally; the final assertions check that its share still ends up
        // disabled on the server.
        LocationShareService.stopLocally(ui.activity, own.groupId);
        // Removing the device from Club makes the server deny its next upload for Club.
        OrtaApi.removeMember(SERVER, owner.deviceToken, club.groupId, new EncryptedTokenStore(ui.activity).deviceId());
        fix(ui.activity, 52.4);
        pulse();
        // That denial stops sharing for Club.
        Ui.await(() -> !LocationShareService.isRunning(club.groupId));
        // By then Eigene's share is disabled on the server, and no revocation is left pending in
        // the preferences.
        assertFalse(OrtaApi.getShare(SERVER, token, own.groupId).getBoolean("enabled"));
        assertEquals(Collections.emptySet(), ui.activity.getSharedPreferences(LocationShareService.PREFS, Context.MODE_PRIVATE)
                .getStringSet("pending_revocations", Collections.emptySet()));
    }
}
