/*
 * A Robolectric test of how the device state tracker sets its moving/standby and indoor/outdoor
 * flags from Wi-Fi scans and step records. StepsDevice makes the steps service bindable before the
 * application starts. state() reads the tracker from its static sInstance field by reflection.
 * steps() inserts a record that ended the given number of minutes ago. The test alternates scans
 * with step inserts and checks both flags after each scan.
 */
package com.xiaomi.metok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.miui.stepsprovider.StepsProvider;
import com.miui.stepsprovider.StepsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceStateTest.StepsDevice.class)
public class DeviceStateTest {
	/** A device with the steps service installed, which the program binds at its start. */
	public static class StepsDevice extends MetokApplication {
		@Override
		public void onCreate() {
			// Links the steps service intent to a StepsService that Robolectric builds, so a bind
			// to that intent gets its binder.
			shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(StepsService.ACTION).setPackage("com.miui.stepsprovider"),
					new ComponentName("com.miui.stepsprovider", StepsService.class.getName()),
					Robolectric.setupService(StepsService.class).onBind(null));
			super.onCreate();
		}
	}

	@After
	public void tearDown() throws Exception {
		TestDevice.reset();
	}

	static String state() {
		// Read by reflection from the static sInstance field. State() formats the two flags as,
		// e.g., "standby indoor".
		DeviceStateTracker t = ReflectionHelpers.getStaticField(DeviceStateTracker.class, "sInstance");
		return (t.isMoving() ? "moving" : "standby") + (t.isIndoor() ? " indoor" : " outdoor");
	}

	static void steps(long minutesAgo, int steps) {
		ContentValues v = new ContentValues();
		// _end_time is now minus the given minutes, e.g. 6 gives six minutes ago, in milliseconds.
		v.put("_end_time", System.currentTimeMillis() - minutesAgo * 60000);
		v.put("_steps", steps);
		WifiMonitorTest.app().getContentResolver().insert(StepsProvider.CONTENT_URI, v);
	}

	@Test
	public void movingAndIndoorFollowScansAndSteps() throws Exception {
		TestDevice.prepare();
		WifiMonitorTest.startMonitors();
		// Pairs of address and signal level. Five APs seen twice in a row are expected to give
		// standby indoor, and a different set of four after them gives moving.
		Object[] five = {"01:01", -40, "01:02", -50, "01:03", -60, "01:04", -70, "01:05", -80};
		WifiMonitorTest.scan(five);
		WifiMonitorTest.scan(five);
		assertEquals("standby indoor", state());
		WifiMonitorTest.scan("02:01", -40, "02:02", -50, "02:03", -60, "02:04", -70);
		assertEquals("moving indoor", state());

		// Few APs: outdoor; without a step sensor that counts as moving.
		WifiMonitorTest.scan("03:01", -40, "03:02", -50);
		assertEquals("moving outdoor", state());
		shadowOf(WifiMonitorTest.app().getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		// With a step sensor added, 500 steps ending six minutes ago gives standby, 11 steps one
		// minute ago gives moving, and 10 steps ending now gives standby again.
		steps(6, 500);
		WifiMonitorTest.scan("03:01", -40, "03:02", -50);
		assertEquals("standby outdoor", state());
		steps(1, 11);
		WifiMonitorTest.scan("03:01", -40, "03:02", -50);
		assertEquals("moving outdoor", state());
		steps(0, 10);
		WifiMonitorTest.scan("03:01", -40, "03:02", -50);
		assertEquals("standby outdoor", state());
	}
}
