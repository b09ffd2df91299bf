/*
 * Tests the network location provider service as the system binds it. Each test sets the serving
 * cell and Wi-Fi scan, binds NetworkLocationService, enables it as a uid and sets a request whose
 * WorkSource names the client packages. Fixes reach a listener on the ProviderBinder and are
 * waited for by running the application's worker looper. The tests cover server fixes, offline
 * fixes from the location cache, falling back to the system provider, the minimum update interval,
 * disabling, takeover commands and calls from a non-system uid.
 */
package com.xiaomi.metok.location;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderRequest;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.WorkSource;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.android.location.provider.LocationProviderBase.ProviderBinder;
import com.android.location.provider.ProviderRequestUnbundled;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.CustomAction;
import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.TestDevice;
import com.xiaomi.metok.location2.LocationCache;
import com.xiaomi.metok.model.WifiAp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkLocationProviderTest {
	/**
	 * Action the system uses to find and bind the provider; the first test resolves the service by
	 * it.
	 */
	private static final String ACTION = "com.android.location.service.v3.NetworkLocationProvider";
	private static final String MAPS = "com.example.maps";
	// Cell 460/0/4096/1001 and its APs in stubs/stubserver/server-data.json.
	private static final String AP1 = "0a:00:00:00:01:01", AP2 = "0a:00:00:00:01:02", AP3 = "0a:00:00:00:01:03";
	/**
	 * The listener is called off the test thread while the test reads the list, so a copy-on-write
	 * list is used.
	 */
	private final List<Location> fixes = new CopyOnWriteArrayList<>();
	private Application app;
	private StubServer server;
	private ProviderBinder binder;

	@Before
	public void setUp() throws Exception {
		server = TestDevice.prepare();
		app = RuntimeEnvironment.getApplication();
		ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
		tm.setSimState(0, TelephonyManager.SIM_STATE_READY);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() throws Exception {
		// Disabling as uid 1000 stops the provider's timed work; calls from other uids are
		// ignored, as the last test shows.
		if (binder != null) {
			ShadowBinder.setCallingUid(1000);
			binder.disable();
			idle();
		}
		TestDevice.reset();
	}

	/** The serving GSM cell 460/0/4096/cid and the APs of a Wi-Fi scan. */
	private void radios(int cid, String... bssids) {
		TestDevice.servingCell(cid);
		List<ScanResult> scan = new ArrayList<ScanResult>();
		for (String b : bssids) {
			scan.add(new WifiScanResultBuilder().setBssid(b).setSsid("\"ap\"").setRssi(-60).build());
		}
		TestDevice.scanResults(scan);
	}

	/** What the system provider (through the Whetstone stand-in) answers. */
	private void systemAnswers(double lat, double lon, float accuracy) {
		Location l = at(lat, lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
	}

	private static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** Binds the service as the location system does, and enables the provider as uid. */
	private void bind(int uid) {
		Intent intent = new Intent(ACTION);
		// The service is built with the binding intent, and onBind returns its ProviderBinder.
		binder = (ProviderBinder) Robolectric.buildService(NetworkLocationService.class, intent).create().get()
				.onBind(intent);
		binder.addLocationListener(fixes::add);
		ShadowBinder.setCallingUid(uid);
		binder.enable();
		idle();
	}

	private void request(String... packages) {
		WorkSource ws = new WorkSource();
		for (String p : packages) {
			// Every package is added under uid 10001. With no packages the WorkSource is empty,
			// which the empty-tag test relies on.
			ws.add(10001, p);
		}
		binder.setRequest(new ProviderRequestUnbundled(new ProviderRequest.Builder().setIntervalMillis(3600000).build()),
				ws);
	}

	private void idle() {
		shadowOf(MetokApplication.getInstance().getHandler().getLooper()).idle();
	}

	/** Runs the worker looper until the n-th fix has reached the binder's listener. */
	private Location awaitFix(int n) throws Exception {
		// Polls up to 500 times with a 20 ms sleep, about ten seconds. Each fix must be a
		// "network" fix carrying the metok_magic extra "metok".
		for (int i = 0; i < 500 && fixes.size() < n; i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(n, fixes.size());
		Location fix = fixes.get(n - 1);
		assertEquals("network", fix.getProvider());
		assertEquals("metok", new String(fix.getExtras().getByteArray("metok_magic"), UTF_8));
		return fix;
	}

	private LocationUsageManager usage() {
		return LocationUsageManager.getInstance(app);
	}

	@Test
	public void theSystemBindsTheProviderAndGetsAServerFix() throws Exception {
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(ACTION), 0);
		assertEquals(NetworkLocationService.class.getName(), found.get(0).serviceInfo.name);
		radios(1001, AP1, AP2, AP3);
		bind(1000);
		request(MAPS);
		Location fix = awaitFix(1);

		// The server averages the cell and the three APs it was sent.
		assertEquals((39.99 + 39.9901 + 39.9903 + 39.9899) / 4, fix.getLatitude(), 1e-6);
		assertEquals((116.30 + 116.3001 + 116.3004 + 116.2998) / 4, fix.getLongitude(), 1e-6);
		// The requesting package becomes the application's tag, and the fix is cached for the
		// serving cell.
		assertEquals(MAPS, MetokApplication.getInstance().getTag());
		assertEquals(1, server.count(StubServer.GEOLOCATE, 200));
		Location cached = LocationCache.getInstance().getCellLocation(CellMonitor.getInstance().getCellInfo(0));
		assertEquals(fix.getLatitude(), cached.getLatitude(), 1e-9);
		// Each fix served by this provider adds one to metokCount; fixes from the system provider
		// do not.
		assertEquals(1, usage().metokCount);

		assertEquals(android.location.LocationProvider.AVAILABLE, binder.getStatus(new Bundle()));
		// The status update time is the fix's elapsed-realtime nanos.
		assertEquals(fix.getElapsedRealtimeNanos(), binder.getStatusUpdateTime());
		StringWriter dump = new StringWriter();
		binder.dump(new PrintWriter(dump, true), new String[0]);
		assertTrue(dump.toString().startsWith("LP: mEnabled=true"));
	}

	@Test
	public void offlineFixAveragesTheCachedApsWithin5KmOfTheCell() throws Exception {
		String far = "0a:00:00:00:09:09";
		radios(1001, AP1, AP2, far);
		bind(1000);
		LocationCache cache = LocationCache.getInstance();
		// The cache holds the cell and three APs, so the fix is made offline from cached data.
		cache.putCell(CellMonitor.getInstance().getCellInfo(0), at(39.99, 116.30));
		cache.putWifi(new WifiAp(AP1, null, 0, false), at(39.9901, 116.3001));
		cache.putWifi(new WifiAp(AP2, null, 0, false), at(39.9903, 116.3004));
		cache.putWifi(new WifiAp(far, null, 0, false), at(39.9001, 116.4002)); // about 13 km away
		request(MAPS);
		awaitFix(1);

		List<CustomAction> tracked = Analytics.getInstance(app).getTracker("metok_lp_local").getTrackedActions();
		JSONObject local = new JSONObject(new String(Base64.decode(tracked.get(0).getParams().get("json"), 0), UTF_8));
		assertEquals(1.0, local.getDouble("percent"), 1e-6);
		// Only the APs near the cell are averaged: (39.9901 + 39.9903) / 2 = 39.9902. The far AP
		// and the cell's own point are left out.
		assertEquals((39.9901 + 39.9903) / 2, local.getDouble("latitude"), 1e-9);
		assertEquals((116.3001 + 116.3004) / 2, local.getDouble("longitude"), 1e-9);
		// The local fix is counted per package in localLocationRecord.
		assertEquals(1, usage().localLocationRecord.getInt(MAPS));
	}

	@Test
	public void aCellOnlyServerFixTooCoarseForTheVerifierGoesToTheSystemProvider() throws Exception {
		radios(1001); // the server answers with the cell's 800 m range
		systemAnswers(39.995, 116.305, 50);
		bind(1000);
		request(MAPS);
		Location fix = awaitFix(1);

		// The system provider's 50 m fix is passed on, although the server was asked once;
		// metokCount stays 0.
		assertEquals(39.995, fix.getLatitude(), 1e-9);
		assertEquals(50, fix.getAccuracy(), 0);
		assertEquals(1, server.count(StubServer.GEOLOCATE, 200));
		assertEquals(0, usage().metokCount);
	}

	@Test
	public void anEmptyTagOrABlacklistedCallerGoesToTheSystemProviderWithoutTheServer() throws Exception {
		app.getSharedPreferences("metok_config", 0).edit().putString("black_client_list", "com.example.bad").commit();
		MetokConfig.getInstance().update();
		radios(1001, AP1, AP2, AP3);
		systemAnswers(39.995, 116.305, 50);
		bind(1000);
		// An empty WorkSource gives an empty tag. Together with a blacklisted package, the second
		// request also goes to the system provider.
		request();
		assertEquals(39.995, awaitFix(1).getLatitude(), 1e-9);
		request(MAPS, "com.example.bad");
		assertEquals(39.995, awaitFix(2).getLatitude(), 1e-9);
		assertFalse(server.requestLog().toString().contains(StubServer.GEOLOCATE));
	}

	@Test
	public void aFixWithinTheMinimumIntervalReusesTheLastOneUntilAUserSwitch() throws Exception {
		radios(1001, AP1, AP2, AP3);
		bind(1000);
		request(MAPS);
		Location first = awaitFix(1);
		// The 5 ms pause makes a fresh fix carry a different time, so an equal time shows the
		// first fix was reused. Each reuse still counts in metokCount.
		Thread.sleep(5);
		request(MAPS);
		assertEquals(first.getTime(), awaitFix(2).getTime());
		assertEquals(1, server.count(StubServer.GEOLOCATE, 200));
		assertEquals(2, usage().metokCount);

		// A user switch makes the next request ask the server again instead of reusing the last
		// fix.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED));
		idle();
		request(MAPS);
		awaitFix(3);
		assertEquals(2, server.count(StubServer.GEOLOCATE, 200));
	}

	@Test
	public void aProviderDisabledWhileItWaitsForTheNextFixReportsNoMore() throws Exception {
		// A 100 ms minimum interval with a 300 ms request interval would give more fixes within
		// the 700 ms wait if the disable had no effect.
		app.getSharedPreferences("metok_config", 0).edit().putLong("loc_min_update_interval", 100).commit();
		MetokConfig.getInstance().update();
		radios(1001, AP1, AP2, AP3);
		bind(1000);
		WorkSource ws = new WorkSource();
		ws.add(10001, MAPS);
		binder.setRequest(new ProviderRequestUnbundled(new ProviderRequest.Builder().setIntervalMillis(300).build()), ws);
		awaitFix(1);
		binder.disable();
		idle();
		Thread.sleep(700);
		idle();
		assertEquals(1, fixes.size());
	}

	private boolean takeover(String provider, String client) {
		Bundle extras = new Bundle();
		// Every extra is a UTF-8 byte array. Takeover is accepted only for provider "network" and
		// a client in client_list reloaded by MetokConfig.update.
		extras.putByteArray("metok_magic", "metok".getBytes(UTF_8));
		extras.putByteArray("metok_provider", provider.getBytes(UTF_8));
		extras.putByteArray("metok_client", client.getBytes(UTF_8));
		return binder.sendExtraCommand("metok_takeover", extras);
	}

	@Test
	public void takeoverFollowsTheClientListReloadedOnAConfigUpdate() throws Exception {
		bind(1000);
		assertFalse(takeover("network", MAPS));
		app.getSharedPreferences("metok_config", 0).edit().putString("client_list", MAPS + ",com.example.nav").commit();
		MetokConfig.getInstance().update();
		assertTrue(takeover("network", MAPS));
		assertFalse(takeover("gps", MAPS));
		assertFalse(takeover("network", "com.example.other"));
		// systemCount counts 2 of the 4 takeover calls.
		assertEquals(2, usage().systemCount);
	}

	@Test
	public void callsFromAnotherUidThanTheSystemAreIgnored() throws Exception {
		radios(1001, AP1, AP2, AP3);
		// Uid 10001 is not the system, so the enable and the request are ignored. There is no fix
		// and no server call, the status stays unavailable with time 0, and the dump is empty.
		bind(10001);
		request(MAPS);
		Thread.sleep(500);
		idle();
		assertTrue(fixes.isEmpty());
		assertFalse(server.requestLog().toString().contains(StubServer.GEOLOCATE));
		assertEquals(android.location.LocationProvider.TEMPORARILY_UNAVAILABLE, binder.getStatus(new Bundle()));
		assertEquals(0, binder.getStatusUpdateTime());
		StringWriter dump = new StringWriter();
		binder.dump(new PrintWriter(dump, true), new String[0]);
		assertEquals("", dump.toString());
	}
}
