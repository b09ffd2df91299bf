package com.xiaomi.metok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.miui.stepsprovider.StepsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miui.provider.SavedWifiProvider;
import miui.provider.Wifi;
import stubserver.StubServer;

/**
 * The device the tests run the program on: the stand-in server behind murl and furl, the network
 * gate opened by its own system property, an IMEI the server knows (in slot 0, where the telephony
 * stand-in asks), the device's operator and build version, and the stand-in providers.
 */
public final class TestDevice {
	public static final String IMEI = "860000000000011";
	private static StubServer server;

	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = StubServer.start(0).quiet(true);
		}
		return server;
	}

	/** Points the program started by Robolectric at this device and reloads its settings. */
	public static StubServer prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowSystemProperties.override("persist.sys.sc_allow_conn", "true");
		// The operator and build version the devices' request header carries.
		ShadowSystemProperties.override("gsm.operator.numeric", "46000");
		ShadowSystemProperties.override("ro.build.version.incremental", "V1.0.0");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, IMEI);
		Robolectric.setupContentProvider(SavedWifiProvider.class, Wifi.AUTHORITY);
		Robolectric.setupContentProvider(StepsProvider.class, StepsProvider.AUTHORITY);
		StubServer srv = server();
		srv.clearRecords();
		app.getSharedPreferences("metok_config", 0).edit().putString("murl", srv.baseUrl())
				.putString("furl", srv.baseUrl()).commit();
		MetokConfig.getInstance().update();
		return srv;
	}

	/** The serving GSM cell 460/0/4096/cid, as the telephony stand-in reads it. */
	public static void servingCell(int cid) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setAllCellInfo(
				Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(
						CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("00").setLac(4096).setCid(cid)
								.build()).build()));
	}

	/**
	 * Wi-Fi scan results as a device gives them: each caller gets its own copy, so the program
	 * clearing the list it read leaves them for the next caller.
	 */
	public static void scanResults(List<ScanResult> results) {
		List<ScanResult> list = new ArrayList<ScanResult>(results) {
			@Override
			public void clear() {
			}
		};
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(list);
	}

	/** Drops the program's singletons, so the next test's Application builds its parts anew. */
	public static void reset() throws Exception {
		if (WifiMonitor.getInstance() != null) {
			WifiMonitor.getInstance().scanning = false;
		}
		resetIn(new File("target/classes/com/xiaomi/metok"), "com.xiaomi.metok");
		// The session the program keeps open (LocationUploadManager) would hand this test's
		// database to the next test: close it.
		Field sessions = MetokDatabaseHelper.class.getDeclaredField("mSessionCount");
		sessions.setAccessible(true);
		if (sessions.getInt(null) > 0) {
			sessions.setInt(null, 1);
			MetokDatabaseHelper.closeSession();
		}
	}

	private static void resetIn(File dir, String pkg) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				resetIn(f, pkg + "." + name);
			} else if (name.endsWith(".class") && !name.contains("$")) {
				Class<?> cls = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
				for (Field field : cls.getDeclaredFields()) {
					int mod = field.getModifiers();
					if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == cls) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		}
	}
}
