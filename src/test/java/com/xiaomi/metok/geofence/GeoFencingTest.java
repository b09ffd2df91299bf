/*
 * Robolectric tests that drive geofencing end to end. Fences are added through the binder
 * interface or the keeper, or written straight into the database. The phone's serving cell and
 * Wi-Fi scan are set through TestDevice and the shadows, and simulated network fixes trigger enter
 * and leave decisions. All helpers share the application, the server returned by
 * TestDevice.prepare and the telephony shadow set up in setUp. passChecks moves the main looper's
 * clock past the confirmation timeouts, and settle then runs every looper. Results are read from
 * recorded broadcasts, stored GeoFence rows and the events the server received.
 */
package com.xiaomi.metok.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.xiaomi.metok.GeoFencingService;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.TestDevice;
import com.xiaomi.metok.dao.GeoFence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import miui.provider.Wifi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GeoFencingTest {
	/**
	 * Action of the broadcasts that tell a fence's owner of a state change; sent() and told()
	 * match on it.
	 */
	static final String STATE_CHANGE = "com.xiaomi.metok.geofencing.state_change";
	/**
	 * Cell key that a fence's cell list holds when the phone's serving cell is cid 1001, as
	 * phoneAt(1001) sets it.
	 */
	static final String CAMPUS_CELL = "1cc000000001000000003e9";

	Application app;
	StubServer srv;
	ShadowTelephonyManager tel;

	/**
	 * Each test starts with a ready SIM and the network provider on;
	 * combinedFencesAreToldOnlyWhenWifiAndCellsAgreeOncePerOwner later makes the SIM absent to
	 * reach the other branch.
	 */
	@Before
	public void setUp() throws Exception {
		srv = TestDevice.prepare();
		app = RuntimeEnvironment.getApplication();
		tel = shadowOf(app.getSystemService(TelephonyManager.class));
		tel.setSimState(0, TelephonyManager.SIM_STATE_READY);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled("network", true);
	}

	@After
	public void tearDown() throws Exception {
		// The fence checks' threads would go on watching the next test's phone.
		for (Looper l : ShadowLooper.getAllLoopers()) {
			// The main looper is left alone because every test drives it; only the background ones
			// are quit.
			if (l != Looper.getMainLooper()) {
				l.quit();
			}
		}
		TestDevice.reset();
	}

	/** The phone's serving cell (mcc 460, mnc 0, lac 4096) and the APs of its Wi-Fi scan. */
	void phoneAt(int cid, String... bssids) {
		TestDevice.servingCell(cid);
		GsmCellLocation loc = new GsmCellLocation();
		loc.setLacAndCid(4096, cid);
		tel.setCellLocation(loc);
		List<ScanResult> scan = new ArrayList<>();
		for (String bssid : bssids) {
			ScanResult r = new ScanResult();
			r.BSSID = bssid;
			r.SSID = "ap" + bssid.substring(12);
			r.level = -50;
			scan.add(r);
		}
		TestDevice.scanResults(scan);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		settle();
	}

	/** Runs the main looper and every live background looper (worker, fence checks) until idle. */
	static void settle() {
		// Three rounds, because idling one looper can post work to another, such as a fence check
		// posting back to the main thread. Threads whose loopers were quit are skipped.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
					shadowOf(l).idle();
				}
			}
		}
	}

	/**
	 * Lets the fence checks' confirmation timeouts (10 s cell, 15 s Wi-Fi) pass, the cell one first
	 * as on a device: the checks run on their own threads, so one jump past both races them.
	 */
	static void passChecks() {
		settle();
		// Eleven seconds passes the 10 s cell timeout. After the cell result settles, five more
		// seconds bring the total to 16 s, past the 15 s Wi-Fi timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		settle();
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 500 times with a 10 ms sleep, about five seconds of real time, for work done
		// on real threads such as server calls. The final assert fails the test if the condition
		// never holds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			settle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	void startMonitors() {
		// Monitors start from delayed messages on the application's worker handler; advancing its
		// looper 15 seconds runs them.
		shadowOf(MetokApplication.getInstance().getHandler().getLooper()).idleFor(Duration.ofSeconds(15));
		settle();
	}

	/**
	 * Time and elapsed realtime are both set to now, so the fix reads as current rather than
	 * stale.
	 */
	void fix(double lat, double lon) {
		Location l = new Location("network");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
		settle();
	}

	/** GeoFenceUpdater's miui.action.metok.TIME_UPDATE alarm. */
	ShadowAlarmManager.ScheduledAlarm fenceAlarm() {
		// The alarm is found by the action of its saved intent. The result is null when no such
		// alarm is scheduled.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if ("miui.action.metok.TIME_UPDATE".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	IGeoFencing bind() {
		// queryLocalInterface returns the in-process object, so later calls run directly on the
		// test thread without parceling.
		IBinder binder = Robolectric.buildService(GeoFencingService.class).create().get().onBind(new Intent());
		settle();
		return (IGeoFencing) binder.queryLocalInterface("com.xiaomi.metok.geofencing.IGeoFencing");
	}

	PendingIntent clientIntent(String action) {
		// Every request uses code 0, so clients are told apart only by their action; different
		// actions give distinct PendingIntents.
		return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_MUTABLE);
	}

	List<Intent> sent(String action) {
		List<Intent> res = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				res.add(i);
			}
		}
		return res;
	}

	static List<GeoFence> storedFences() {
		// The session is closed in finally, so a failing query does not leave it open for the next
		// helper call.
		try {
			return MetokDatabaseHelper.getSession(RuntimeEnvironment.getApplication()).getGeoFenceDao().loadAll();
		} finally {
			MetokDatabaseHelper.closeSession();
		}
	}

	static List<String> storedIds() {
		List<String> ids = new ArrayList<>();
		for (GeoFence f : storedFences()) {
			ids.add(f.getFence_id());
		}
		return ids;
	}

	static void store(GeoFence fence) {
		try {
			MetokDatabaseHelper.getSession(RuntimeEnvironment.getApplication()).getGeoFenceDao().insert(fence);
		} finally {
			MetokDatabaseHelper.closeSession();
		}
	}

	/**
	 * The first part builds a raw Parcel for transaction code 6 to test the binder's
	 * unmarshalling. The order is: token, lat, lon, radius, expiration, then 1 for a non-null
	 * PendingIntent followed by it, then package and description.
	 */
	@Test
	public void boundClientIsToldOfEnterAndLeaveAndServerGetsTheEvents() throws Exception {
		phoneAt(1001, "0a:00:00:00:01:01", "0a:00:00:00:01:02");
		startMonitors();
		IBinder binder = Robolectric.buildService(GeoFencingService.class).create().get().onBind(new Intent());
		PendingIntent pi = clientIntent("client.FENCE");
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.xiaomi.metok.geofencing.IGeoFencing");
		data.writeDouble(39.9902);
		data.writeDouble(116.3001);
		data.writeFloat(300f);
		data.writeLong(-1L);
		data.writeInt(1);
		pi.writeToParcel(data, 0);
		data.writeString("com.client");
		data.writeString("campus");
		data.setDataPosition(0);
		binder.transact(6, data, Parcel.obtain(), 0);
		settle();
		// The stored fence is filled from the server with cells and APs near the point. For
		// example, AP 01:03 is present although the scan held only 01:01 and 01:02.
		GeoFence fence = storedFences().get(0);
		assertTrue(fence.getCells().contains(CAMPUS_CELL) && fence.getWifi_bssids().contains("0a:00:00:00:01:03"));

		passChecks();
		// The client is told with its own request echoed in Location, in the format "lat:...,
		// lon:..., r:...".
		fix(39.9901, 116.3002);
		Intent told = sent("client.FENCE").get(0);
		assertEquals("lat:39.9902, lon:116.3001, r:300.0", told.getStringExtra("Location"));
		assertEquals("campus", told.getStringExtra("Describe"));
		assertEquals("Enter", told.getStringExtra("State"));
		Intent state = sent(STATE_CHANGE).get(0);
		assertEquals("com.client", state.getPackage());
		assertEquals("Enter", state.getStringExtra("State"));
		waitFor(() -> srv.trackEvents().size() == 1);
		JSONObject event = srv.trackEvents().get(0);
		assertEquals(fence.getFence_id(), event.getString("area"));
		assertEquals("Enter", event.getString("action"));
		// Index 1 of "current" holds the fix's latitude, so the array puts longitude first.
		assertEquals(39.9901, event.getJSONArray("current").getDouble(1), 1e-9);

		// Moving to cell 1002 with an unrelated AP makes both checks find the phone outside, which
		// yields the second, Leave, round.
		phoneAt(1002, "0a:00:00:00:02:01");
		passChecks();
		fix(39.9950, 116.3100);
		assertEquals(2, sent("client.FENCE").size());
		assertEquals("Leave", sent("client.FENCE").get(1).getStringExtra("State"));
		assertEquals("Leave", sent(STATE_CHANGE).get(1).getStringExtra("State"));
		waitFor(() -> srv.trackEvents().size() == 2);
		assertEquals("Leave", srv.trackEvents().get(1).getString("action"));
	}

	/**
	 * getTag reports the package of the latest add. getFenceIds groups ids by description, so
	 * "work" holds fences of two packages.
	 */
	@Test
	public void binderRemovesAndListsFencesAndDoesNothingWhileDisabled() throws Exception {
		IGeoFencing fencing = bind();
		PendingIntent first = clientIntent("client.FIRST");
		PendingIntent second = clientIntent("client.SECOND");
		fencing.addGeoFence(39.9902, 116.3001, 300f, -1L, first, "com.client", "home");
		fencing.addGeoFence(40.0502, 116.2799, 400f, -1L, second, "com.client", "work");
		fencing.addGeoFence(39.9001, 116.4002, 400f, -1L, first, "com.other", "work");
		assertEquals("com.other", fencing.getTag());
		assertEquals(1, fencing.getVersion());
		List<String> home = fencing.getFenceIds("home");
		List<String> work = fencing.getFenceIds("work");
		assertEquals(1, home.size());
		assertEquals(2, work.size());

		// Removal needs the description to match: the "home" ids under "work" remove nothing, and
		// under "home" remove one.
		fencing.removeGeoFences(home, "work");
		assertEquals(3, storedFences().size());
		fencing.removeGeoFences(home, "home");
		assertEquals(work, storedIds());
		// Only the fence registered with second goes; the "work" fence of com.other, added with
		// first, remains as work.subList(1, 2).
		fencing.removeGeoFenceByIntent(second);
		assertEquals(work.subList(1, 2), storedIds());

		// Turning off feature_geofencing and reloading MetokConfig makes every call below a no-op.
		// No location request is made, storage is unchanged, and the getters return null or -1.
		app.getSharedPreferences("metok_config", 0).edit().putBoolean("feature_geofencing", false).commit();
		MetokConfig.getInstance().update();
		// Baseline count of LOCCELLS requests answered with 200; an add while disabled must not
		// raise it.
		int asked = srv.count(StubServer.LOCCELLS, 200);
		fencing.addGeoFence(39.9902, 116.3001, 300f, -1L, second, "com.third", "home");
		fencing.removeAllFences("work");
		fencing.removeGeoFenceByIntent(first);
		assertEquals(asked, srv.count(StubServer.LOCCELLS, 200));
		assertEquals(work.subList(1, 2), storedIds());
		assertNull(fencing.getTag());
		assertNull(fencing.getFenceIds("work"));
		assertEquals(-1, fencing.getVersion());

		// Once re-enabled, removeAllFences("work") clears the fence that the disabled call left in
		// place.
		app.getSharedPreferences("metok_config", 0).edit().putBoolean("feature_geofencing", true).commit();
		MetokConfig.getInstance().update();
		fencing.removeAllFences("work");
		assertTrue(storedFences().isEmpty());
		assertTrue(fencing.getFenceIds("work").isEmpty());
	}

	@Test
	public void timeUpdateAlarmSyncsAreaFencesAndRefreshesUserFences() throws Exception {
		// fence_map ties area a001 to the name campus and the owner com.owner; the synced area
		// fence is expected to carry both.
		app.getSharedPreferences("metok_config", 0).edit().putString("fence_map", "campus,com.owner,a001").commit();
		MetokConfig.getInstance().update();
		// The keeper starts with no fences: the fences the sync starts make it started.
		bind();
		// Area a003 is stored before the sync and is gone after it. The user fence u1 starts with
		// empty cells and APs, which the refresh fills in.
		store(new GeoFence(null, null, "a003", null, "[\"1cc00000000100400000bb9\"]", null, "[\"0a:00:00:00:03:01\"]",
				null, "cell_then_wifi", "39.9001", "116.4002", "400", false));
		store(new GeoFence(null, "com.client", "u1", null, "", null, "", "com.client", "user_wanted",
				"40.0502", "116.2799", "400.0", false));
		phoneAt(1001, "0a:00:00:00:01:01");
		startMonitors();
		ShadowAlarmManager.ScheduledAlarm alarm = fenceAlarm();
		// Firing the alarm's PendingIntent runs the sync. The sync is treated as done once the
		// alarm is rescheduled with a later trigger time.
		alarm.operation.send();
		waitFor(() -> fenceAlarm() != null && fenceAlarm().triggerAtTime > alarm.triggerAtTime);
		// a004 is an area without APs.
		assertEquals(Arrays.asList("u1", "a001", "a004"), storedIds());
		GeoFence user = storedFences().get(0);
		GeoFence area = storedFences().get(1);
		assertTrue(user.getCells().contains("1cc000100002000000007d1"));
		assertTrue(user.getWifi_bssids().contains("0a:00:00:00:02:01"));
		assertEquals("cell_then_wifi", area.getType());
		assertEquals("campus", area.getName());
		assertEquals("com.owner", area.getOwner());
		assertTrue(area.getCells().contains(CAMPUS_CELL));

		passChecks();
		fix(39.9901, 116.3002);
		// After the enter, the keeper reports the area's name as the current fence.
		assertEquals("campus", GeoFenceKeeper.getInstance(app).getCurrentFenceName());
		Intent state = sent(STATE_CHANGE).get(0);
		assertEquals("com.owner", state.getPackage());
		assertEquals("campus", state.getStringExtra("Location"));
		waitFor(() -> !srv.trackEvents().isEmpty());
		JSONObject event = srv.trackEvents().get(0);
		assertEquals("a001", event.getString("area"));
		// An event for a fence that came from the area sync is flagged knownArea.
		assertTrue(event.getBoolean("knownArea"));
	}

	@Test
	public void namedWifiFenceIsMadeFromSavedNetworksAndAnswersForItself() throws Exception {
		String[][] saved = {{"home-net", "0a:00:00:00:01:01"}, {"cafe", "0a:00:00:00:02:01"},
				{"home-net", "0a:00:00:00:01:02"}};
		// Each saved network gets its index as MARKER. The two "home-net" rows hold APs 01:01 and
		// 01:02.
		for (int i = 0; i < saved.length; i++) {
			ContentValues row = new ContentValues();
			row.put(Wifi.SSID, saved[i][0]);
			row.put(Wifi.BSSID, saved[i][1]);
			row.put(Wifi.MARKER, i);
			app.getContentResolver().insert(Wifi.CONTENT_URI, row);
		}
		// The calling uid maps to com.client, which becomes the owner of the fence that
		// makeUpFence builds.
		ShadowBinder.setCallingUid(10123);
		shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.client");
		phoneAt(1001, "0a:00:00:00:01:02");
		startMonitors();
		GeoFenceKeeper keeper = GeoFenceKeeper.getInstance(app);
		keeper.makeUpFence(Arrays.asList("home-net"), "home");
		// The fence is ready once a live thread named "fencingwifi" exists, which means its Wi-Fi
		// check has started.
		waitFor(() -> {
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l.getThread().getName().equals("fencingwifi") && l.getThread().isAlive()) {
					return true;
				}
			}
			return false;
		});
		GeoFence fence = storedFences().get(0);
		assertEquals("user_wanted", fence.getType());
		assertEquals("com.client", fence.getOwner());
		// All saved BSSIDs under the SSID are joined in saved order, so the fence starts
		// "0a:00:00:00:01:01,0a:00:00:00:01:02".
		assertTrue(fence.getWifi_bssids().startsWith("0a:00:00:00:01:01,0a:00:00:00:01:02"));
		assertTrue(fence.getCells().contains(CAMPUS_CELL));
		assertEquals(Arrays.asList("home-net"), keeper.getLocationSsids("home"));

		bind();
		passChecks();
		// The scan holds AP 01:02, one of the fence's APs, so the first state change names "home".
		assertEquals("home", sent(STATE_CHANGE).get(0).getStringExtra("Location"));
		// Made anew from another network, "home" no longer answers for the first one's APs.
		keeper.makeUpFence(Arrays.asList("cafe"), "home");
		// The remade fence is waited for until it starts with the cafe AP and no thread is running
		// FenceCellFiller, meaning its cells are filled.
		waitFor(() -> !storedFences().isEmpty()
				&& storedFences().get(0).getWifi_bssids().startsWith("0a:00:00:00:02:01,")
				&& Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
						.anyMatch(frame -> frame.getClassName().equals(FenceCellFiller.class.getName()))));
		passChecks();
		// Still one broadcast in total: the checks after the rebuild tell nothing more.
		assertEquals(1, sent(STATE_CHANGE).size());
		// Removing the fence deletes its row and forgets the SSIDs it was made from.
		keeper.removeFence("home");
		assertTrue(storedFences().isEmpty());
		assertNull(keeper.getLocationSsids("home"));
	}

	/** A "cell" or "wifi" fence, which tells its owner of every transition its check finds. */
	static void storePlain(String name, String type, String cells, String bssids) {
		// The name fills both leading string fields; the owner is com.owner, and the coordinates
		// and radius are null.
		store(new GeoFence(null, name, name, null, cells, null, bssids, "com.owner", type, null, null, null, false));
	}

	/** "name State" of each state change told, in any order of the two checks. */
	List<String> told() {
		List<String> res = new ArrayList<>();
		for (Intent i : sent(STATE_CHANGE)) {
			res.add(i.getStringExtra("Location") + " " + i.getStringExtra("State"));
		}
		// Natural order makes the list independent of which check reports first; for example "apA
		// Enter" sorts before "cell1 Enter".
		res.sort(null);
		return res;
	}

	@Test
	public void aCandidateLostWhileTheEnterIsCheckedIsDroppedAndTheOthersEntered() throws Exception {
		// cells12 also lists a second cell key, so it keeps matching after the move below, unlike
		// cell1.
		storePlain("cells12", "cell", CAMPUS_CELL + ",1cc000000001000000003ea", null);
		storePlain("cell1", "cell", CAMPUS_CELL, null);
		storePlain("apA", "wifi", null, "0a:00:00:00:01:01");
		storePlain("apB", "wifi", null, "0a:00:00:00:01:02");
		phoneAt(1001, "0a:00:00:00:01:01", "0a:00:00:00:01:02");
		startMonitors();
		bind();
		// Five seconds lands inside the 10 s cell confirmation, so the move happens while both
		// enters are still being checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		phoneAt(1002, "0a:00:00:00:01:01");
		passChecks();
		// cell1 and apB lost their candidate during the check and are never told, while apA and
		// cells12 enter.
		assertEquals(Arrays.asList("apA Enter", "cells12 Enter"), told());
	}

	@Test
	public void exitChecksEndInTheFenceOrTellTheLeaveWhenAFenceStartsMeanwhile() throws Exception {
		storePlain("cell1", "cell", CAMPUS_CELL, null);
		storePlain("apA", "wifi", null, "0a:00:00:00:01:01");
		phoneAt(1001, "0a:00:00:00:01:01");
		startMonitors();
		bind();
		passChecks();
		assertEquals(Arrays.asList("apA Enter", "cell1 Enter"), told());
		// Out of sight and back before the exit check: still in, and nothing more is told.
		phoneAt(1001, "0a:00:00:00:02:01");
		phoneAt(1001, "0a:00:00:00:01:01");
		passChecks();
		phoneAt(1001, "0a:00:00:00:01:01");
		phoneAt(1001, "0a:00:00:00:01:01");
		passChecks();
		assertEquals(2, told().size());

		// A fence started while both exit checks wait runs them first.
		phoneAt(1002, "0a:00:00:00:02:01");
		GeoFenceKeeper keeper = GeoFenceKeeper.getInstance(app);
		// The message carries the new fence as its object. Only settle follows, with no
		// passChecks, so the two leaves are caused by the start itself and not by a timeout.
		keeper.sendMessage(keeper.obtainMessage(GeoFenceKeeper.MSG_START_GEOFENCE, new GeoFence(null, "far",
				"far", null, "1cc00000000100400000bb9", null, "0a:00:00:00:03:01", "com.owner", "cell_then_wifi",
				null, null, null, false)));
		settle();
		assertEquals(Arrays.asList("apA Enter", "apA Leave", "cell1 Enter", "cell1 Leave"), told());
	}

	@Test
	public void combinedFencesAreToldOnlyWhenWifiAndCellsAgreeOncePerOwner() throws Exception {
		phoneAt(1001, "0a:00:00:00:09:09");
		GeoFenceKeeper keeper = GeoFenceKeeper.getInstance(app);
		// The owner string splits on '/' into com.a, an empty part, com.b and com.a again; the
		// assertions below expect one broadcast each for com.a and com.b.
		GeoFence fence = new GeoFence(null, "campus", "a001", null, CAMPUS_CELL, null, "0a:00:00:00:01:01",
				"com.a//com.b/com.a", "cell_then_wifi", null, null, null, false);
		// The scan's AP 09:09 is not the fence's AP, so an Enter disagrees with Wi-Fi and nothing
		// is told.
		keeper.notifyFenceOwner(fence, "Enter");
		assertTrue(sent(STATE_CHANGE).isEmpty());
		// With Wi-Fi off, the Leave disagrees with the serving cell 1001, which is in the fence.
		// The later Enter agrees and is told.
		app.getSystemService(WifiManager.class).setWifiEnabled(false);
		keeper.notifyFenceOwner(fence, "Leave");
		assertTrue(sent(STATE_CHANGE).isEmpty());
		keeper.notifyFenceOwner(fence, "Enter");
		List<Intent> told = sent(STATE_CHANGE);
		assertEquals(2, told.size());
		assertEquals("com.a", told.get(0).getPackage());
		assertEquals("com.b", told.get(1).getPackage());

		// With the SIM absent, the Leave of a combined fence is not told. After the type becomes
		// "wifi", the same Leave reaches both owners.
		tel.setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
		keeper.notifyFenceOwner(fence, "Leave");
		assertEquals(2, sent(STATE_CHANGE).size());
		fence.setType("wifi");
		keeper.notifyFenceOwner(fence, "Leave");
		assertEquals(4, sent(STATE_CHANGE).size());
	}

	@Test
	public void requestIsToldEachStateOnceAndDroppedWhenItsIntentIsCancelled() throws Exception {
		phoneAt(1001, "0a:00:00:00:01:01");
		GeoFenceKeeper keeper = GeoFenceKeeper.getInstance(app);
		PendingIntent pi = clientIntent("client.FENCE");
		// The expiration is Long.MAX_VALUE, so the request cannot expire during the test.
		keeper.addGeoFence(39.9902, 116.3001, 300f, Long.MAX_VALUE, pi, "com.client", "campus");
		GeoFence fence = storedFences().get(0);
		keeper.notifyFenceOwner(fence, "Enter");
		// A repeated Enter tells neither the client intent nor the owner broadcast a second time.
		keeper.notifyFenceOwner(fence, "Enter");
		assertEquals(1, sent("client.FENCE").size());
		assertEquals(1, sent(STATE_CHANGE).size());

		// The cancelled intent cannot be sent, so the Leave drops the request: its id leaves
		// "campus" and its row is deleted.
		pi.cancel();
		phoneAt(1002);
		keeper.notifyFenceOwner(fence, "Leave");
		assertEquals(1, sent("client.FENCE").size());
		assertTrue(keeper.getFenceIds("campus").isEmpty());
		assertTrue(storedFences().isEmpty());
	}
}
