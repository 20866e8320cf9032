/*
 * Keeps one process-wide copy of the saved search location, the last build number and a
 * test-server flag, backed by a private SharedPreferences file. getInstance builds it once, and
 * the constructor loads every value into fields. Getters and setters then work only on those
 * fields. Nothing is written until commit() copies them through store() into an editor. Location
 * values are written only once location data exists, and the test-server flag is read and written
 * only in debuggable builds.
 */
package com.renrolia.mobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalredex.lib.util.DebugUtil;

public class SavedSettings {

	/**
	 * Created lazily by getInstance; later calls return this instance and ignore their context
	 * argument.
	 */
	private static SavedSettings instance;
	
	private static final String STORAGE_NAME = "currentSearch";
	private static final String PREF_USING_CURRENT_LOCATION = "usingCurrentLocation";
	private static final String PREF_LOCATION_PLACE_NAME = "locationPlaceName";
	private static final String PREF_LOCATION_LATITUDE = "locationLatitude";
	private static final String PREF_LOCATION_LONGITUDE = "locationLongitude";
	private static final String PREF_LOCATION_RADIUS = "locationRadius";
	private static final String PREF_LAST_BUILD_NUMBER = "lastBuildNumber";
	private static final String PREF_TEST_SERVER_KEY = "inTestServerMode";
	
	private SharedPreferences prefs;
	private boolean debugEnabled;
	
	/**
	 * True once the stored file holds the using-current-location key or setUsingCurrentLocation
	 * has been called; it decides whether store() writes any location value.
	 */
	private boolean locationDataAvailable;
	private boolean usingCurrentLocation;
	private String locationPlaceName;
	private double locationLatitude;
	private double locationLongitude;
	private int locationRadius;
	private int lastBuildNumber;
	private boolean inTestServerMode;
	
	/**
	 * Synchronized so that two first calls cannot each build an instance and load the preferences
	 * twice.
	 */
	public static synchronized SavedSettings getInstance(Context applicationContext) {
		if (instance == null) {
			instance = new SavedSettings(applicationContext);
		}
		return instance;
	}
	
	private SavedSettings(Context applicationContext) {
		prefs = applicationContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		// Must be set before load(), because load and store both read it to decide whether the
		// test-server flag counts.
		debugEnabled = DebugUtil.isDebuggable(applicationContext);
		load();
	}
	
	public boolean isLocationDataAvailable() {
		return locationDataAvailable;
	}
	
	public boolean isUsingCurrentLocation() {
		return usingCurrentLocation;
	}
	
	/**
	 * Only this setter marks location data as available; setting latitude, longitude, radius or
	 * place name alone leaves store() skipping the whole location block.
	 */
	public void setUsingCurrentLocation(boolean usingCurrentLocation) {
		this.usingCurrentLocation = usingCurrentLocation;
		locationDataAvailable = true;
	}
	
	public String getLocationPlaceName() {
		return locationPlaceName;
	}
	
	public void setLocationPlaceName(String locationPlaceName) {
		this.locationPlaceName = locationPlaceName;
	}
	
	public double getLocationLatitude() {
		return locationLatitude;
	}
	
	public void setLocationLatitude(double locationLatitude) {
		this.locationLatitude = locationLatitude;
	}
	
	public double getLocationLongitude() {
		return locationLongitude;
	}
	
	public void setLocationLongitude(double locationLongitude) {
		this.locationLongitude = locationLongitude;
	}
	
	public int getLocationRadius() {
		return locationRadius;
	}
	
	public void setLocationRadius(int locationRadius) {
		this.locationRadius = locationRadius;
	}	
	
	public int getLastBuildNumber() {
		return lastBuildNumber;
	}

	public void setLastBuildNumber(int lastBuildNumber) {
		this.lastBuildNumber = lastBuildNumber;
	}
	
	public boolean isInTestServerMode() {
		return inTestServerMode;
	}

	public void setInTestServerMode(boolean inTestServerMode) {
		this.inTestServerMode = inTestServerMode;
	}

	/**
	 * Setters change only memory, so callers must call this to persist them; editor.commit()
	 * writes synchronously.
	 */
	public void commit() {
		SharedPreferences.Editor editor = prefs.edit();
		store(editor);
		editor.commit();
	}
	
	private void load() {
		loadLocationContext();
		lastBuildNumber = prefs.getInt(PREF_LAST_BUILD_NUMBER, 0);
		// In a non-debuggable build this is false whatever value is stored.
		inTestServerMode = (debugEnabled) && prefs.getBoolean(PREF_TEST_SERVER_KEY, false); //only allow turning on test server mode in debug mode
	}
	
	private void loadLocationContext() {
		locationDataAvailable = prefs.contains(PREF_USING_CURRENT_LOCATION); 
		if (locationDataAvailable) {
			usingCurrentLocation = prefs.getBoolean(PREF_USING_CURRENT_LOCATION, true);
			locationPlaceName = prefs.getString(PREF_LOCATION_PLACE_NAME, "");
			// Preferences have no double type, so coordinates are kept as raw long bits; the round
			// trip is exact, and a missing value (0 bits) reads as 0.0.
			locationLatitude = Double.longBitsToDouble(prefs.getLong(PREF_LOCATION_LATITUDE, 0));
			locationLongitude = Double.longBitsToDouble(prefs.getLong(PREF_LOCATION_LONGITUDE, 0));
			locationRadius = prefs.getInt(PREF_LOCATION_RADIUS, 0);
		}
	}
	
	private void store(SharedPreferences.Editor editor) {
		if (locationDataAvailable) {
			editor.putBoolean(PREF_USING_CURRENT_LOCATION, usingCurrentLocation);
			editor.putString(PREF_LOCATION_PLACE_NAME, locationPlaceName);	
			editor.putLong(PREF_LOCATION_LATITUDE, Double.doubleToLongBits(locationLatitude));
			editor.putLong(PREF_LOCATION_LONGITUDE, Double.doubleToLongBits(locationLongitude));
			editor.putInt(PREF_LOCATION_RADIUS, locationRadius);
		}
		editor.putInt(PREF_LAST_BUILD_NUMBER, lastBuildNumber);
		// When not debuggable the flag is not written, so an earlier stored value stays in the
		// file but load() ignores it.
		if (debugEnabled) {
			editor.putBoolean(PREF_TEST_SERVER_KEY, inTestServerMode); //only allow turning on test server mode in debug mode
		}
	}	
}
