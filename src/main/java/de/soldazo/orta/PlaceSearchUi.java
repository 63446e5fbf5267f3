/*
 * Drives the place-search dialog on Android, from typed text to a chosen result. A search first
 * parses the input, then takes the visible map area from the viewport callback unless a place name
 * was typed, and asks for confirmation before anything is sent. Confirmed searches run on the
 * executor and post results back to the UI thread. Choosing a geocoded place starts a second
 * confirmed area search around it, and choosing any other result closes the dialog and hands the
 * result to selected. An operation counter ties every asynchronous callback to the search that
 * started it.
 */
package de.soldazo.orta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;

/** Öffnen, Gebietsfang, Bestätigung, Suche, Auswahl und Bereinigung kapseln. */
final class PlaceSearchUi {
    final Activity activity;
    final ExecutorService executor;
    final BooleanSupplier authorized;
    final Consumer<ValueCallback<String>> viewport;
    final Consumer<PlaceSearch.Result> selected;
    /**
     * Incremented by begin and close. Callbacks capture the value current at their start and do
     * nothing once it has moved on.
     */
    private volatile int operation;
    private volatile boolean closed;
    EditText query;
    TextView status;
    LinearLayout rows;
    Button search;
    AlertDialog dialog, consent;
    PlaceSearch.Request request;

    PlaceSearchUi(Activity activity, ExecutorService executor,
            BooleanSupplier authorized,
            Consumer<ValueCallback<String>> viewport,
            Consumer<PlaceSearch.Result> selected) {
        this.activity = activity;
        this.executor = executor;
        this.authorized = authorized;
        this.viewport = viewport;
        this.selected = selected;
    }

    private boolean current(int id) {
        // Besides the operation id, it requires ongoing authorization and a visible dialog. Every
        // callback and click handler checks it first.
        return !closed && operation == id && authorized.getAsBoolean() &&
                dialog != null && dialog.isShowing();
    }

    void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(12, 8, 12, 8);
        root.setBackgroundColor(0xFFF5FBF6);
        query = new EditText(activity);
        query.setSingleLine(true);
        query.setHint("Restaurant / Potsdam Restaurant");
        query.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(query);
        root.addView(text(activity, "Ohne Ort: sichtbarer Kartenausschnitt, kein GPS. Ort vor Kategorie: z. B. Potsdam Restaurant. Andere Namen: Ort | Suchwort. Bei mehreren Orten bitte den richtigen wählen."));
        search = button(activity, "Suchen");
        root.addView(search);
        status = text(activity, "Nur auf Tippen. Suchdaten © OpenStreetMap-Mitwirkende (ODbL), Suche: Photon/Komoot. Keine vollständige POI-Liste; Dienst ohne Verfügbarkeitsgarantie.");
        root.addView(status);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(activity).setTitle("Ort suchen").setView(scroll)
                .setNegativeButton("Schließen", null).create();
        // Every way of dismissing the dialog, including the Close button, ends in close.
        dialog.setOnDismissListener(d -> close());
        search.setOnClickListener(v -> begin());
        dialog.show();
    }

    void close() {
        if (closed) return;
        // closed is set before dialog.dismiss, so the re-entry from the dismiss listener returns
        // at once.
        closed = true;
        // Invalidates pending viewport, confirmation and fetch callbacks.
        operation++;
        if (request != null) request.cancel();
        if (consent != null) consent.dismiss();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (rows != null) rows.removeAllViews();
    }

    private void begin() {
        if (closed || !authorized.getAsBoolean()) return;
        // The new id makes earlier callbacks stale. Cancelling the old request and confirmation
        // leaves at most one search pending.
        int id = ++operation;
        if (request != null) { request.cancel(); request = null; }
        if (consent != null) consent.dismiss();
        rows.removeAllViews();
        try {
            PlaceSearch.Query parsed = PlaceSearch.query(query.getText().toString());
            // With a place name, the map area is not read and geocoding is confirmed with null
            // bounds.
            if (!parsed.place.isEmpty()) { disclose(parsed, null, true, id); return; }
            status.setText("Sichtbarer Kartenausschnitt wird übernommen …");
            viewport.accept(json -> {
                if (!current(id)) return;
                try {
                    JSONArray raw = new JSONArray(json);
                    // The viewport must deliver exactly four numbers in West, South, East, North
                    // order. Any parse or Bounds failure lands in the zoom message.
                    if (raw.length() != 4) throw new IllegalArgumentException();
                    for (int i = 0; i < 4; i++) if (!(raw.get(i) instanceof Number)) throw new IllegalArgumentException();
                    disclose(parsed, new PlaceSearch.Bounds(raw.getDouble(0), raw.getDouble(1),
                            raw.getDouble(2), raw.getDouble(3)), false, id);
                } catch (Exception ignored) {
                    status.setText("Bitte Karte näher heranzoomen und erneut suchen (maximal 2° je Achse, ohne Datumsgrenze).");
                }
            });
        } catch (Exception invalid) {
            status.setText("Suchwort prüfen (höchstens 120 Zeichen). Ort | Suchwort oder Potsdam Restaurant verwenden.");
        }
    }

    private void disclose(PlaceSearch.Query parsed, PlaceSearch.Bounds bounds,
            boolean geocoding, int id) {
        if (!current(id)) return;
        String area = geocoding ? "Ortsname: " + parsed.place + " (weltweit; bei mehreren Treffern wählst du den Ort)."
                : "Kartenausschnitt West,Süd,Ost,Nord: " + bounds.csv();
        consent = new AlertDialog.Builder(activity)
                .setTitle(geocoding ? "Ort ermitteln?" : "In diesem Gebiet suchen?")
                .setMessage("Photon/Komoot (photon.komoot.io) erhält Suchtext, Gebiet/Ortsname und deine IP. Keine ORTA-Zugangsdaten, Gruppen- oder Mitgliedsnamen; keine Standortfreigabe. Bitte keine vertraulichen Daten eingeben.\n\nSuche: "
                        + parsed.original + "\n" + area + (geocoding ? "" : "\nHöchstens 12 Ergebnisse. Bei Ortswahl ungefähr 10 km um den gewählten Mittelpunkt, unabhängig vom bisherigen Kartenausschnitt."))
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Suchen", (d, w) -> { if (current(id)) fetch(parsed, bounds, geocoding, id); }).show();
    }

    private void fetch(PlaceSearch.Query parsed, PlaceSearch.Bounds bounds,
            boolean geocoding, int id) {
        if (!current(id)) return;
        if (request != null) request.cancel();
        // The local copy lets the callbacks compare it with the field, so a request replaced by a
        // newer one cannot post results.
        PlaceSearch.Request active = request = new PlaceSearch.Request();
        status.setText("Suche läuft … Schließen bricht ab.");
        rows.removeAllViews();
        String url = geocoding ? PlaceSearch.placeUrl(parsed) : PlaceSearch.searchUrl(parsed, bounds);
        // The network call runs on the executor, and both outcomes return to the UI thread through
        // runOnUiThread.
        executor.execute(() -> {
            try {
                List<PlaceSearch.Result> results = active.fetch(url, bounds);
                activity.runOnUiThread(() -> {
                    if (current(id) && request == active && !active.canceled()) showResults(parsed, results, geocoding, id);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (current(id) && request == active && !active.canceled()) {
                        // A null exception message falls back to a generic connection hint.
                        status.setText("Suche nicht bestätigt: " + (e.getMessage() == null ? "Verbindung prüfen." : e.getMessage()));
                    }
                });
            }
        });
    }

    private void showResults(PlaceSearch.Query parsed, List<PlaceSearch.Result> results,
            boolean geocoding, int id) {
        if (!current(id)) return;
        rows.removeAllViews();
        status.setText(results.isEmpty() ? "Keine Treffer. Gebiet verschieben/zoomen, Suchwort ändern oder Ort voranstellen."
                : (geocoding ? "Welcher Ort? Land/Region prüfen; dann dort suchen." : "Ort wählen, auf der Karte ansehen und erst danach vorschlagen."));
        for (PlaceSearch.Result result : results) {
            Button row = button(activity, result.label + (result.detail.isEmpty() ? "" : "\n" + result.detail));
            rows.addView(row);
            row.setOnClickListener(v -> {
                if (!current(id)) return;
                if (geocoding) {
                    // A geocoded place leads to a new confirmation for the area around it.
                    // Bounds.around throws for places near the poles, which is reported here.
                    try { disclose(parsed, PlaceSearch.Bounds.around(result), false, id); }
                    catch (Exception outside) { status.setText("Dieser Ort liegt außerhalb des unterstützten Suchgebiets."); }
                } else { close(); if (authorized.getAsBoolean()) selected.accept(result); }
            });
        }
    }

    /** Also used by MainActivity, so that every screen has the same text and button look. */
    static TextView text(Context activity, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xFF183C2B);
        view.setPadding(12, 8, 12, 8);
        return view;
    }

    static Button button(Context activity, String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(0xFF183C2B);
        button.setBackgroundTintList(ColorStateList.valueOf(0xFFDFF1E5));
        return button;
    }
}
