package com.renrolia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dalredex.lib.engine.GolfDataException;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.model.Coordinates;
import com.dalredex.lib.model.SearchCriteria;
import com.dalredex.lib.model.TeeTime.PlayersAllowed;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.model.SavedSettings;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

/** The rules the search jobs rest on. */
public class SearchRulesTest extends SearchTestCase {

    @Test
    public void onlyAFixWithin300MetresAndFiveMinutesStartsASearch() throws Exception {
        setLocation(null, null);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30, 350, 0));
        startHome();
        shadowOf(lm).simulateLocation(fix(31, 10, 6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, searches().size());
        shadowOf(lm).simulateLocation(fix(32, 300, 4));
        waitForSearch();
        assertEquals(1, searches().size());
        assertEquals("32.0", param("latitude"));
    }

    @Test
    public void savedSettingsRoundTripKeepingTestModeOnlyInDebuggableBuilds() throws Exception {
        SavedSettings settings = SavedSettings.getInstance(context());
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
        assertFalse(settings.isInTestServerMode());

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
        assertEquals("1 to 4 players", formatter.formatPlayersAllowed(new PlayersAllowed(4, 1, 2, 3)));
        assertEquals("2 to 3 players", formatter.formatPlayersAllowed(new PlayersAllowed(2, 3)));
        assertEquals("2 or 4 players", formatter.formatPlayersAllowed(new PlayersAllowed(2, 4)));
        assertEquals("1 player", formatter.formatPlayersAllowed(new PlayersAllowed(1)));
        assertEquals("3 players", formatter.formatPlayersAllowed(new PlayersAllowed(3)));
        assertEquals("1, 3 players", formatter.formatPlayersAllowed(new PlayersAllowed(3, 1, 3)));
    }

    @Test
    public void searchOptionsReachTheServiceAndPastDaysAreRefused() throws Exception {
        GolfEngine engine = ((RenroLiaApp) context()).getGolfEngine();
        SearchCriteria criteria = new SearchCriteria();
        criteria.setCoordinates(new Coordinates(LATITUDE, LONGITUDE));
        criteria.setRadius(20);
        criteria.setStartDate(day(1, 0));
        criteria.setTimeOfDay(SearchCriteria.TimeOfDay.PM);
        criteria.setPlayers(2);
        criteria.setMinimumPrice(30);
        criteria.setMaximumPrice(60);
        engine.searchTeeTimes(criteria);
        assertEquals(day(1) + " 12:00:00 PM|" + day(1) + " 23:59:59 PM|2|30.0|60.0|0|999999",
                param("date-min") + "|" + param("date-max") + "|" + param("players") + "|"
                + param("price-min") + "|" + param("price-max") + "|" + param("teeTimeType") + "|" + param("take"));

        criteria.setTimeOfDay(SearchCriteria.TimeOfDay.AM);
        criteria.setEndDate(day(0, 0));
        engine.searchTeeTimes(criteria);
        assertEquals(day(1) + " 0:00:00 AM|" + day(1) + " 11:59:59 AM", param("date-min") + "|" + param("date-max"));

        criteria.setStartDate(day(-1, 23));
        try {
            engine.searchTeeTimes(criteria);
            fail();
        } catch (GolfDataException expected) {
            assertEquals(2, searches().size());
        }
    }

    private static java.util.Date day(int offset, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTime();
    }

    private static Location fix(double latitude, float accuracy, int minutesOld) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(LONGITUDE);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - minutesOld * 60000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
