/*
 * Checks under Robolectric that booting the application registers it as its own singleton and
 * builds its component singletons straight away. The Wi-Fi scan and the passive location monitor
 * stay off until the worker handler's looper is run forward past message 101. The teardown resets
 * the singletons so the next test's Application builds everything again.
 */
package com.xiaomi.metok;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.xiaomi.metok.cleaner.LocationCleaner;
import com.xiaomi.metok.location.LocationUsageManager;
import com.xiaomi.metok.location2.LocalProviderDownloadManager;
import com.xiaomi.metok.location2.LocationVerifier;
import com.xiaomi.metok.steps.StepCounter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MetokApplicationTest {
	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	@Test
	public void startsItsPartsAndTheMonitorsAfterMessage101() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MetokApplication);
		MetokApplication metok = (MetokApplication) app;
		assertSame(metok, MetokApplication.getInstance());
		assertNotNull(MetokConfig.getInstance());
		assertNotNull(NetworkMonitor.getInstance());
		assertNotNull(StepCounter.getInstance());
		assertNotNull(LocationProvider.getInstance());
		assertNotNull(LocationVerifier.getInstance());
		assertNotNull(LocationUsageManager.getInstance(app));
		assertNotNull(LocationCleaner.getInstance(app));
		assertNotNull(LocalProviderDownloadManager.getInstance(app, null));

		WifiMonitor wifi = WifiMonitor.getInstance();
		// Neither monitor has started before the worker looper runs, so their start comes from a
		// queued message and not from onCreate.
		assertTrue(!wifi.scanning && !LocationMonitor.getInstance().mStarted);
		// Moving the worker looper's clock 15 s forward delivers the delayed start. After that the
		// scanning flag, the Wi-Fi handler, slot 0's cell state and the location monitor flag are
		// all set.
		shadowOf(metok.getHandler().getLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(wifi.scanning);
		assertNotNull(wifi.mHandler);
		assertNotNull(CellMonitor.getInstance().slotStates.get(0));
		assertTrue(LocationMonitor.getInstance().mStarted);
	}
}
