/*
 * Tests LocationUsageManager's usage statistics. Counts of its own fixes, system takeovers and
 * per-app local locations are kept, stored as hourly records in SharedPreferences, sent once a day
 * to trackers as Base64 JSON, and carried across a shutdown snapshot. broadcastAndWait is shared
 * with LocationUploadManagerTest.
 */
package com.xiaomi.metok.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.CustomAction;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.TestDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocationUsageManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	/** Sends a broadcast, delivers it and waits for the worker threads its receivers start. */
	static void broadcastAndWait(Application app, String action) throws Exception {
		// New threads are found by comparing against a snapshot taken before the broadcast. Only
		// those with the default "Thread-" names are joined, each for at most 10 s.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	/** The records of the one action sent to the tracker, one after another. */
	private String tracked(String tracker, String key) throws Exception {
		List<CustomAction> actions = Analytics.getInstance(app).getTracker(tracker).getTrackedActions();
		assertEquals(1, actions.size());
		// The "json" parameter is Base64 of UTF-8 JSON. The records under the key are concatenated
		// so that one contains() call searches them all.
		String json = new String(Base64.getDecoder().decode(actions.get(0).getParams().get("json")), "UTF-8");
		JSONArray records = new JSONObject(json).getJSONArray(key);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < records.length(); i++) {
			all.append(records.getString(i));
		}
		return all.toString();
	}

	/**
	 * The local list counts com.a twice and com.b once, which the uploaded consumerApp record
	 * shows as {"com.a":2,"com.b":1}.
	 */
	private void count() {
		LocationUsageManager usage = LocationUsageManager.getInstance(app);
		usage.updateMetokCount(3);
		usage.updateSystemCount();
		usage.updateLocalLocation("com.a,com.b,com.a");
	}

	@Test
	public void hourlyRecordsAreSentOnceADayAndCleared() throws Exception {
		count();
		// The first broadcast only stores a record: no upload time a day old is set yet, so
		// nothing is tracked.
		broadcastAndWait(app, "action_statistics_nlp");
		assertEquals(1, prefs("network_location").getAll().size());
		assertEquals(1, prefs("metok_local_location").getAll().size());
		assertTrue(Analytics.getInstance(app).getTracker("metok_nlp").getTrackedActions().isEmpty());

		// Twenty-five hours ago is more than a day, so the next broadcast uploads and clears the
		// records, then stores a newer upload time.
		long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
		prefs("upload_time").edit().putLong("uploadTime", dayAgo).commit();
		broadcastAndWait(app, "action_statistics_nlp");
		// totalcount is metokcount plus systemcount: 3 + 1 = 4.
		assertTrue(tracked("metok_nlp", "consumerNLP").contains("\"metokcount\":3,\"systemcount\":1,\"totalcount\":4"));
		assertTrue(tracked("metok_lp", "consumerApp").contains("{\"com.a\":2,\"com.b\":1}"));
		assertTrue(prefs("network_location").getAll().isEmpty());
		assertTrue(prefs("metok_local_location").getAll().isEmpty());
		assertTrue(prefs("upload_time").getLong("uploadTime", 0) > dayAgo);
	}

	@Test
	public void aShutdownSnapshotOfAnEarlierHourBecomesARecordAtTheNextStart() throws Exception {
		count();
		broadcastAndWait(app, Intent.ACTION_SHUTDOWN);
		SharedPreferences snapshot = prefs("nlp_record_for_shutdown");
		assertEquals(3, snapshot.getInt("metokCount", 0));

		// A snapshot from the current hour is folded back into the live count (metokCount 3) and
		// becomes no record.
		restart();
		assertTrue(snapshot.getAll().isEmpty());
		assertTrue(prefs("network_location").getAll().isEmpty());
		assertEquals(3, LocationUsageManager.getInstance(app).metokCount);

		count();
		broadcastAndWait(app, Intent.ACTION_SHUTDOWN);
		// An earlier shutdown hour turns the snapshot into a record that spans from that hour to
		// the next. The live count is reset to 0.
		snapshot.edit().putString("shutdownTime", "2026-12-15 23").commit();
		restart();
		assertTrue(snapshot.getAll().isEmpty());
		assertEquals(0, LocationUsageManager.getInstance(app).metokCount);
		String record = (String) prefs("network_location").getAll().values().iterator().next();
		// The record is stored with single quotes, which are swapped for double quotes before
		// parsing.
		JSONObject nlp = new JSONObject(record.replace('\'', '"'));
		assertEquals("2026-12-15 23", nlp.getString("starttime"));
		assertEquals("2026-12-16 00", nlp.getString("endtime"));
		// The snapshot held 6: the 3 restored at the first restart plus the 3 from the second
		// count().
		assertEquals(6, nlp.getInt("metokcount"));
	}

	/** The next start of the program: the old receivers go, MetokApplication.onCreate builds anew. */
	private void restart() throws Exception {
		// Clearing receivers stops the old instances from also handling broadcasts once onCreate
		// registers new ones.
		shadowOf(app).clearRegisteredReceivers();
		TestDevice.reset();
		((MetokApplication) app).onCreate();
	}
}
