/*
 * Checks what stored data is cleared when location settings change. A location mode change clears
 * the data of each feature the config has turned off, and turning location off clears all of it.
 * fill puts one entry in each of five stores, three database tables and two SharedPreferences
 * files. data() reads their counts back as one digit each and closes the session after each use.
 */
package com.xiaomi.metok.cleaner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.TestDevice;
import com.xiaomi.metok.dao.DaoSession;
import com.xiaomi.metok.dao.GeoFence;
import com.xiaomi.metok.dao.LocationCacheEntry;
import com.xiaomi.metok.dao.YLocation;
import com.xiaomi.metok.location.LocationUsageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocationCleanerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	/** Rows of ylocation, geofence, locationcache and stored usage records, e.g. "11111". */
	private String data() {
		DaoSession s = MetokDatabaseHelper.getSession(app);
		// The order is ylocation, geofence, locationcache, network_location, metok_local_location,
		// so "01111" means only ylocation is empty. A count above 9 would not read as one digit.
		String counts = "" + s.getYLocationDao().count() + s.getGeoFenceDao().count()
				+ s.getLocationCacheEntryDao().count()
				+ app.getSharedPreferences("network_location", 0).getAll().size()
				+ app.getSharedPreferences("metok_local_location", 0).getAll().size();
		MetokDatabaseHelper.closeSession();
		return counts;
	}

	private void turnOffAndChangeMode(String feature) {
		// A flag stays off once written, so each call adds to the features already off.
		app.getSharedPreferences("metok_config", 0).edit().putBoolean(feature, false).commit();
		MetokConfig.getInstance().update();
		changeMode();
	}

	private void changeMode() {
		// The broadcast plus a main-looper idle is enough; the clearing shows in data() without
		// running the worker looper.
		app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One row or record in each store: ylocation, geofence, locationcache and both usage stores. */
	private void fill() {
		DaoSession s = MetokDatabaseHelper.getSession(app);
		s.getYLocationDao().insert(new YLocation(null, "{}", 0, "t", false));
		s.getGeoFenceDao().insert(new GeoFence(null, "home", "f1", "k", "c", "s", "b", "o", "t", "1", "2", "3", true));
		s.getLocationCacheEntryDao().insert(new LocationCacheEntry(null, "k", new byte[] {1}, new Date()));
		MetokDatabaseHelper.closeSession();
		LocationUsageManager.getInstance(app).saveNetworkLocation("{'metokcount':1}");
		LocationUsageManager.getInstance(app).saveLocalLocation("{'com.a':1}");
	}

	@Test
	public void aLocationModeChangeClearsTheDataOfEachFeatureTurnedOff() {
		fill();
		// With every feature on, a mode change leaves all five stores as they are.
		changeMode();
		assertEquals("11111", data());

		// Step by step: feature_location empties ylocation, feature_geofencing empties geofence,
		// feature_lp empties the cache table, and feature_usage empties both usage stores.
		turnOffAndChangeMode("feature_location");
		assertEquals("01111", data());
		turnOffAndChangeMode("feature_geofencing");
		assertEquals("00111", data());
		turnOffAndChangeMode("feature_lp");
		assertEquals("00011", data());
		turnOffAndChangeMode("feature_usage");
		assertEquals("00000", data());
	}

	@Test
	public void switchingLocationOffClearsAllLocationData() {
		fill();
		// No mode broadcast is sent by hand here. Disabling location through the shadow and idling
		// the main looper clears all five stores.
		shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00000", data());
	}
}
