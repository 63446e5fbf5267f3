/*
 * Starts ORTA: a bar with the five sections of OrtaNavigation above one content area, all built in
 * code. Karte shows MapDocument's page in a WebView with the current group's people and meeting
 * point, Personen handles person invitations, Gruppe the group life cycle, Freigabe starts and
 * stops LocationShareService per group, and Mehr sets this device up. Network calls run on one
 * executor and come back through runOnUiThread; a generation counter drops results for a screen
 * that has been left or redrawn. The listener and task classes beside it (SelectGroupListener and
 * the others) call the static on…/run… methods, each of which hands on to an instance method.
 */
package de.soldazo.orta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen state on the UI thread; background jobs read only what they capture and report
 * back through runOnUiThread, where generation decides whether the result is still shown.
 */
public final class MainActivity extends Activity {
    /**
     * The same server as LocationShareService, so the screens and the sharing service talk to one
     * backend.
     */
    static final String SERVER = LocationShareService.SERVER;
    /** Answers the page's visible area as [west,south,east,north] for PlaceSearchUi. */
    private static final String VIEWPORT = "(function(){const b=map.getBounds();"
            + "return [b.getWest(),b.getSouth(),b.getEast(),b.getNorth()];})()";
    /**
     * One SecureRandom serves both the enrollment secret and the group creation request ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A single thread, so network jobs run one at a time in the order they were submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Raised by every section change; results captured under an older value are dropped. */
    private int generation;
    private OrtaNavigation.Section section;
    private LinearLayout sections, content;
    private TextView message, distances;
    private WebView map;
    /** Holds the map at its size; its layout changes tell the page to resize. */
    private FrameLayout mapFrame;
    /**
     * Starts empty, so navigateTo's search loop works before the first load.
     */
    private OrtaApi.LocationSnapshot[] people = new OrtaApi.LocationSnapshot[0];
    private OrtaApi.MeetingPoint meetingPoint;
    /**
     * Filled only by showShare; authorizeShare looks up the group's name here.
     */
    private OrtaApi.Group[] groups = new OrtaApi.Group[0];
    /**
     * Set by refreshMap; navigateTo takes it as the start of a route.
     */
    private Location ownLocation;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = column();
        root.setBackgroundColor(0xFFF5FBF6);
        sections = new LinearLayout(this);
        // Buttons are added in values() order, and show depends on child i matching values()[i].
        for (OrtaNavigation.Section next : OrtaNavigation.Section.values()) {
            Button button = button(next.label(), v -> show(next));
            button.setTextSize(12);
            button.setAllCaps(false);
            button.setPadding(0, 0, 0, 0);
            sections.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(sections);
        // The message line stays above every section; show clears it, so say has to be called
        // after show.
        message = PlaceSearchUi.text(this, "");
        root.addView(message);
        content = column();
        // Height 0 with weight 1 lets the content area take all the height that remains.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        map = new WebView(this);
        map.getSettings().setJavaScriptEnabled(MapUrl.requiresJavaScript());
        // The page reaches MapBridge as window.OrtaApp.
        map.addJavascriptInterface(new MapBridge(), "OrtaApp");
        map.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request passes through asset(); a null answer lets the WebView load the
                // request normally.
                return asset(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Sends people, markers and the own position again once the page has loaded, in
                // case the map section is already showing.
                if (section == OrtaNavigation.Section.MAP) refreshMap();
            }
        });
        // The single WebView lives in this frame for the activity's whole life, and showMap
        // reattaches it each time.
        mapFrame = new FrameLayout(this);
        mapFrame.addView(map);
        mapFrame.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change in width or height calls ortaResizeMap; a move that keeps the size
            // does not.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) js("ortaResizeMap()");
        });
        // The base URL places the page on the server origin, so its /orta/ requests pass the
        // origin check in asset().
        map.loadDataWithBaseURL(OrtaServerUrl.ORIGIN + "/", MapDocument.html(), "text/html", "UTF-8", null);
        setContentView(root);
        show(OrtaNavigation.defaultSection());
    }

    @Override
    protected void onDestroy() {
        generation++;
        executor.shutdown();
        super.onDestroy();
    }

    /** Serves the page's /orta/ scripts and styles from the app's assets. */
    WebResourceResponse asset(Uri url) {
        String path = url.getPath();
        // Only a trusted origin and a path like /orta/proposal-map.js are served; /orta/Map.js or
        // /orta/a/b.js fail the pattern and return null.
        if (!OrtaServerUrl.isTrustedOrigin(url.getScheme() + "://" + url.getHost())
                || path == null || !path.matches("/orta/[a-z-]+\\.(js|css)")) return null;
        try {
            // The path without its leading slash is the asset name, e.g. orta/proposal-map.js; the
            // suffix chooses the MIME type.
            return new WebResourceResponse(path.endsWith(".js") ? "text/javascript" : "text/css", "UTF-8",
                    getAssets().open(path.substring(1)));
        } catch (IOException missing) {
            // A missing asset also returns null, so the WebView loads the request normally.
            return null;
        }
    }

    void show(OrtaNavigation.Section next) {
        // Increased first, so that listeners built for the new screen capture the new value and
        // older jobs are dropped.
        generation++;
        section = next;
        message.setText("");
        for (int i = 0; i < sections.getChildCount(); i++) {
            // Relies on the buttons having been added in values() order in onCreate.
            boolean selected = OrtaNavigation.Section.values()[i] == next;
            Button button = (Button) sections.getChildAt(i);
            button.setBackgroundTintList(ColorStateList.valueOf(selected ? 0xFF197247 : 0xFFDFF1E5));
            button.setTextColor(selected ? 0xFFFFFFFF : 0xFF183C2B);
        }
        // Removing the old views also detaches mapFrame when the map was showing.
        content.removeAllViews();
        switch (next) {
            case MAP: showMap(); break;
            case PEOPLE: showPeople(); break;
            case GROUP: showGroups(); break;
            case SHARE: showShare(); break;
            // The default case covers MORE.
            default: showMore(); break;
        }
    }

    // ----- Karte -----

    private void showMap() {
        LinearLayout bar = new LinearLayout(this);
        bar.addView(button("Übersicht", v -> js("ortaGroupOverview()")));
        bar.addView(button("Aktualisieren", v -> refreshMap()));
        // PlaceSearchUi gets the executor, a check that the activity is not finishing, a way to
        // read the map bounds through VIEWPORT, and placeChosen for the result.
        bar.addView(button("Ort suchen", v -> new PlaceSearchUi(this, executor, () -> !isFinishing(),
                callback -> map.evaluateJavascript(VIEWPORT, callback), this::placeChosen).show()));
        // Source 0 with no coordinates opens an empty form for typing a point.
        bar.addView(button("Treffpunkt setzen", v -> meetingDialog("", null, null, 0)));
        bar.addView(button("Treffpunkt löschen", v -> background(() -> {
            // selectedGroup throws when no group is chosen, and background then shows that
            // message.
            OrtaApi.deleteMeetingPoint(SERVER, token(), selectedGroup());
            return null;
        }, done -> {
            say("Treffpunkt gelöscht.");
            refreshMap();
        })));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(bar);
        content.addView(scroll);
        // Detaches the reused frame from any parent still holding it, because a view can only be
        // added to one parent.
        if (mapFrame.getParent() != null) ((ViewGroup) mapFrame.getParent()).removeView(mapFrame);
        content.addView(mapFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A new distance line for each visit; refreshMap writes into it.
        distances = text("");
        content.addView(distances);
        refreshMap();
    }

    void refreshMap() {
        // Reads the last known fix on the UI thread before any network call.
        ownLocation = lastKnownLocation();
        Location own = ownLocation;
        // The fix keeps its measurement time, so DistanceLabel can judge it against the same
        // freshness window as the people.
        DistanceLabel.Fix fix = own == null ? null : new DistanceLabel.Fix(own.getLatitude(), own.getLongitude(), own.getTime());
        // The own marker is sent only when the fix has an accuracy, because the label and the
        // circle need it.
        if (own != null && own.hasAccuracy()) {
            // JSONObject.quote makes the label a valid JS string literal even if it contains
            // quotes.
            js("updateOwnLocation({\"latitude\":" + own.getLatitude() + ",\"longitude\":" + own.getLongitude()
                    + ",\"accuracy\":" + own.getAccuracy() + ",\"label\":" + JSONObject.quote("Du · "
                    + LocationSelection.accuracyLabel(own, granted(Manifest.permission.ACCESS_FINE_LOCATION))) + "},false)");
        }
        String groupId = currentGroup();
        String me = new EncryptedTokenStore(this).deviceId();
        // Without a group or an identity nothing goes to the network, and only the hint is shown.
        if (groupId == null || me == null) {
            distances.setText("Keine Gruppe gewählt – unter „Gruppe“ eine Gruppe auswählen.");
            return;
        }
        // Both server calls and the marker JSON are built in one job off the UI thread.
        background(() -> {
            OrtaApi.LocationSnapshot[] located = OrtaApi.listLocations(SERVER, token(), groupId);
            OrtaApi.MeetingPoint point = OrtaApi.getMeetingPoint(SERVER, token(), groupId);
            // Array order: 0 people, 1 meeting point, 2 marker JSON; the callback casts by these
            // indexes.
            return new Object[] {located, point, MapDocument.markers(located, point, fix)};
        }, loaded -> {
            people = (OrtaApi.LocationSnapshot[]) loaded[0];
            meetingPoint = (OrtaApi.MeetingPoint) loaded[1];
            js("updateMarkers(" + loaded[2] + ")");
            Set<String> others = new LinkedHashSet<>();
            // The LinkedHashSet removes duplicate device ids and keeps first-seen order, so
            // snapshots A, me, A, B give the lines A, B.
            for (OrtaApi.LocationSnapshot person : people) if (!person.deviceId.equals(me)) others.add(person.deviceId);
            StringBuilder lines = new StringBuilder();
            long now = System.currentTimeMillis();
            // VisibleDistances gets the full snapshot array plus both ids and picks the entries
            // itself.
            for (String other : others) lines.append(VisibleDistances.label(people, me, other, now)).append('\n');
            // trim drops the newline after the last line.
            distances.setText(others.isEmpty() ? "Noch keine anderen Standorte in dieser Gruppe." : lines.toString().trim());
        });
    }

    private Location lastKnownLocation() {
        // Without any location permission getLastKnownLocation would throw a SecurityException, so
        // null is returned first.
        if (!locationGranted()) return null;
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        // GPS is checked first, then network, and shouldAccept decides whether the network fix
        // replaces it. E.g. GPS at 10 m, network 5 s newer at 50 m: less accurate and newer by
        // less than 15 s, so GPS stays.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location candidate = manager.getLastKnownLocation(provider);
            if (LocationSelection.shouldAccept(candidate, best)) best = candidate;
        }
        return best;
    }

    private void placeChosen(PlaceSearch.Result result) {
        // Centres the map at zoom 16 on the place before the form opens, so the user can look at
        // it first.
        js("map.setView([" + result.latitude + "," + result.longitude + "],16)");
        meetingDialog(result.label, result.latitude, result.longitude, 1);
    }

    /** source 1 marks a place from the search, 0 a point typed in. */
    private void meetingDialog(String name, Double latitude, Double longitude, int source) {
        String groupId = currentGroup(), token;
        try {
            // The token is read once here and passed along, so the save job does not read it
            // again; a device that is not set up gets no dialog.
            token = token();
        } catch (Exception notSetUp) {
            say(errorText(notSetUp));
            return;
        }
        if (groupId == null) {
            say("Zuerst unter „Gruppe“ eine Gruppe auswählen.");
            return;
        }
        LinearLayout form = column();
        // A text field instead of a number field allows a minus sign and a decimal comma.
        EditText lat = input("Breite, z. B. 52.3906", InputType.TYPE_CLASS_TEXT);
        EditText lon = input("Länge, z. B. 13.0645", InputType.TYPE_CLASS_TEXT);
        EditText label = input("Name (optional)", InputType.TYPE_CLASS_TEXT);
        if (latitude != null) {
            lat.setText(String.valueOf(latitude));
            lon.setText(String.valueOf(longitude));
        }
        label.setText(name);
        TextView status = text(source == 1 ? "Ort auf der Karte ansehen und erst danach vorschlagen." : "");
        form.addView(lat);
        form.addView(lon);
        form.addView(label);
        form.addView(status);
        // The positive button gets no listener here; meetingDialogShown attaches the real one
        // after the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Treffpunkt vorschlagen").setView(form)
                .setPositiveButton("Speichern", null).setNegativeButton("Abbrechen", null).create();
        // A new busy flag for each dialog; previous is the loaded meeting point's time, 0 when
        // there is none, and later picks "gesetzt" or "geändert".
        dialog.setOnShowListener(new MeetingDialogShowListener(this, dialog, groupId, generation, source,
                new AtomicBoolean(), lat, lon, label, status, meetingPoint == null ? 0 : meetingPoint.updatedAtMs, token));
        dialog.show();
    }

    private void meetingDialogShown(AlertDialog dialog, String groupId, int gen, int source, AtomicBoolean busy,
            EditText lat, EditText lon, EditText name, TextView status, long previous, String token) {
        // Setting the button's own listener replaces the dialog's automatic dismiss, so invalid
        // input keeps the form open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Ignores further taps while a save is running.
            if (busy.get()) return;
            double latitude, longitude;
            try {
                // A comma becomes a dot, so "52,3906" parses as 52.3906.
                latitude = Double.parseDouble(lat.getText().toString().trim().replace(',', '.'));
                longitude = Double.parseDouble(lon.getText().toString().trim().replace(',', '.'));
                // The payload is built only to validate the values and is thrown away.
                // NumberFormatException extends IllegalArgumentException, so its catch must come
                // first.
                OrtaApi.meetingPointPayload(latitude, longitude, name.getText().toString());
            } catch (NumberFormatException notANumber) {
                status.setText("Breite und Länge als Zahlen eingeben.");
                return;
            } catch (IllegalArgumentException invalid) {
                status.setText(invalid.getMessage());
                return;
            }
            // busy is set before submitting, so a second tap during the save has no effect.
            busy.set(true);
            status.setText("Wird gespeichert …");
            // gen is the generation from when the dialog was opened, not the current one.
            executor.execute(new SaveMeetingPointTask(this, groupId, previous, gen, source, busy, token,
                    latitude, longitude, name.getText().toString(), dialog, status));
        });
    }

    /** Runs on the executor. */
    private void saveMeetingPoint(String groupId, long previous, int gen, int source, AtomicBoolean busy, String token,
            double latitude, double longitude, String name, AlertDialog dialog, TextView status) {
        try {
            OrtaApi.setMeetingPoint(SERVER, token, groupId, latitude, longitude, name);
            // busy is cleared and the dialog dismissed even after the screen has changed; only the
            // message and the refresh depend on gen.
            runOnUiThread(() -> {
                busy.set(false);
                dialog.dismiss();
                if (gen != generation) return;
                say(source == 1 ? "Gesuchter Ort als Treffpunkt vorgeschlagen."
                        : previous == 0 ? "Treffpunkt gesetzt." : "Treffpunkt geändert.");
                refreshMap();
            });
        } catch (Exception failed) {
            // On failure the dialog stays open with the error, and clearing busy allows another
            // try.
            runOnUiThread(() -> {
                busy.set(false);
                status.setText(errorText(failed));
            });
        }
    }

    /** Called by /orta/proposal-map.js when a marker is tapped. */
    final class MapBridge {
        /**
         * JavascriptInterface methods run on a WebView thread, not the UI thread, so all work is
         * handed over through runOnUiThread.
         */
        @JavascriptInterface
        public void navigate(String kind, String id) {
            runOnUiThread(() -> navigateTo(kind, id));
        }
    }

    private void navigateTo(String kind, String id) {
        double latitude, longitude;
        String label;
        // "meeting" counts only while a meeting point is loaded; otherwise it falls through to the
        // person search, which then finds nothing.
        if ("meeting".equals(kind) && meetingPoint != null) {
            latitude = meetingPoint.latitude;
            longitude = meetingPoint.longitude;
            label = meetingPoint.name.isEmpty() ? "Treffpunkt" : meetingPoint.name;
        } else {
            OrtaApi.LocationSnapshot target = null;
            // If an id appears more than once, the last matching snapshot wins.
            for (OrtaApi.LocationSnapshot person : people) if ("person".equals(kind) && person.deviceId.equals(id)) target = person;
            // An unknown kind or id does nothing.
            if (target == null) return;
            latitude = target.latitude;
            longitude = target.longitude;
            label = target.displayName;
        }
        // The own position is captured when the menu is built and not read again when an item is
        // chosen.
        Location own = ownLocation;
        new AlertDialog.Builder(this).setTitle(label).setItems(new String[] {"Route", "Navi-App", "OpenStreetMap"}, (d, which) -> {
            // Only the route needs the own position; the navigation app and web map open with the
            // target alone.
            if (which == 0 && own == null) {
                say("Eigener Standort unbekannt – keine Route möglich.");
                return;
            }
            // Item 0 is a driving route from here to the target, 1 a geo target with the label,
            // and 2 the web map.
            open(new Intent(Intent.ACTION_VIEW, Uri.parse(which == 0
                    ? NavigationUrl.forDrivingRoute(own.getLatitude(), own.getLongitude(), latitude, longitude)
                    : which == 1 ? NavigationUrl.forGeoTarget(latitude, longitude, label)
                    : NavigationUrl.forWebTarget(latitude, longitude))));
        }).show();
    }

    // ----- Personen -----

    private void showPeople() {
        LinearLayout page = page();
        // setUp adds the hint and stops the page when the device has no identity.
        if (!setUp(page)) return;
        page.addView(button("Person einladen", v -> background(() -> OrtaApi.createPersonInvite(SERVER, token()), this::showInvite)));
        EditText code = input("Code der anderen Person (6 Ziffern)", InputType.TYPE_CLASS_NUMBER);
        page.addView(code);
        page.addView(button("Verbinden", v -> background(() -> OrtaApi.requestPerson(SERVER, token(), code.getText().toString().trim()), this::joined)));
        page.addView(heading("Personen"));
        LinearLayout list = column();
        page.addView(list);
        background(() -> OrtaApi.listPeople(SERVER, token()), loaded -> {
            // Each row shows a name and a state, optional decision buttons and a remove button
            // that captures this row's id and name.
            for (int i = 0; i < loaded.length(); i++) {
                JSONObject person = loaded.optJSONObject(i);
                String name = person.optString("displayName"), deviceId = person.optString("deviceId");
                // Any status other than "pending" is shown as connected.
                boolean pending = "pending".equals(person.optString("status"));
                list.addView(text(name + " · " + (pending ? "wartet auf Bestätigung" : "verbunden")));
                // The decision buttons appear only for a pending request this device may approve,
                // using the person's groupId.
                if (pending && person.optBoolean("canApprove")) {
                    decisionButtons(list, person.optString("groupId"), new OrtaApi.PendingJoinRequest(deviceId, name));
                }
                list.addView(button("Entfernen", v -> act(() -> {
                    OrtaApi.removePerson(SERVER, token(), deviceId);
                    return name + " entfernt.";
                })));
            }
            if (loaded.length() == 0) list.addView(text("Noch keine Personen."));
        });
    }

    private void showInvite(JSONObject invite) {
        // optLong gives 0 when the field is missing, so checkInvite then reports the invite as
        // expired right away.
        long expires = invite.optLong("expiresAtMs");
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Person einladen").setMessage(inviteText(invite, null))
                .setPositiveButton("Status prüfen", null).setNegativeButton("Zurückziehen", null)
                .setNeutralButton("Schließen", null).create();
        // The supplier ties status updates to this screen and an open dialog; leaving the section
        // or closing the dialog stops them.
        int gen = generation;
        // The dialog is shown first, because getButton returns its buttons only after show.
        dialog.show();
        // Replacing the button's listener keeps the dialog open after "Status prüfen".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new InviteStatusListener(
                this, () -> gen == generation && dialog.isShowing(), dialog, invite, expires));
        // The dialog is dismissed only after the server has withdrawn the invite and the screen is
        // still the same.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> background(() -> {
            OrtaApi.cancelPersonInvite(SERVER, token(), invite.optString("inviteId"));
            return null;
        }, done -> {
            dialog.dismiss();
            say("Einladung zurückgezogen.");
        }));
    }

    static String inviteText(JSONObject invite, String status) {
        String code = invite.optString("code");
        // A null status leaves out the status line entirely.
        return "Code: " + code + "\nLink: " + PersonInviteLink.forCode(code) + "\nGültig bis " + time(invite.optLong("expiresAtMs"))
                + (status == null ? "" : "\nStatus: " + status);
    }

    private void checkInvite(BooleanSupplier current, AlertDialog dialog, JSONObject invite, long expires) {
        // Checked on the device first, so an invite past its expiry causes no network call.
        if (System.currentTimeMillis() >= expires) {
            dialog.setMessage(inviteText(invite, "abgelaufen"));
            return;
        }
        // Uses the executor directly instead of background, so errors appear inside the dialog,
        // and the supplier decides instead of generation.
        executor.execute(() -> {
            String status;
            try {
                status = OrtaApi.personInviteStatus(SERVER, token(), invite.optString("inviteId")).optString("status");
                // Maps server states to text; a missing or unknown status reads "noch keine
                // Anfrage".
                status = "approved".equals(status) ? "verbunden"
                        : "pending".equals(status) ? "Anfrage eingegangen – unter „Personen“ bestätigen"
                        : "expired".equals(status) ? "abgelaufen" : "noch keine Anfrage";
            } catch (Exception failed) {
                status = errorText(failed);
            }
            String shown = status;
            runOnUiThread(() -> {
                // The update is dropped once the section has changed or the dialog has closed.
                if (current.getAsBoolean()) dialog.setMessage(inviteText(invite, shown));
            });
        });
    }

    // ----- Gruppe -----

    private void showGroups() {
        LinearLayout page = page();
        if (!setUp(page)) return;
        page.addView(heading("Gruppe erstellen"));
        EditText name = input("Gruppenname", InputType.TYPE_CLASS_TEXT);
        page.addView(name);
        // Each tap sends a new random requestId.
        page.addView(button("Erstellen", v -> background(
                () -> OrtaApi.createGroup(SERVER, token(), name.getText().toString(), requestId()), group -> {
                    // The new group is selected before the redraw, so the list marks it as chosen;
                    // say comes after show because show clears the message.
                    select(group.groupId);
                    show(OrtaNavigation.Section.GROUP);
                    say("Gruppe „" + group.name + "“ erstellt und ausgewählt.");
                })));
        page.addView(heading("Beitreten"));
        EditText join = input("Code (6 Ziffern) oder Einladungslink", InputType.TYPE_CLASS_TEXT);
        page.addView(join);
        // Code and link share one input field, and each button sends its text to a different call.
        page.addView(button("Mit Code beitreten", v -> background(() -> OrtaApi.submitJoinRequest(SERVER, token(), join.getText().toString()), this::joined)));
        page.addView(button("Mit Link beitreten", v -> background(() -> OrtaApi.joinInvitation(SERVER, token(), join.getText().toString()), this::joined)));
        page.addView(heading("Meine Gruppen"));
        LinearLayout list = column(), owner = column();
        page.addView(list);
        page.addView(owner);
        // Read once and used for the row labels and the owner tools.
        String me = new EncryptedTokenStore(this).deviceId();
        background(() -> OrtaApi.listGroups(SERVER, token()), loaded -> {
            for (int i = 0; i < loaded.length; i++) {
                OrtaApi.Group group = loaded[i];
                String label = group.choiceLabel(me);
                boolean current = group.groupId.equals(currentGroup());
                list.addView(text(label + (current ? " · ausgewählt" : "")));
                // Every listener captures the generation at load time plus the row index; a click
                // after a redraw is ignored.
                list.addView(button("Auswählen", new SelectGroupListener(this, group, generation, i, label)));
                list.addView(group.isOwner
                        ? button("Löschen", new DeleteGroupListener(this, group, generation, i, label))
                        : button("Verlassen", new LeaveGroupListener(this, group, generation, i, label)));
                // Owner tools load only for the currently selected group, and only when this
                // device owns it.
                if (current && group.isOwner) ownerTools(owner, group.groupId, me);
            }
            if (loaded.length == 0) list.addView(text("Noch keine Gruppe."));
        });
    }

    private void joined(OrtaApi.JoinRequest request) {
        // Redraws whichever section is showing, then shows the result because show clears the
        // message.
        show(section);
        say("approved".equals(request.status) ? "Bestätigt – du bist dabei." : "Anfrage gesendet – wartet auf Bestätigung.");
    }

    private void selectGroup(OrtaApi.Group group, int gen, String label) {
        // Ignores a click from a list that has been redrawn since.
        if (gen != generation) return;
        select(group.groupId);
        show(OrtaNavigation.Section.GROUP);
        say("Aktuelle Gruppe: " + label);
    }

    /** Leave or delete: mark the group, stop its sharing, call the server, confirm, clear the mark. */
    private void changeMembership(OrtaApi.Group group, int gen, String label, boolean leave, View button) {
        if (gen != generation) return;
        // Disabled at once against a second run; the redraw afterwards builds a new button.
        button.setEnabled(false);
        background(() -> {
            String token = token();
            // The mark comes first, so no share start is accepted while the action runs; if it
            // cannot be saved, nothing is stopped or sent.
            if (!GroupActions.mark(this, group.groupId, true)) throw new IllegalStateException("Gruppenaktion nicht gespeichert.");
            try {
                // Sharing stops on the device and pending revocations are retried before the
                // server is told to leave or delete.
                LocationShareService.stopLocally(this, group.groupId);
                LocationShareService.retryRevocations(this, token);
                // Leaving sends the membership epoch the list was loaded with; deleting sends only
                // the group id.
                if (leave) OrtaApi.leaveGroup(SERVER, token, group.groupId, group.membershipEpoch);
                else OrtaApi.deleteGroup(SERVER, token, group.groupId);
                // The returned lifecycle state chooses the final message.
                return OrtaApi.groupLifecycle(SERVER, token, group.groupId);
            } finally {
                // The mark is cleared in finally, whether the server call succeeds or throws.
                GroupActions.mark(this, group.groupId, false);
            }
        }, state -> {
            // The selection is cleared when the changed group was the current one.
            if (group.groupId.equals(currentGroup())) select(null);
            show(OrtaNavigation.Section.GROUP);
            // A state other than "left" or "deleted" is shown as it came.
            say(label + ": " + ("left".equals(state) ? "verlassen." : "deleted".equals(state) ? "gelöscht." : "Zustand " + state));
        });
    }

    private void ownerTools(LinearLayout owner, String groupId, String me) {
        // The four calls run in order in one job; if any one fails, none of the sections is drawn
        // and only the error appears.
        background(() -> new Object[] {
                OrtaApi.listPendingJoinRequests(SERVER, token(), groupId),
                OrtaApi.listCodes(SERVER, token(), groupId),
                OrtaApi.groupInvitations(SERVER, token(), groupId),
                OrtaApi.listMembers(SERVER, token(), groupId)}, loaded -> {
            owner.addView(heading("Beitrittsanfragen"));
            // The casts rely on the array order built above.
            for (OrtaApi.PendingJoinRequest request : (OrtaApi.PendingJoinRequest[]) loaded[0]) {
                owner.addView(text(request.displayName + " möchte beitreten"));
                decisionButtons(owner, groupId, request);
            }
            owner.addView(heading("Gruppencodes"));
            EditText label = input("Bezeichnung", InputType.TYPE_CLASS_TEXT);
            EditText hours = input("Gültig für Stunden (leer: unbegrenzt)", InputType.TYPE_CLASS_NUMBER);
            EditText uses = input("Höchstens Nutzungen (leer: unbegrenzt)", InputType.TYPE_CLASS_NUMBER);
            owner.addView(label);
            owner.addView(hours);
            owner.addView(uses);
            owner.addView(button("Code erstellen", v -> act(() -> {
                String hourText = hours.getText().toString().trim(), useText = uses.getText().toString().trim();
                // Hours become an absolute expiry: "2" gives now + 7,200,000 ms; an empty field
                // sends null for no limit, and the same goes for uses.
                JSONObject code = OrtaApi.createInvite(SERVER, token(), groupId, label.getText().toString().trim(),
                        hourText.isEmpty() ? null : System.currentTimeMillis() + Long.parseLong(hourText) * 3_600_000L,
                        useText.isEmpty() ? null : Integer.valueOf(useText));
                return "Code " + code.getString("code") + " erstellt.";
            })));
            JSONArray codes = (JSONArray) loaded[1];
            for (int i = 0; i < codes.length(); i++) {
                JSONObject code = codes.optJSONObject(i);
                // E.g. uses 3 and maxUses 10 read "3/10 genutzt"; with no maxUses only "3
                // genutzt", and the expiry part appears only when one is set.
                owner.addView(text(code.optString("code") + " · " + code.optString("label") + " · " + code.optInt("uses")
                        + (code.isNull("maxUses") ? "" : "/" + code.optInt("maxUses")) + " genutzt"
                        + (code.isNull("expiresAtMs") ? "" : " · bis " + time(code.optLong("expiresAtMs")))));
                owner.addView(button("Code deaktivieren", v -> act(() -> {
                    OrtaApi.disableCode(SERVER, token(), groupId, code.optString("codeId"));
                    return "Code deaktiviert.";
                })));
            }
            owner.addView(heading("Einladungslinks"));
            owner.addView(button("Link erstellen", v -> act(() -> "Einladungslink: "
                    + OrtaApi.createGroupInvitation(SERVER, token(), groupId).getString("link"))));
            JSONArray links = (JSONArray) loaded[2];
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.optJSONObject(i);
                TextView shown = text(link.optString("link"));
                // Selectable, so the link can be copied.
                shown.setTextIsSelectable(true);
                owner.addView(shown);
                owner.addView(button("Link deaktivieren", v -> act(() -> {
                    OrtaApi.disableGroupInvitation(SERVER, token(), groupId, link.optString("invitationId"));
                    return "Einladungslink deaktiviert.";
                })));
            }
            owner.addView(heading("Mitglieder"));
            JSONArray members = (JSONArray) loaded[3];
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = members.optJSONObject(i);
                String name = member.optString("displayName"), deviceId = member.optString("deviceId");
                owner.addView(text(name + (deviceId.equals(me) ? " · du" : "")));
                // Every member except this device gets a remove button.
                if (!deviceId.equals(me)) owner.addView(button("Entfernen", v -> act(() -> {
                    OrtaApi.removeMember(SERVER, token(), groupId, deviceId);
                    return name + " entfernt.";
                })));
            }
        });
    }

    /** Approve and reject buttons sharing one listener, for group requests and for people. */
    private void decisionButtons(LinearLayout parent, String groupId, OrtaApi.PendingJoinRequest request) {
        LinearLayout row = new LinearLayout(this);
        // Created without a listener, because the shared listener needs both buttons to exist
        // first.
        Button approve = button("Annehmen", null), reject = button("Ablehnen", null);
        // One listener for both buttons, capturing the generation of this drawing.
        View.OnClickListener decide = new DecisionListener(this, groupId, generation, request, approve, reject);
        approve.setOnClickListener(decide);
        reject.setOnClickListener(decide);
        row.addView(approve);
        row.addView(reject);
        parent.addView(row);
    }

    private void decide(String groupId, int gen, OrtaApi.PendingJoinRequest request, Button approve, Button reject, View clicked) {
        if (gen != generation) return;
        // Compares the clicked view with the approve button to choose between approve and reject.
        boolean approving = clicked == approve;
        approve.setEnabled(false);
        // Both buttons stay disabled until act's redraw replaces them.
        reject.setEnabled(false);
        act(() -> {
            OrtaApi.decidePendingJoinRequest(SERVER, token(), groupId, request.deviceId, approving);
            return request.displayName + (approving ? " angenommen." : " abgelehnt.");
        });
    }

    // ----- Freigabe -----

    private void showShare() {
        LinearLayout page = page();
        if (!setUp(page)) return;
        // Shows the status text the service stored in the shared preferences, or a default if
        // there is none yet.
        page.addView(text("Dienst: " + prefs().getString("location_service_status", "noch kein Status")));
        page.addView(button("Alle Freigaben stoppen", v -> {
            // Sends STOP_ALL to the service and redraws the section at once.
            startService(new Intent(this, LocationShareService.class).setAction("STOP_ALL"));
            show(OrtaNavigation.Section.SHARE);
            say("Alle Freigaben werden gestoppt.");
        }));
        LinearLayout list = column();
        page.addView(list);
        background(() -> OrtaApi.listGroups(SERVER, token()), loaded -> {
            // Stored for authorizeShare's name lookup.
            groups = loaded;
            long now = System.currentTimeMillis();
            for (OrtaApi.Group group : loaded) {
                // The epoch is read when the list is drawn and passed to the listeners;
                // authorizeShare has registerStart check it later.
                long epoch = LocationShareService.startEpoch(group.groupId);
                long expiry = LocationShareService.savedExpiry(this, group.groupId);
                boolean running = LocationShareService.isRunning(group.groupId);
                // An expiry of -1 means no end, the same value sendStart passes for no expiry;
                // otherwise ShareWindow decides between running and expired.
                list.addView(text(group.name + " · " + (!running ? "keine Freigabe" : expiry == -1 ? "Freigabe läuft ohne Ablauf"
                        : new ShareWindow(expiry).isActiveAt(now) ? "Freigabe läuft bis " + time(expiry) : "Freigabe abgelaufen")));
                Button toggle = button(running ? "Freigabe stoppen" : "Freigabe starten", null);
                // A running share gets the stop listener, any other the start listener.
                toggle.setOnClickListener(running
                        ? new StopShareListener(this, group.groupId, generation, epoch, group.name, toggle)
                        : new StartShareListener(this, group.groupId, generation, epoch, toggle, group.name));
                list.addView(toggle);
            }
            if (loaded.length == 0) list.addView(text("Noch keine Gruppe."));
        });
    }

    private void chooseDuration(String groupId, int gen, long epoch, Button start, String name) {
        // Ignores a click from a list that has been redrawn since.
        if (gen != generation) return;
        // The service stops every share without location access or with notifications off.
        if (!locationGranted() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            // The user has to tap start again after answering, as the message says.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);
            say("Bitte Standort und Benachrichtigungen erlauben und die Freigabe erneut starten.");
            return;
        }
        // Stays disabled while the dialog is open; cancelling re-enables it, while choosing a
        // duration dismisses without cancel, so it stays off until the redraw.
        start.setEnabled(false);
        LinearLayout choices = column();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Freigabe für „" + name + "“")
                .setView(choices).setNegativeButton("Abbrechen", null).create();
        // Minutes per choice, in the same order as labels; 0 means no expiry and 480 is 8 hours.
        int[] minutes = {15, 60, 480, 0};
        String[] labels = {"15 Minuten", "1 Stunde", "8 Stunden", "Ohne Ablauf"};
        for (int i = 0; i < minutes.length; i++) {
            choices.addView(button(labels[i], new ShareDurationListener(this, dialog, gen, groupId, minutes[i], epoch)));
        }
        dialog.setOnCancelListener(d -> start.setEnabled(true));
        dialog.show();
    }

    /** The order of LocationShareService's header: register, read the revision, authorise, set, START. */
    private void authorizeShare(AlertDialog dialog, int gen, String groupId, int minutes, long epoch) {
        dialog.dismiss();
        // E.g. 60 gives now + 3,600,000 ms; 0 gives null.
        Long expiresAt = minutes == 0 ? null : System.currentTimeMillis() + minutes * 60_000L;
        String name = groupId;
        // Falls back to the group id when the group is not in the loaded list.
        for (OrtaApi.Group group : groups) if (group.groupId.equals(groupId)) name = group.name;
        String groupName = name;
        say("Freigabe wird angemeldet …");
        executor.execute(() -> {
            try {
                // A false result means this epoch is no longer current, so the server is never
                // called.
                if (!LocationShareService.registerStart(groupId, epoch)) {
                    throw new IllegalStateException("Freigabe veraltet – bitte erneut starten.");
                }
                String token = token();
                // The server's current revision is read and handed to authorizeStart; -1 means the
                // start is refused.
                long revision = LocationShareService.authorizeStart(this, groupId, epoch,
                        OrtaApi.shareRevision(OrtaApi.getShare(SERVER, token, groupId)));
                if (revision == -1) {
                    throw new IllegalStateException("Freigabe nicht möglich: Die Gruppe wird gerade geändert oder die Freigabe wurde gestoppt.");
                }
                try {
                    // If setting the share fails, revokeIfCurrent undoes the local authorisation
                    // for this epoch and revision, and the error goes on to the handler below.
                    OrtaApi.setShare(SERVER, token, groupId, true, expiresAt, revision);
                } catch (IOException | RuntimeException failed) {
                    LocationShareService.revokeIfCurrent(this, groupId, epoch, revision);
                    throw failed;
                }
                // On success, SendStartTask carries the values to the UI thread, where sendStart
                // starts the service.
                runOnUiThread(new SendStartTask(this, gen, groupId, epoch, revision, groupName, minutes, expiresAt));
            } catch (Exception failed) {
                runOnUiThread(() -> {
                    // An error is shown only on the same screen; the redraw brings back an enabled
                    // start button.
                    if (gen != generation) return;
                    show(OrtaNavigation.Section.SHARE);
                    say(errorText(failed));
                });
            }
        });
    }

    private void sendStart(int gen, String groupId, long epoch, long revision, String name, int minutes, Long expiresAt) {
        // The service starts before the generation check, so leaving the screen does not cancel
        // the start; null expiry is sent as -1.
        startForegroundService(new Intent(this, LocationShareService.class).setAction("START")
                .putExtra("groupId", groupId).putExtra("startEpoch", epoch).putExtra("shareRevision", revision)
                .putExtra("expiresAtMs", expiresAt == null ? -1L : expiresAt));
        // Only the redraw and the message depend on the screen still being current.
        if (gen != generation) return;
        show(OrtaNavigation.Section.SHARE);
        say("Freigabe für „" + name + "“ gestartet · " + (expiresAt == null ? "ohne Ablauf"
                : minutes + " Minuten, bis " + time(expiresAt)) + ".");
    }

    private void stopShare(String groupId, int gen, String name, Button stop) {
        if (gen != generation) return;
        stop.setEnabled(false);
        // Sharing stops on the device at once; the server revocation runs in the background.
        LocationShareService.stopLocally(this, groupId);
        // retryRevocations reports whether the revocations reached the server, which chooses
        // between the two messages.
        act(() -> LocationShareService.retryRevocations(this, token())
                ? "Freigabe für „" + name + "“ beendet." : "Freigabe lokal gestoppt · Server-Widerruf ausstehend.");
    }

    // ----- Mehr -----

    private void showMore() {
        LinearLayout page = page();
        String id = new EncryptedTokenStore(this).deviceId();
        page.addView(text(id == null ? "Dieses Gerät ist noch nicht eingerichtet." : "Gerät eingerichtet · Kennung " + id));
        EditText name = input("Gerätename", InputType.TYPE_CLASS_TEXT);
        page.addView(name);
        page.addView(heading("Gerät koppeln"));
        EditText code = input("Sechsstelliger Kopplungscode", InputType.TYPE_CLASS_NUMBER);
        page.addView(code);
        page.addView(button("Koppeln", v -> background(() -> {
            OrtaApi.PairingResult paired = OrtaApi.pair(SERVER, code.getText().toString().trim(), name.getText().toString());
            // The token is stored encrypted before the UI step, so the redraw of MORE already
            // shows the new id.
            new EncryptedTokenStore(this).save(paired.deviceId, paired.deviceToken);
            return paired.deviceId;
        }, deviceId -> {
            show(OrtaNavigation.Section.MORE);
            say("Gerät gekoppelt.");
        })));
        page.addView(heading("Mit Einladungslink einrichten"));
        EditText link = input("Gruppenlink", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        page.addView(link);
        page.addView(button("Einrichten", v -> background(() -> {
            // The device makes its own 32-byte secret, which becomes 43 base64url characters
            // without padding.
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            // The server gets the secret and the invitation link and returns the device id stored
            // with it.
            String deviceId = OrtaApi.enrollWithInvitation(SERVER, token, link.getText().toString(), name.getText().toString().trim());
            new EncryptedTokenStore(this).save(deviceId, token);
            return deviceId;
        }, deviceId -> {
            show(OrtaNavigation.Section.MORE);
            say("Gerät mit der Einladung eingerichtet.");
        })));
        page.addView(heading("Tailscale"));
        page.addView(button("Tailscale öffnen", v -> {
            // Opens the app if it is installed, otherwise its store page; open shows a message
            // when no app can handle either.
            Intent launch = getPackageManager().getLaunchIntentForPackage(TailscaleSetup.androidPackage());
            open(launch != null ? launch : new Intent(Intent.ACTION_VIEW, Uri.parse(TailscaleSetup.playStoreUrl())));
        }));
    }

    // ----- Helpers -----

    private SharedPreferences prefs() {
        return getSharedPreferences(LocationShareService.PREFS, MODE_PRIVATE);
    }

    private String currentGroup() {
        // Null when no group was chosen or after select(null).
        return prefs().getString("current_group", null);
    }

    private String selectedGroup() {
        String groupId = currentGroup();
        // The throwing form, for jobs whose error background shows as the message.
        if (groupId == null) throw new IllegalStateException("Zuerst unter „Gruppe“ eine Gruppe auswählen.");
        return groupId;
    }

    private void select(String groupId) {
        // apply writes in the background; putString with null removes the entry, so select(null)
        // clears the selection.
        prefs().edit().putString("current_group", groupId).apply();
    }

    private String token() throws GeneralSecurityException {
        // Builds a new store and decrypts through the key store on each call; it throws when the
        // device is not set up.
        return new EncryptedTokenStore(this).load();
    }

    private boolean setUp(LinearLayout page) {
        // Only the device id is checked here; a missing token surfaces later when token() throws.
        if (new EncryptedTokenStore(this).deviceId() != null) return true;
        page.addView(text("Dieses Gerät ist noch nicht eingerichtet. Unter „Mehr“ koppeln oder eine Einladung verwenden."));
        return false;
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean locationGranted() {
        // Either fine or coarse location counts as granted.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static String requestId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // 16 random bytes become 32 hex digits; signum 1 keeps the number positive, and %032x pads
        // leading zero bytes with zeros.
        return String.format(Locale.ROOT, "%032x", new BigInteger(1, bytes));
    }

    static String time(long millis) {
        // A new formatter per call, in the device's time zone, showing day, month and time without
        // the year.
        return new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(new Date(millis));
    }

    static String errorText(Exception exception) {
        // An exception without a message shows a hint to check the connection.
        return exception.getMessage() == null ? "Verbindung prüfen." : exception.getMessage();
    }

    private void say(String text) {
        message.setText(text);
    }

    private void js(String script) {
        // The script's result is ignored.
        map.evaluateJavascript(script, null);
    }

    private void open(Intent intent) {
        try {
            // When no app can handle the intent, a message is shown instead of crashing.
            startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            say("Keine App zum Öffnen gefunden.");
        }
    }

    /** Runs job on the executor and hands its result to done, unless the screen changed since. */
    private <T> void background(Callable<T> job, Consumer<T> done) {
        // Captured on the calling UI thread before the job is queued.
        int gen = generation;
        executor.execute(() -> {
            try {
                T result = job.call();
                runOnUiThread(() -> {
                    // Both the result and the error are dropped when the screen has changed since
                    // the job was queued.
                    if (gen == generation) done.accept(result);
                });
            } catch (Exception failed) {
                runOnUiThread(() -> {
                    if (gen == generation) say(errorText(failed));
                });
            }
        });
    }

    /** A change on the server: redraws the section and shows the job's message. */
    private void act(Callable<String> job) {
        background(job, done -> {
            // Redraws the current section first, because show clears the message, and then shows
            // the job's text.
            show(section);
            say(done);
        });
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private LinearLayout page() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = column();
        // Padding in pixels, not dp.
        page.setPadding(24, 8, 24, 8);
        scroll.addView(page);
        // Each call adds a new scroll view to content, which show has just cleared.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    private TextView text(String value) {
        return PlaceSearchUi.text(this, value);
    }

    private TextView heading(String value) {
        TextView heading = text(value);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setTextSize(18);
        return heading;
    }

    private Button button(String label, View.OnClickListener click) {
        Button button = PlaceSearchUi.button(this, label);
        // A null listener leaves the button without a click action until one is set.
        button.setOnClickListener(click);
        return button;
    }

    private EditText input(String hint, int type) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(type);
        input.setSingleLine(true);
        return input;
    }

    // ----- Bodies of the listener and task classes -----

    static void onSelectGroup(MainActivity activity, OrtaApi.Group group, int gen, int position, String label, View view) {
        // Forwards to selectGroup, which checks gen itself.
        activity.selectGroup(group, gen, label);
    }

    static void onLeaveGroup(MainActivity activity, OrtaApi.Group group, int gen, int position, String label, View view) {
        // true selects leaving.
        activity.changeMembership(group, gen, label, true, view);
    }

    static void onDeleteGroup(MainActivity activity, OrtaApi.Group group, int gen, int position, String label, View view) {
        // false selects deleting.
        activity.changeMembership(group, gen, label, false, view);
    }

    static void onDecision(MainActivity activity, String groupId, int gen,
            OrtaApi.PendingJoinRequest request, Button approve, Button reject, View view) {
        // Forwards the clicked view, which decide compares with the approve button.
        activity.decide(groupId, gen, request, approve, reject, view);
    }

    static void onStartShare(MainActivity activity, String groupId, int gen, long epoch, Button start, String name, View view) {
        // Forwards to chooseDuration, which checks permissions before opening the duration dialog.
        activity.chooseDuration(groupId, gen, epoch, start, name);
    }

    static void onShareDuration(MainActivity activity, AlertDialog dialog, int gen, String groupId, int minutes, long epoch, View view) {
        // Forwards the chosen minutes and the epoch captured when the list was drawn.
        activity.authorizeShare(dialog, gen, groupId, minutes, epoch);
    }

    static void runSendStart(MainActivity activity, int gen, String groupId, long epoch, long revision,
            String name, int minutes, Long expiresAt) {
        // Runs on the UI thread, posted by authorizeShare.
        activity.sendStart(gen, groupId, epoch, revision, name, minutes, expiresAt);
    }

    static void onStopShare(MainActivity activity, String groupId, int gen, long epoch, String name, Button stop, View view) {
        // Forwards to stopShare, which stops the share on the device and then revokes it on the
        // server.
        activity.stopShare(groupId, gen, name, stop);
    }

    static void onMeetingDialogShow(MainActivity activity, AlertDialog dialog, String groupId, int gen, int source,
            AtomicBoolean busy, EditText lat, EditText lon, EditText name, TextView status, long previous, String token,
            DialogInterface shown) {
        // Attaches the save handler to the dialog just shown.
        activity.meetingDialogShown(dialog, groupId, gen, source, busy, lat, lon, name, status, previous, token);
    }

    static void runSaveMeetingPoint(MainActivity activity, String groupId, long previous, int gen, int source,
            AtomicBoolean busy, String token, double latitude, double longitude, String name, AlertDialog dialog, TextView status) {
        // Runs on the executor thread, as saveMeetingPoint expects.
        activity.saveMeetingPoint(groupId, previous, gen, source, busy, token, latitude, longitude, name, dialog, status);
    }

    static void onInviteStatus(MainActivity activity, BooleanSupplier current, AlertDialog dialog,
            JSONObject invite, long expires, View view) {
        // Forwards the dialog's state to checkInvite, which queries the invite's status.
        activity.checkInvite(current, dialog, invite, expires);
    }
}
