/*
 * Robolectric tests of location delivery: passive fixes passed by LocationMonitor to its
 * listeners, and one-shot requests through LocationProvider that arrive on each caller's looper.
 * They also cover the choice of network-location package. fix() builds a fix one second old at
 * longitude 116.3, listener() records name, latitude and thread, and lm() is the shadow of the
 * system LocationManager. Tests simulate fixes, idle the worker looper and each target looper,
 * then read got. Where delivery crosses loopers, they sort got first.
 */
package com.xiaomi.metok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;

import com.xiaomi.metok.util.LocationProviderUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	final List<String> got = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	/**
	 * Stamped one second in the past, so the fix is recent enough for the reuse step in the second
	 * test.
	 */
	static Location fix(String provider, double lat) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(116.3);
		l.setTime(System.currentTimeMillis() - 1000);
		return l;
	}

	/** A one-shot listener that notes the fix and the looper it came on. */
	LocationListener3 listener(final String name) {
		// Records "main" when called on the main looper and otherwise the thread name, e.g. "a
		// 39.99 other".
		return location -> got.add(name + " " + location.getLatitude() + " "
				+ (Looper.myLooper() == Looper.getMainLooper() ? "main" : Thread.currentThread().getName()));
	}

	static ShadowLocationManager lm() {
		return shadowOf(WifiMonitorTest.app().getSystemService(LocationManager.class));
	}

	@Test
	public void passiveFixesReachListenersInOrder() throws Exception {
		WifiMonitorTest.startMonitors();
		LocationMonitor.getInstance().addListener(l -> got.add("a " + l.getLatitude()));
		LocationMonitor.getInstance().addListener(l -> got.add("b " + l.getLatitude()));
		lm().setProviderEnabled("gps", true);
		// Both a gps and a network fix are expected to reach every listener, in the order they
		// were added.
		lm().simulateLocation(fix("gps", 39.9));
		lm().simulateLocation(fix("network", 40.0));
		shadowOf(WifiMonitorTest.worker()).idle();
		assertEquals("[a 39.9, b 39.9, a 40.0, b 40.0]", got.toString());
	}

	@Test
	public void oneShotFixReachesEachListenerOnItsLooperAndIsReused() throws Exception {
		lm().setProviderEnabled("network", true);
		HandlerThread other = new HandlerThread("other");
		other.start();
		LocationProvider provider = LocationProvider.getInstance();
		LocationListener3 a = listener("a");
		// The same listener on two loopers is expected to be served once, on the first looper. It
		// yields only "a 39.99 main".
		provider.requestLocation("network", a, Looper.getMainLooper());
		provider.requestLocation("network", a, other.getLooper());
		provider.requestLocation("network", listener("b"), other.getLooper());
		lm().simulateLocation(fix("network", 39.99));
		// The second fix is not recorded: once the first fix is delivered, no listener gets a
		// later one.
		lm().simulateLocation(fix("network", 50.0));
		shadowOf(WifiMonitorTest.worker()).idle();
		shadowOf(other.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		Collections.sort(got);
		assertEquals("[a 39.99 main, b 39.99 other]", got.toString());

		// A fix under the minimum update interval (10 s) old is handed on without a new request.
		provider.requestLocation("network", listener("c"), Looper.getMainLooper());
		// No request reaches the LocationManager for c, so c's fix is the reused 39.99.
		assertEquals(0, lm().getLocationRequests("network").size());
		shadowOf(WifiMonitorTest.worker()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// After the sort, got already holds two entries, so c's entry is appended third.
		assertEquals("c 39.99 main", got.get(2));
		other.quit();
	}

	@Test
	public void aRequestThatEndedWithoutAFixDoesNotBlockTheNext() throws Exception {
		lm().setProviderEnabled("network", true);
		LocationProvider provider = LocationProvider.getInstance();
		provider.requestLocation("network", listener("a"), Looper.getMainLooper());
		assertEquals(1, lm().getLocationRequests("network").size());
		// Idling both loopers for 31 s lets the request end without a fix, and it is removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		shadowOf(WifiMonitorTest.worker()).idleFor(Duration.ofSeconds(31));
		assertEquals(0, lm().getLocationRequests("network").size());

		provider.requestLocation("network", listener("b"), Looper.getMainLooper());
		assertEquals(1, lm().getLocationRequests("network").size());
		// A, whose request ended without a fix, still gets this fix along with b.
		lm().simulateLocation(fix("network", 39.99));
		shadowOf(WifiMonitorTest.worker()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		Collections.sort(got);
		assertEquals("[a 39.99 main, b 39.99 main]", got.toString());
	}

	@Test
	public void removingTheLastListenerCancelsTheRequest() throws Exception {
		lm().setProviderEnabled("network", true);
		LocationProvider provider = LocationProvider.getInstance();
		LocationListener3 a = listener("a");
		LocationListener3 b = listener("b");
		provider.requestLocation("network", a, Looper.getMainLooper());
		provider.requestLocation("network", b, Looper.getMainLooper());
		// The request remains while b is waiting. It is cancelled only when b, the last listener,
		// is removed.
		provider.removeListener(a);
		assertEquals(1, lm().getLocationRequests("network").size());
		provider.removeListener(b);
		assertEquals(0, lm().getLocationRequests("network").size());
		lm().simulateLocation(fix("network", 39.99));
		// After the cancel, a fix plus a second of worker time reaches no listener.
		shadowOf(WifiMonitorTest.worker()).idleFor(Duration.ofSeconds(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", got.toString());
	}

	@Test
	public void locationPackageIsTheFirstInstalledNetworkLocationServiceInOrder() throws Exception {
		Context app = WifiMonitorTest.app();
		// With no other network-location service installed, the expected package is the Google
		// one.
		assertEquals("com.google.android.gms", LocationProviderUtils.getLocationPackage(app));
		// Amap is added first and then baidu. Baidu is expected once both are present, and
		// isAmapLocationUsed is true only while amap is the result.
		for (String pkg : new String[] {"com.amap.android.location", "com.baidu.map.location"}) {
			ComponentName service = new ComponentName(pkg, pkg + ".NetworkLocationService");
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
			shadowOf(app.getPackageManager()).addIntentFilterForService(service,
					new IntentFilter("com.android.location.service.NetworkLocationProvider"));
			assertEquals(pkg, LocationProviderUtils.getLocationPackage(app));
			assertEquals(pkg.contains("amap"), LocationProviderUtils.isAmapLocationUsed(app));
		}
	}
}
