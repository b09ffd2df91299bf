/*
 * Tests the offline location cache. APs recorded while scanning are downloaded from the StubServer
 * into the cache once the active network is Wi-Fi, and stored entries are replaced, keyed and
 * pruned by age and count. The helpers read a cached position as "lat,lon" and fire the download
 * alarm through the shadow AlarmManager. They then wait for the download thread to schedule the
 * next alarm, and backdate cache-table rows through the DAO. Each test ends with TestDevice.reset
 * so singletons and the database session don't carry over.
 */
package com.xiaomi.metok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.xiaomi.metok.dao.LocationCacheEntry;
import com.xiaomi.metok.dao.LocationCacheEntryDao;
import com.xiaomi.metok.location2.LocationCache;
import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.model.WifiAp;
import com.xiaomi.metok.util.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	static Application app() {
		return WifiMonitorTest.app();
	}

	/** Where the cache puts an AP or a cell. */
	static String cached(Object key) {
		LocationCache c = LocationCache.getInstance();
		// Any key that is not a WifiAp is cast to CellRecord, so another type throws
		// ClassCastException.
		Location l = key instanceof WifiAp ? c.getWifiLocation((WifiAp) key) : c.getCellLocation((CellRecord) key);
		return l == null ? null : l.getLatitude() + "," + l.getLongitude();
	}

	static WifiAp ap(String bssid) {
		// Only the BSSID matters here: "01:01" gives "0a:00:00:00:01:01", the same form
		// WifiMonitorTest's scan helper builds.
		return new WifiAp("0a:00:00:00:" + bssid, null, 0, false);
	}

	static ScheduledAlarm downloadAlarm() {
		for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// Alarms are matched by the action of their saved intent. The method returns null when
			// no download alarm is scheduled.
			if ("miui.action.metok.TIME_DOWNLOAD".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	/** Fires the download alarm; returns the next one, which the download thread sets when done. */
	static long fireDownload() throws Exception {
		// The start time is taken before firing, so the measured delay counts from the firing and
		// not from when the new alarm shows up.
		long before = System.currentTimeMillis();
		ScheduledAlarm old = downloadAlarm();
		shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(old);
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm next = downloadAlarm();
		// The download runs on its own thread, so this polls up to 1000 times at 10 ms, about 10
		// s, until a new alarm object replaces the fired one.
		for (int i = 0; i < 1000 && (next == null || next == old); i++) {
			Thread.sleep(10);
			next = downloadAlarm();
		}
		// Within 10 s of the time asked for, counted from the firing.
		return (next.triggerAtTime - before) / 10000 * 10000;
	}

	/** Dates the cache rows, in the order stored, the given number of days back. */
	static List<LocationCacheEntry> age(long... days) {
		LocationCacheEntryDao dao = MetokDatabaseHelper.getSession(app()).getLocationCacheEntryDao();
		List<LocationCacheEntry> rows = dao.loadAll();
		for (int i = 0; i < days.length; i++) {
			// Example: a value of 8 dates the row 8 × 86,400,000 ms before now. Rows past
			// days.length keep their dates, so age() with no arguments just reads every row.
			rows.get(i).setDate(new Date(System.currentTimeMillis() - days[i] * 24 * 3600000L));
			dao.update(rows.get(i));
		}
		// The session is closed after each use so an open session doesn't carry into the next read
		// or test.
		MetokDatabaseHelper.closeSession();
		return rows;
	}

	@Test
	public void downloadsRecordedApsOverWifiIntoTheCacheRetryingOnFailure() throws Exception {
		StubServer server = TestDevice.prepare();
		LocationCache.getInstance().putWifi(ap("09:09"), LocationTest.fix("t", 1));
		// This AP, cached and dated 8 days back, is gone from the cache after the successful
		// download.
		age(8);
		WifiMonitorTest.startMonitors();

		// Not connected: the strongest AP is recorded; connected: the connected one.
		WifiMonitorTest.scan("03:01", -60, "01:01", -40, "03:02", -70, "03:03", -80);
		// While connected to 02:01, the next scan records 02:01 instead of the strongest AP 04:01.
		// Together with 01:01 (-40) from the first scan, that makes the two stored entries.
		android.net.NetworkInfo wifi = WifiMonitorTest.wifi("02:01");
		WifiMonitorTest.scan("04:01", -40, "04:02", -50, "04:03", -60, "04:04", -70);
		assertEquals(2, app().getSharedPreferences("metok_local_wifi", 0).getAll().size());

		// While the active network is the mobile one nothing is fetched and a retry comes in 10 min.
		assertEquals(600000, fireDownload());
		assertEquals(0, server.count(StubServer.LOCCELLS, 200));
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		// Once the active network is Wi-Fi, the next alarm is one day out. Two successful LOCCELLS
		// requests are counted and the recorded-AP preferences are emptied.
		assertEquals(24 * 3600000L, fireDownload());
		assertEquals(2, server.count(StubServer.LOCCELLS, 200));
		assertEquals("39.9901,116.3001", cached(ap("01:01")));
		assertEquals("40.0501,116.2801", cached(ap("02:01")));
		assertNull(cached(ap("09:09")));
		assertTrue(app().getSharedPreferences("metok_local_wifi", 0).getAll().isEmpty());
	}

	@Test
	public void cacheKeepsCellsRefreshesApsAndCleansByDaysAndCount() throws Exception {
		LocationCache cache = LocationCache.getInstance();
		CellRecord cell = CellRecord.fromCellInfo(0, CellMonitorTest.lte(true, 1001));
		cache.putCell(cell, LocationTest.fix("t", 39.99));
		// A second putCell for the same cell keeps the first position (39.99). A second putWifi
		// for the same AP replaces it (39.9901 wins).
		cache.putCell(cell, LocationTest.fix("t", 1));
		cache.putWifi(ap("01:01"), LocationTest.fix("t", 1));
		cache.putWifi(ap("01:01"), LocationTest.fix("t", 39.9901));
		assertEquals("39.99,116.3", cached(cell));
		assertEquals("39.9901,116.3", cached(ap("01:01")));
		List<LocationCacheEntry> rows = age();
		assertEquals(2, rows.size());
		// Row keys are the MD5 of "WIFI" followed by the BSSID. The stored location bytes don't
		// contain the text "lat".
		assertEquals(DeviceUtils.md5("WIFI0a:00:00:00:01:01"), rows.get(1).getKey());
		assertFalse(new String(rows.get(0).getLoc(), "ISO-8859-1").contains("lat"));

		for (String b : new String[] {"02:02", "02:03", "02:04", "02:05"}) {
			cache.putWifi(ap(b), LocationTest.fix("t", 40));
		}
		app().getSharedPreferences("metok_config", 0).edit().putInt("cache_loc_days", 30).putInt("cache_loc_items", 3)
				.commit();
		MetokConfig.getInstance().update();
		// Rows are the cell, 01:01 and 02:02 to 02:05, aged 31, 29, 20, 10, 5 and 0 days. The
		// 31-day row is dropped first, leaving 5. Rows aged 29, 20 and 10 then go, leaving 2
		// (02:04 and 02:05).
		age(31, 29, 20, 10, 5, 0);
		// Past 30 days goes; then whole days from the oldest end until fewer than 3 are left.
		cache.cleanExpired();
		rows = age();
		assertEquals(2, rows.size());
		assertEquals(DeviceUtils.md5("WIFI0a:00:00:00:02:05"), rows.get(1).getKey());
	}
}
