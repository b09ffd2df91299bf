/*
 * Tests the TIME_UPLOAD broadcast path that moves stored YLocation rows to analytics trackers.
 * Over Wi-Fi, unsent rows are tracked by flag and the table is emptied. Without Wi-Fi, rows wait
 * for a connectivity broadcast, or are dropped after two hours. Rows go in through the DAO, and
 * results are read from the trackers' recorded actions.
 */
package com.xiaomi.metok.location;

import static com.xiaomi.metok.location.LocationUsageManagerTest.broadcastAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.CustomAction;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.TestDevice;
import com.xiaomi.metok.dao.YLocation;
import com.xiaomi.metok.dao.YLocationDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationUploadManagerTest {
	private static final String UPLOAD = "miui.action.metok.TIME_UPLOAD";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	/**
	 * Each call opens a session, takes the DAO and closes the session again.
	 */
	private YLocationDao rows() {
		YLocationDao dao = MetokDatabaseHelper.getSession(app).getYLocationDao();
		MetokDatabaseHelper.closeSession();
		return dao;
	}

	private void insert(int flag, boolean sent) {
		// insert(3, false) stores the JSON {"f":3,"sent":false} with key "t3" and flag 3.
		rows().insert(new YLocation(null, "{\"f\":" + flag + ",\"sent\":" + sent + "}", flag, "t" + flag, sent));
	}

	private List<String> sent(String tracker) {
		List<String> json = new ArrayList<>();
		for (CustomAction a : Analytics.getInstance(app).getTracker(tracker).getTrackedActions()) {
			json.add(a.getParams().get("json"));
		}
		return json;
	}

	private NetworkInfo wifi(NetworkInfo.State state) {
		// The network has Wi-Fi type and is available, with the given state.
		return ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
	}

	@Test
	public void overWifiUnsentRowsGoToTheirTrackersAndTheTableIsEmptied() throws Exception {
		shadowOf(cm).setActiveNetworkInfo(wifi(NetworkInfo.State.CONNECTED));
		for (int flag = 0; flag <= 4; flag++) {
			insert(flag, false);
		}
		insert(1, true);
		broadcastAndWait(app, UPLOAD);
		// Of flags 0 to 4, four rows go to metok_location2 and flag 2 goes to
		// metok_discoverdevices. The row already marked sent is tracked nowhere, yet the table
		// still ends empty.
		assertEquals(4, sent("metok_location2").size());
		assertTrue(sent("metok_location2").contains("{\"f\":3,\"sent\":false}"));
		assertEquals(List.of("{\"f\":2,\"sent\":false}"), sent("metok_discoverdevices"));
		assertEquals(0, rows().count());
	}

	@Test
	public void withoutWifiTheRowsWaitForTheNextConnection() throws Exception {
		insert(0, false);
		broadcastAndWait(app, UPLOAD);
		assertTrue(sent("metok_location2").isEmpty());
		assertEquals(1, rows().count());

		// The Wi-Fi monitor starts with message 101; then the device joins an access point.
		Looper worker = MetokApplication.getInstance().getHandler().getLooper();
		shadowOf(worker).idleFor(Duration.ofSeconds(15));
		WifiInfo ap = ShadowWifiInfo.newInstance();
		shadowOf(ap).setBSSID("00:11:22:33:44:55");
		// The connection info has a BSSID and the active network is connected Wi-Fi, so the
		// connectivity broadcast reads as joining an access point.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ap);
		shadowOf(cm).setActiveNetworkInfo(wifi(NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi(NetworkInfo.State.CONNECTED)));
		// Main, worker, main: this order lets work handed between the two loopers run to its end.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sent("metok_location2").size());
		assertEquals(0, rows().count());
	}

	@Test
	public void withoutWifiTheRowsAreDroppedAfterTwoHours() throws Exception {
		insert(0, false);
		broadcastAndWait(app, UPLOAD);
		// After 119 minutes the row is still kept; one more minute, two hours in all, drops it
		// without sending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119));
		assertEquals(1, rows().count());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(0, rows().count());
		assertTrue(sent("metok_location2").isEmpty());
		// The worker ran its own timed messages meanwhile; let them end before the next test.
		shadowOf(MetokApplication.getInstance().getHandler().getLooper()).idle();
	}
}
