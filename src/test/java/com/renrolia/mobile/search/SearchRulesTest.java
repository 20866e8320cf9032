/*
 * Tests cover the rules that searching depends on. They check which location fixes start a search,
 * that SavedSettings survives a reload while keeping test-server mode only when the app is
 * debuggable, and the wording of allowed player counts. The fix helper builds GPS locations that
 * differ only in latitude, accuracy and age, so each case varies one rule.
 */
package com.renrolia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dalredex.lib.model.TeeTime.PlayersAllowed;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.model.SavedSettings;

import org.junit.Test;

import java.time.Duration;

/** The rules that searching rests on. */
public class SearchRulesTest extends SearchTestCase {

    @Test
    public void onlyAFixWithin300MetresAndFiveMinutesStartsASearch() throws Exception {
        setLocation(null, null);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The last-known fix has 350 m accuracy, which is too coarse, so it must not start the
        // first search.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30, 350, 0));
        startHome();
        // This fix is accurate (10 m) but 6 minutes old, so it is rejected. The one-second idle
        // gives any search time to be sent.
        shadowOf(lm).simulateLocation(fix(31, 10, 6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, searches().size());
        // This fix sits at 300 m and 4 minutes, both within the limits, so 300 m is accepted.
        // Latitude 32.0 in the request shows which fix was used.
        shadowOf(lm).simulateLocation(fix(32, 300, 4));
        waitForSearch();
        assertEquals(1, searches().size());
        assertEquals("32.0", param("latitude"));
    }

    @Test
    public void savedSettingsRoundTripKeepingTestModeOnlyInDebuggableBuilds() throws Exception {
        SavedSettings settings = SavedSettings.getInstance(context());
        // Fresh settings report no location data until a place and coordinates are committed.
        assertFalse(settings.isLocationDataAvailable());
        settings.setUsingCurrentLocation(false);
        settings.setLocationPlaceName("Tempe, AZ");
        settings.setLocationLatitude(33.4255);
        settings.setLocationLongitude(-111.94);
        settings.setLocationRadius(20);
        settings.setInTestServerMode(true);
        settings.commit();
        reloadSavedSettings();
        settings = SavedSettings.getInstance(context());
        assertTrue(settings.isLocationDataAvailable());
        assertFalse(settings.isUsingCurrentLocation());
        assertEquals("Tempe, AZ 33.4255 -111.94 20", settings.getLocationPlaceName() + " "
                + settings.getLocationLatitude() + " " + settings.getLocationLongitude() + " "
                + settings.getLocationRadius());
        // Without the debuggable flag, the committed test-server mode does not survive the reload.
        assertFalse(settings.isInTestServerMode());

        // The flag must be set before reloading so that the next getInstance reads it when it
        // loads.
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        reloadSavedSettings();
        settings = SavedSettings.getInstance(context());
        settings.setInTestServerMode(true);
        settings.commit();
        reloadSavedSettings();
        assertTrue(SavedSettings.getInstance(context()).isInTestServerMode());
    }

    @Test
    public void playersAllowedWording() {
        TeeTimeFormatter formatter = ((RenroLiaApp) context()).getTeeTimeFormatter();
        // The allowed counts {4,1,2,3} form the unbroken run 1 to 4, joined by "to". The pair
        // {2,4} has a gap, so it reads "2 or 4".
        assertEquals("1 to 4 players", formatter.formatPlayersAllowed(new PlayersAllowed(4, 1, 2, 3)));
        assertEquals("2 to 3 players", formatter.formatPlayersAllowed(new PlayersAllowed(2, 3)));
        assertEquals("2 or 4 players", formatter.formatPlayersAllowed(new PlayersAllowed(2, 4)));
        assertEquals("1 player", formatter.formatPlayersAllowed(new PlayersAllowed(1)));
        assertEquals("3 players", formatter.formatPlayersAllowed(new PlayersAllowed(3)));
        // The list {3,1,3} repeats 3, yet the wording names 1 and 3 once each, comma-separated.
        assertEquals("1, 3 players", formatter.formatPlayersAllowed(new PlayersAllowed(3, 1, 3)));
    }

    private static Location fix(double latitude, float accuracy, int minutesOld) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(LONGITUDE);
        fix.setAccuracy(accuracy);
        // The L suffix makes the multiplication long. For example, 6 minutes becomes 360000 ms
        // before the current time.
        fix.setTime(System.currentTimeMillis() - minutesOld * 60000L);
        // The elapsed-realtime stamp is always current, so the fix's age is set only through
        // getTime.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
