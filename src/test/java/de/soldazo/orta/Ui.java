/*
 * Finds widgets by their visible text or hint in the topmost showing dialog, or else in the
 * activity window. Before each action it polls with await, so that results posted back to the main
 * thread have arrived. Constructing a Ui starts OrtaServerStub and only then builds MainActivity.
 * device and token reach the same server and EncryptedTokenStore directly, without going through
 * the screen.
 */
package de.soldazo.orta;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import de.soldazo.orta.stubs.OrtaServerStub;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Drives MainActivity as a person would: finds views by their text, types and taps. */
final class Ui {
    final MainActivity activity;

    Ui() throws Exception {
        OrtaServerStub.start();
        // start() also registers AndroidKeyStoreStandIn; after the first call in the JVM it leaves
        // the running server alone.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper until the condition holds, while the executor works. */
    static void await(BooleanSupplier condition) {
        // Polls for at most 20 seconds, about every 10 ms, and then fails the test.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main thread before the condition is checked, so
            // a result from background work becomes visible.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    View root() {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Takes the newest dialog that is still showing; the activity window counts only when no
        // dialog is showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth-first and returns the first match in child order. Only views that are
        // shown count, and the text matches as a substring. An EditText also matches on its hint,
        // where a missing hint reads as the string "null".
        if (type.isInstance(view) && view instanceof TextView && view.isShown()) {
            TextView shown = (TextView) view;
            if (shown.getText().toString().contains(text)
                    || view instanceof EditText && String.valueOf(shown.getHint()).contains(text)) return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The map's WebView, as ShadowWebView sees it. */
    ShadowWebView map() {
        // Looks only in the activity window, so a WebView inside a dialog is not found.
        return shadowOf(webView(activity.getWindow().getDecorView()));
    }

    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String texts(View view) {
        // Joins every shown text with " | " for the message that see gives when it fails.
        String own = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + " | " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) own += texts(((ViewGroup) view).getChildAt(i));
        return own;
    }

    boolean shows(String text) {
        return find(root(), TextView.class, text) != null;
    }

    /** Waits until the text appears and returns it. */
    void see(String text) {
        try {
            await(() -> shows(text));
        } catch (AssertionError missing) {
            throw new AssertionError("not shown: " + text + " · screen: " + texts(root()), missing);
        }
    }

    void tap(String label) {
        await(() -> {
            TextView button = find(root(), android.widget.Button.class, label);
            return button != null && button.isEnabled();
        });
        // The button is looked up again after the wait. performClick returns true only if a click
        // listener ran, and idling afterwards lets the work that the click posted run.
        assertTrue(find(root(), android.widget.Button.class, label).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String hint, String value) {
        await(() -> find(root(), EditText.class, hint) != null);
        // Sets the text without waiting for any effect; a later tap or see does the waiting.
        find(root(), EditText.class, hint).setText(value);
    }

    void section(String label) {
        // Sections are switched by tapping the button that carries their label.
        tap(label);
    }

    /** Pairs this device through Mehr with a fresh code from the stand-in. */
    Ui paired(String name) throws Exception {
        section("Mehr");
        type("Gerätename", name);
        // Takes a fresh code each time, since OrtaServerStub accepts a pairing code only once.
        type("Kopplungscode", OrtaServerStub.issuePairingCode());
        tap("Koppeln");
        see("Gerät gekoppelt.");
        return this;
    }

    /** A second device, played through OrtaApi against the stand-in. */
    static OrtaApi.PairingResult device(String name) throws Exception {
        // Starting the server here lets a test pair a second device before any Ui exists.
        OrtaServerStub.start();
        return OrtaApi.pair(MainActivity.SERVER, OrtaServerStub.issuePairingCode(), name);
    }

    String token() throws Exception {
        // Reads what the app stored, so tests can use the same token with OrtaApi.
        return new EncryptedTokenStore(activity).load();
    }

}
