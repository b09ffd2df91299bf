/*
 * Runs as a JUnit test or as a plain program. main runs the one test through JUnitCore, prints the
 * trace of every failure and exits with 0 or 1. The test reports each singleton through print,
 * which writes "started" or "MISSING" depending on null. It then builds every service the manifest
 * declares, advances the worker looper and reads the monitor flags, and finally resets the
 * singletons.
 */
package com.xiaomi.metok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.xiaomi.metok.location2.LocalProviderDownloadManager;
import com.xiaomi.metok.location2.LocationVerifier;
import com.xiaomi.metok.steps.StepCounter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command: boots MetokApplication from the manifest under Robolectric on the
 * stand-ins of stubs/, creates each service the manifest declares, runs the worker looper past
 * message 101 and prints a line for each part it started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		// Only failure traces are printed; a passing run shows just the part lines written by
		// print.
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static void print(String part, Object started) {
		System.out.println((started != null ? "started  " : "MISSING  ") + part);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		print("application " + app.getClass().getName(), MetokApplication.getInstance());
		String server = TestDevice.prepare().baseUrl();
		print("stand-in server " + server, server);
		print("MetokConfig", MetokConfig.getInstance());
		print("NetworkMonitor", NetworkMonitor.getInstance());
		print("WifiMonitor", WifiMonitor.getInstance());
		print("CellMonitor", CellMonitor.getInstance());
		print("LocationMonitor", LocationMonitor.getInstance());
		print("StepCounter", StepCounter.getInstance());
		print("LocationProvider", LocationProvider.getInstance());
		print("LocationVerifier", LocationVerifier.getInstance());
		print("LocalProviderDownloadManager", LocalProviderDownloadManager.getInstance(app, null));
		PackageManager pm = app.getPackageManager();
		ServiceInfo[] services = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		// getPackageInfo gives a null services array when the manifest declares none, so the loop
		// then does nothing.
		for (ServiceInfo info : services != null ? services : new ServiceInfo[0]) {
			Intent intent = new Intent().setClassName(app, info.name);
			// Each class is loaded by its manifest name and must extend Service, or asSubclass
			// throws ClassCastException. onBind's result is printed as it is, null included.
			Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent)
					.create().get();
			print("service " + info.name + ", binder " + service.onBind(intent), service);
		}
		shadowOf(MetokApplication.getInstance().getHandler().getLooper()).idleFor(Duration.ofSeconds(15));
		// The boolean flags become null or the instance so that print reports MISSING when a
		// monitor hasn't started.
		print("Wi-Fi monitor (message 101)", WifiMonitor.getInstance().scanning ? WifiMonitor.getInstance() : null);
		print("cell monitor (message 101)", CellMonitor.getInstance().slotStates.get(0));
		print("passive location monitor (message 101)",
				LocationMonitor.getInstance().mStarted ? LocationMonitor.getInstance() : null);
		// This class has no @After method, so the reset runs at the end of the test.
		TestDevice.reset();
	}
}
