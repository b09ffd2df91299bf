/*
 * Drives the Wi-Fi monitor with broadcasts and the worker looper. The helpers set scan results,
 * connection info and network state on Robolectric shadows. deliver idles the main looper and then
 * the worker looper, so receiver work and the messages it posts both finish before the assertions.
 * The tests cover three things: listener output for scans and connections, the rate at which the
 * scan watcher thread requests scans at a 500 ms interval, and the timing of the config refresh
 * after a Wi-Fi connection. OfflineCacheTest reuses these static helpers.
 */
package com.xiaomi.metok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.xiaomi.metok.model.WifiAp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The Wi-Fi monitor, and the config refresh (message 102) a Wi-Fi connection schedules. */
@RunWith(RobolectricTestRunner.class)
public class WifiMonitorTest {
	/** A device whose settings ask for a Wi-Fi scan every 500 ms. */
	public static class FastScanDevice extends MetokApplication {
		@Override
		public void onCreate() {
			// The interval is written before super.onCreate so the configuration the application
			// reads at start already includes it.
			getSharedPreferences("metok_config", 0).edit().putLong("wifi_interval", 500).commit();
			super.onCreate();
		}
	}

	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Looper worker() {
		return MetokApplication.getInstance().getHandler().getLooper();
	}

	/** Message 101, then waits for the scan_watcher thread's first scan request. */
	static void startMonitors() throws Exception {
		shadowOf(worker()).idleFor(Duration.ofSeconds(15));
		// The scan watcher runs on its own thread, and idling the looper doesn't wait for it. So
		// this polls up to 500 × 10 ms, about 5 s, for lastScanTime to become non-zero.
		for (int i = 0; i < 500 && WifiMonitor.getInstance().lastScanTime == 0; i++) {
			Thread.sleep(10);
		}
	}

	static void deliver(Intent intent) {
		app().sendBroadcast(intent);
		// The main looper runs the receivers first; the worker looper then runs any messages they
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(worker()).idle();
	}

	static void scan(Object... bssidLevel) {
		results(bssidLevel);
		deliver(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** Scan results as the device gives them (BSSID, or its end after 0a:00:00:00:, then level). */
	static void results(Object... bssidLevel) {
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (int i = 0; i < bssidLevel.length; i += 2) {
			ScanResult r = new ScanResult();
			String b = (String) bssidLevel[i];
			// A five-character string such as "01:01" gets the "0a:00:00:00:" prefix; any other
			// string is used as the full BSSID.
			r.BSSID = b.length() == 5 ? "0a:00:00:00:" + b : b;
			r.level = (Integer) bssidLevel[i + 1];
			list.add(r);
		}
		TestDevice.scanResults(list);
	}

	static NetworkInfo network(int type, boolean on) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The shadow ConnectivityManager is updated before the broadcast, so code that queries it
		// on receipt sees the same state as the extra.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(type, ni);
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
		return ni;
	}

	/** Both broadcasts a device sends when Wi-Fi connects to the AP (null: disconnects). */
	static NetworkInfo wifi(String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A null BSSID models a disconnect. The connection info is set before the connectivity
		// broadcast, and NETWORK_STATE_CHANGED is sent after it.
		shadowOf(info).setBSSID(bssid != null ? "0a:00:00:00:" + bssid : null);
		shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
		NetworkInfo ni = network(ConnectivityManager.TYPE_WIFI, bssid != null);
		deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		return ni;
	}

	@Test
	public void scansReachListenersStrongestFirstCappedWithConnectedApAndQuarterRule() throws Exception {
		// With wifi_count at 3, each scan reports at most three APs plus the connected one.
		app().getSharedPreferences("metok_config", 0).edit().putInt("wifi_count", 3).commit();
		MetokConfig.getInstance().update();
		startMonitors();
		WifiMonitor.getInstance().addListener(new CellCallback() {
			public void onWifiScanDone(List aps, boolean isSame) {
				StringBuilder sb = new StringBuilder();
				for (Object o : aps) {
					sb.append(((WifiAp) o).BSSID.substring(12)).append(((WifiAp) o).registered ? "* " : " ");
				}
				events.add(sb + "same=" + isSame);
			}

			public void onConnected(WifiAp ap) {
				events.add("added " + ap.BSSID.substring(12));
			}

			public void onDisconnected(WifiAp ap) {
				events.add("removed " + ap.BSSID.substring(12));
			}
		});

		wifi("00:06");
		// Sorted strongest first and capped at three, this gives 00:01, 00:02 and 00:03. The
		// connected AP 00:06 (-80) is appended and marked registered, and the scan counts as
		// changed (same=false).
		scan("00:05", -75, "00:01", -40, "00:00:00:00:00:00", -30, "00:03", -60, "00:06", -80, "00:02", -50,
				"00:04", -70);
		// 2 of 8 known: a quarter, so unchanged; the baseline stays the first scan.
		scan("00:01", -40, "00:02", -50, "01:01", -41, "01:02", -42, "01:03", -43, "01:04", -44, "01:05", -45,
				"01:06", -46);
		// Known only to the second scan, so changed against the baseline.
		scan("01:01", -41, "01:02", -42, "02:01", -43, "02:02", -44);
		// Disconnecting reports the AP from the earlier connection, 00:06, as removed.
		wifi(null);
		assertEquals("[added 00:06, 00:01 00:02 00:03 00:06* same=false, 00:01 01:01 01:02 same=true,"
				+ " 01:01 01:02 02:01 same=false, removed 00:06]", events.toString());
	}

	@Test
	@Config(application = FastScanDevice.class)
	public void scanWatcherAsksForScansAtTheConfiguredInterval() throws Exception {
		results("01:01", -40);
		startMonitors();
		// After 100 ms at most one request has been answered. The loop then allows up to 100 × 50
		// ms, about 5 s, for at least three answers at the 500 ms interval.
		Thread.sleep(100);
		assertTrue(scans() <= 1);
		for (int i = 0; i < 100 && scans() < 3; i++) {
			Thread.sleep(50);
		}
		assertTrue(scans() >= 3);
	}

	/** Scan requests answered so far: the device answers each with a results broadcast. */
	static int scans() {
		// The main looper is idled first so pending result broadcasts are recorded before they are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		int n = 0;
		// Every SCAN_RESULTS_AVAILABLE broadcast counts, including any sent by a test's own scan()
		// calls; the interval test sends none.
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			n += WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void wifiConnectionRefreshesTheConfigLateOnFirstBootThenAfter15s() throws Exception {
		TestDevice.prepare();
		// A device that has never had its settings refreshed.
		app().getSharedPreferences("metok_config", 0).edit().putBoolean("first_boot", true).commit();
		AtomicInteger told = new AtomicInteger();
		MetokConfig.getInstance().addListener(told::incrementAndGet);
		MetokApplication metok = MetokApplication.getInstance();
		network(ConnectivityManager.TYPE_MOBILE, true);
		// With only the mobile network connected, three hours on the worker looper bring no config
		// refresh, so the listener count stays 0.
		shadowOf(worker()).idleFor(Duration.ofHours(3));
		assertEquals(0, told.get());

		// First boot: between 1 and 120 minutes later.
		wifi("01:01");
		assertTrue(NetworkMonitor.getInstance().isWifiConnected());
		// On first boot nothing has happened 59 s after connecting and isReady is still false.
		// After 120 more minutes the refresh has run once and first_boot is cleared.
		shadowOf(worker()).idleFor(Duration.ofSeconds(59));
		assertFalse(metok.isReady());
		shadowOf(worker()).idleFor(Duration.ofMinutes(120));
		assertEquals(1, told.get());
		assertTrue(metok.isReady() && !MetokConfig.getInstance().isFirstBoot());

		// Once first_boot is off, reconnecting refreshes exactly 15 s later: nothing at 14 s, the
		// second notification at 15 s.
		wifi("01:01");
		shadowOf(worker()).idleFor(Duration.ofSeconds(14));
		assertEquals(1, told.get());
		shadowOf(worker()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, told.get());
	}
}
