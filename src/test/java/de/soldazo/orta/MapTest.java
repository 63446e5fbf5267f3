/*
 * Exercises the map section of MainActivity: distance labels between the paired device and a
 * second sharing device, the marker and control scripts sent to the map WebView, the meeting
 * point, place search, marker navigation and the page assets the activity serves. Each test first
 * builds a shared group with the sharing helper. It then drives the UI and inspects either the
 * last JavaScript handed to the WebView or the server state. The map's visible bounds are supplied
 * by answering the WebView callback directly.
 */
package de.soldazo.orta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private static final String SERVER = MainActivity.SERVER;

    /** Anna (this device) creates and selects a group; Bob joins; both share a live location. */
    private static String[] sharing(Ui ui) throws Exception {
        ui.section("Gruppe");
        ui.type("Gruppenname", "Stadtbummel");
        ui.tap("Erstellen");
        ui.see("erstellt und ausgewählt");
        String groupId = OrtaApi.listGroups(SERVER, ui.token())[0].groupId;
        OrtaApi.PairingResult bob = Ui.device("Bob");
        // Joining by link makes the second device a member at once, so it can share without an
        // approval step.
        OrtaApi.joinInvitation(SERVER, bob.deviceToken, OrtaApi.createGroupInvitation(SERVER, ui.token(), groupId).getString("link"));
        long now = System.currentTimeMillis();
        for (String[] member : new String[][] {{ui.token(), "52.40"}, {bob.deviceToken, "52.41"}}) {
            OrtaApi.setShare(SERVER, member[0], groupId, true, null, 1);
            OrtaApi.uploadLocation(SERVER, member[0], groupId, Double.parseDouble(member[1]), 13.06, 5.0, now);
        }
        return new String[] {groupId, bob.deviceId};
    }

    @Test
    public void showsPeopleDistancesOverviewAndResize() throws Exception {
        Ui ui = new Ui().paired("Anna");
        String[] group = sharing(ui);
        // The permission and a fresh own fix are needed for a known distance. The simulated fix
        // sits exactly at the device's uploaded position.
        shadowOf(ui.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location own = new Location(LocationManager.GPS_PROVIDER);
        own.setLatitude(52.40);
        own.setLongitude(13.06);
        own.setAccuracy(5);
        own.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ui.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(own);
        ui.section("Karte");
        // A gap of 0.01° of latitude is about 1112 m, shown rounded with a decimal comma as 1,1
        // km.
        ui.see("Anna ↔ Bob: 1,1 km Luftlinie");
        String markers = ui.map().getLastEvaluatedJavascript();
        // The marker script must carry the second device's id and its popup text with accuracy and
        // distance.
        assertTrue(markers, markers.startsWith("updateMarkers([") && markers.contains("\"deviceId\":\"" + group[1] + "\"")
                && markers.contains("Bob · Genauigkeit etwa 5 m · 1,1 km Luftlinie"));
        WebView map = Ui.webView(ui.activity.getWindow().getDecorView());
        assertTrue(map.getSettings().getJavaScriptEnabled());
        ui.tap("Übersicht");
        assertEquals("ortaGroupOverview()", ui.map().getLastEvaluatedJavascript());
        View frame = (View) map.getParent();
        // Widening the map's parent frame by 10 pixels causes a relayout, which the activity
        // answers with the resize call.
        frame.layout(frame.getLeft(), frame.getTop(), frame.getRight() + 10, frame.getBottom());
        assertEquals("ortaResizeMap()", ui.map().getLastEvaluatedJavascript());
    }

    @Test
    public void setsAndDeletesTheMeetingPoint() throws Exception {
        Ui ui = new Ui().paired("Anna");
        String groupId = sharing(ui)[0];
        ui.section("Karte");
        ui.tap("Treffpunkt setzen");
        // A latitude of 95 lies outside −90..90, so the entry is refused and nothing is saved.
        ui.type("Breite", "95");
        ui.type("Länge", "13.1");
        ui.type("Name", "Brunnen");
        ui.tap("Speichern");
        ui.see("Coordinates are outside valid ranges.");
        // Only the latitude is retyped. The decimal comma is accepted, and the server stores
        // 52.395.
        ui.type("Breite", "52,395");
        ui.tap("Speichern");
        ui.see("Treffpunkt gesetzt.");
        OrtaApi.MeetingPoint point = OrtaApi.getMeetingPoint(SERVER, ui.token(), groupId);
        assertEquals("Brunnen", point.name);
        assertEquals(52.395, point.latitude, 1e-9);
        // The map update arrives asynchronously, so the test polls until the script contains the
        // meeting entry.
        Ui.await(() -> ui.map().getLastEvaluatedJavascript().contains("\"kind\":\"meeting\""));
        ui.tap("Treffpunkt löschen");
        ui.see("Treffpunkt gelöscht.");
        assertNull(OrtaApi.getMeetingPoint(SERVER, ui.token(), groupId));
    }

    private static void confirmSearch(Ui ui, String title) throws InterruptedException {
        ui.see(title);
        // The confirming tap comes 2100 ms of wall-clock time, not looper time, after the prompt
        // is seen.
        Thread.sleep(2100);
        ui.tap("Suchen");
    }

    @Test
    public void searchesTheVisibleAreaAndProposesTheChosenPlace() throws Exception {
        Ui ui = new Ui().paired("Anna");
        sharing(ui);
        ui.section("Karte");
        ui.tap("Ort suchen");
        ui.type("Restaurant / Potsdam Restaurant", "Café");
        ui.tap("Suchen");
        // Tapping search asks the map for its visible bounds. The test answers the pending
        // callback itself, in the order west, south, east, north.
        ui.map().getLastEvaluatedJavascriptCallback().onReceiveValue("[13.0,52.35,13.1,52.45]");
        confirmSearch(ui, "In diesem Gebiet suchen?");
        ui.tap("Café Luise");
        ui.see("Ort auf der Karte ansehen und erst danach vorschlagen.");
        // Choosing a result fills the proposal form and centres the map on the place at zoom 16,
        // but does not propose the place yet.
        assertEquals("Café Luise", ((EditText) Ui.find(ui.root(), EditText.class, "Name")).getText().toString());
        assertEquals("52.399", ((EditText) Ui.find(ui.root(), EditText.class, "Breite")).getText().toString());
        assertEquals("map.setView([52.399,13.059],16)", ui.map().getLastEvaluatedJavascript());
    }

    @Test
    public void aPlaceNameIsGeocodedBeforeTheAreaSearch() throws Exception {
        Ui ui = new Ui().paired("Anna");
        sharing(ui);
        ui.section("Karte");
        ui.tap("Ort suchen");
        ui.type("Restaurant / Potsdam Restaurant", "Potsdam Restaurant");
        ui.tap("Suchen");
        // A query that names a place first asks to resolve that place. The candidate list then
        // offers two places with the same name.
        confirmSearch(ui, "Ort ermitteln?");
        ui.see("Potsdam\nNew York · Vereinigte Staaten");
        ui.tap("Potsdam\nBrandenburg");
        confirmSearch(ui, "In diesem Gebiet suchen?");
        ui.see("Trattoria Sanssouci");
        // After the area around the chosen place is searched, results from the other area are
        // absent.
        assertTrue(!ui.shows("Restaurant Mitte") && !ui.shows("Café Luise"));
    }

    @Test
    public void navigatesToAMarkerAndServesThePageScripts() throws Exception {
        Ui ui = new Ui().paired("Anna");
        String[] group = sharing(ui);
        ui.section("Karte");
        ui.see("Anna ↔ Bob");
        ((MainActivity.MapBridge) ui.map().getJavascriptInterface("OrtaApp")).navigate("person", group[1]);
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Item 2 of the dialog opens a web navigation URL built from the second device's uploaded
        // position.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(NavigationUrl.forWebTarget(52.41, 13.06), shadowOf(ui.activity).getNextStartedActivity().getDataString());
        // Page scripts are served for the app's own server origin. The proposal script contains
        // the navigation hook that calls back into the bridge.
        String script = new String(ui.activity.asset(Uri.parse("https://orta.example/orta/proposal-map.js")).getData().readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(script.contains("window.ortaNavigateTarget") && script.contains("OrtaApp.navigate("));
        assertTrue(ui.activity.asset(Uri.parse("https://orta.example/orta/leaflet.js")) != null);
        // The same path on another host yields null, so assets are matched by host as well as by
        // path.
        assertNull(ui.activity.asset(Uri.parse("https://photon.komoot.io/orta/leaflet.js")));
    }
}
