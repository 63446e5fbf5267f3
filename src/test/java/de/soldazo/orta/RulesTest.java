/*
 * Unit tests for the rules behind location sharing: when a position is fresh enough for a distance
 * label, which new fix replaces the kept one and how its accuracy is worded, which group link
 * forms parse, and how the device token is kept in shared preferences. Only the last test uses
 * Android storage. The others call static helpers with fixed numbers.
 */
package de.soldazo.orta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.location.Location;

import de.soldazo.orta.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds a fix at a given latitude and age. An accuracy of 0 or less leaves the fix with no
     * accuracy value at all.
     */
    private static Location fix(double latitude, float accuracy, long ageMs) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(13.06);
        if (accuracy > 0) fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - ageMs);
        return fix;
    }

    @Test
    public void distancesNeedTwoFreshPositions() {
        // With now at 1,000,000 ms, positions up to 120,000 ms old and up to 30,000 ms in the
        // future count as fresh. One millisecond beyond either edge does not.
        assertTrue(DistanceLabel.fresh(880_000, 1_000_000));
        assertFalse(DistanceLabel.fresh(879_999, 1_000_000));
        assertTrue(DistanceLabel.fresh(1_030_000, 1_000_000));
        assertFalse(DistanceLabel.fresh(1_030_001, 1_000_000));
        // A timestamp of 0 is refused even though it lies only 10,000 ms back.
        assertFalse(DistanceLabel.fresh(0, 10_000));
        // The two coordinate pairs are roughly 504 km apart, and the result is accepted within 1
        // km.
        assertEquals(504_000, DistanceLabel.metres(52.52, 13.405, 48.137, 11.575), 1_000);
        DistanceLabel.Fix own = new DistanceLabel.Fix(52.40, 13.06, 1_000_000);
        // Argument four is the other position's time and argument five is now. A gap of 0.01° of
        // latitude gives about 1,112 m, shown as 1,1 km, and 0.005° gives 556 m.
        assertEquals("1,1 km Luftlinie", DistanceLabel.label(own, 52.41, 13.06, 1_000_000, 1_000_000));
        assertEquals("556 m Luftlinie", DistanceLabel.label(own, 52.405, 13.06, 1_000_000, 1_000_000));
        assertEquals("Entfernung unbekannt", DistanceLabel.label(null, 52.41, 13.06, 1_000_000, 1_000_000));
        // Here the own fix is 200,000 ms old; on the next line the other position is. Both cases
        // give the unknown label.
        assertEquals("Entfernung unbekannt", DistanceLabel.label(own, 52.41, 13.06, 1_000_000, 1_200_000));
        assertEquals("Entfernung unbekannt", DistanceLabel.label(own, 52.41, 13.06, 800_000, 1_000_000));
    }

    @Test
    public void keepsTheNewestUsableFix() {
        Location latest = fix(52.4, 10, 30_000);
        assertTrue(LocationSelection.shouldAccept(latest, null));
        // A fresh fix replaces one that is 200 s old.
        assertTrue(LocationSelection.shouldAccept(fix(52.4, 10, 0), fix(52.4, 10, 200_000)));
        // A fix 200 s old is refused even with nothing to replace, and latitude 95 is refused as
        // invalid.
        assertFalse(LocationSelection.shouldAccept(fix(52.4, 10, 200_000), null));
        assertFalse(LocationSelection.shouldAccept(fix(95, 10, 0), null));
        // Against the kept fix (10 m, 30 s old), an older fix loses even when it is more precise.
        // A fix only 5 s newer loses if it is less precise or has no accuracy. A fix 20 s newer
        // wins despite 50 m accuracy, and one 5 s newer with 5 m wins.
        assertFalse(LocationSelection.shouldAccept(fix(52.4, 5, 40_000), latest));
        assertFalse(LocationSelection.shouldAccept(fix(52.4, 50, 25_000), latest));
        assertFalse(LocationSelection.shouldAccept(fix(52.4, 0, 25_000), latest));
        assertTrue(LocationSelection.shouldAccept(fix(52.4, 50, 10_000), latest));
        assertTrue(LocationSelection.shouldAccept(fix(52.4, 5, 25_000), latest));
        assertEquals("Genauigkeit etwa 10 m", LocationSelection.accuracyLabel(latest, true));
        assertEquals("ungefähr · Genauigkeit etwa 10 m", LocationSelection.accuracyLabel(latest, false));
        // 150.6 m rounds to 151 and is marked approximate even when the second argument is true. A
        // 10 m fix is marked approximate only when the argument is false.
        assertEquals("ungefähr · Genauigkeit etwa 151 m", LocationSelection.accuracyLabel(fix(52.4, 150.6f, 0), true));
        assertEquals("Genauigkeit unbekannt", LocationSelection.accuracyLabel(fix(52.4, 0, 0), true));
    }

    @Test
    public void groupLinksInAllThreeForms() {
        String token = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_8";
        assertEquals(token, GroupInvitation.parse("https://orta.example/group#" + token));
        assertEquals(token, GroupInvitation.parse(" orta://invite/group#" + token));
        assertEquals(token, GroupInvitation.parse(token));
        // A person link, a token one character too long and an upper-case scheme all fail with the
        // same message.
        for (String wrong : new String[] {"https://orta.example/person#" + token, token + "x", "HTTPS://orta.example/group#" + token}) {
            try {
                GroupInvitation.parse(wrong);
                fail(wrong);
            } catch (IllegalArgumentException expected) {
                assertEquals("Vollständigen Gruppenlink verwenden.", expected.getMessage());
            }
        }
    }

    @Test
    public void theTokenIsKeptEncryptedAndNeedsASetUpDevice() throws Exception {
        AndroidKeyStoreStandIn.register();
        Context context = RuntimeEnvironment.getApplication();
        EncryptedTokenStore store = new EncryptedTokenStore(context);
        try {
            store.load();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Gerät ist nicht eingerichtet.", expected.getMessage());
        }
        store.save("d7", "secret-device-token");
        String kept = context.getSharedPreferences(LocationShareService.PREFS, Context.MODE_PRIVATE).getString("device_token", "");
        // The stored value is not empty and does not contain the plain token text.
        assertFalse(kept.contains("secret"));
        assertNotEquals("", kept);
        // A new store instance reads the token back, which shows it was written to the preferences
        // and not only held in memory.
        assertEquals("secret-device-token", new EncryptedTokenStore(context).load());
        assertEquals("d7", store.deviceId());
    }
}
