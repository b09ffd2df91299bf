/*
 * Tests the frequent-location service's Binder call against the StubServer. The requested types go
 * in as a raw Parcel transaction, the service answers through a callback binder, and each answer
 * string is collected in results. Answers come from the server first, then from the "cache"
 * SharedPreferences until last_update_time is older than the configured number of days. An error
 * reply or a lost network gives null and caches nothing. Setting the CTS build flag changes what
 * onStartCommand returns.
 */
package com.xiaomi.metok.frequentlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.TestDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import miui.os.Build;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FrequentLocationServiceTest {
	private static final String PATH = "/api/v2/frequentLocations";
	private StubServer server;
	private FrequentLocationService service;
	private IBinder binder;
	private final List<String> results = new ArrayList<>();
	/**
	 * The callback is its own binder, so the service's call reaches onResult in the same process.
	 */
	private final CompletedCallbackStub callback = new CompletedCallbackStub() {
		@Override
		public void onResult(String result) {
			results.add(result);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestDevice.prepare();
		// FetchServerTask's background part runs in the caller; onPostExecute waits on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrequentLocationService.class);
		// The service is created and bound once per test; every request in a test goes through
		// this binder.
		service = Robolectric.buildService(FrequentLocationService.class, intent).create().get();
		binder = service.onBind(intent);
	}

	@After
	public void tearDown() throws Exception {
		// IS_CTS_BUILD is static, so it is cleared here to keep the CTS test from affecting later
		// tests.
		Build.IS_CTS_BUILD = false;
		TestDevice.reset();
	}

	private String request(String types) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// Transaction 1 reads the interface token, then the comma-separated types, then the
		// callback binder. readException surfaces any failure thrown by the service.
		data.writeInterfaceToken("com.xiaomi.metok.frequentlocation.IFrequentLocationService");
		data.writeString(types);
		data.writeStrongBinder(callback);
		assertTrue(binder.transact(1, data, reply, 0));
		reply.readException();
		// The answer reaches the callback only when the main looper runs onPostExecute, so exactly
		// one result is expected after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.remove(0);
	}

	private SharedPreferences cache() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0);
	}

	@Test
	public void answersTheAskedTypesFromTheServerThenFromTheCache() throws Exception {
		// The first request goes to the server, and the answer holds only the type asked for.
		JSONObject home = new JSONObject(request("home"));
		assertEquals(1, server.count(PATH, 200));
		assertEquals(1, home.length());
		assertEquals(39.988, new JSONObject(home.getString("home")).getDouble("lat"), 0.001);

		// The server count stays at 1, so this is answered from the cache. Only two of the three
		// asked types come back.
		JSONObject both = new JSONObject(request("work,home,school"));
		assertEquals(1, server.count(PATH, 200));
		assertEquals(2, both.length());
		assertEquals(40.05, new JSONObject(both.getString("work")).getDouble("lat"), 0.001);
	}

	@Test
	public void anExpiredCacheAsksTheServerAgain() throws Exception {
		request("home");
		// Example: if getFlcTime() is N days, the cache is dated N+1 days back, just past the
		// limit, so the next request goes to the server again.
		long age = (MetokConfig.getInstance().getFlcTime() + 1) * 24 * 3600 * 1000L;
		cache().edit().putLong("last_update_time", System.currentTimeMillis() - age).commit();
		assertTrue(new JSONObject(request("work")).has("work"));
		assertEquals(2, server.count(PATH, 200));
	}

	@Test
	public void anErrorReplyOrNoNetworkAnswersNullAndIsNotCached() throws Exception {
		Path data = Files.createTempFile("server-data", ".json");
		String text = new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_DATA_FILE)), "UTF-8");
		// The server data is copied with the device's IMEI replaced. The request still reaches
		// this server (one 200 logged), but the answer is null and nothing is cached.
		Files.write(data, text.replace(TestDevice.IMEI, "860000000000099").getBytes("UTF-8"));
		StubServer strange = StubServer.start(0, data.toString()).quiet(true);
		try {
			Application app = RuntimeEnvironment.getApplication();
			app.getSharedPreferences("metok_config", 0).edit().putString("murl", strange.baseUrl()).commit();
			MetokConfig.getInstance().update();
			assertNull(request("home"));
			assertEquals(1, strange.count(PATH, 200));
			assertFalse(cache().contains("cache_request_result"));

			// After a disconnected mobile broadcast the service answers null without a new
			// request, so the log still holds one.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
					ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
							NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
							NetworkInfo.State.DISCONNECTED)));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(request("home"));
			assertEquals(1, strange.requestLog().size());
		} finally {
			strange.stop();
		}
	}

	@Test
	public void startsNotStickyOnACtsBuild() {
		// onStartCommand returns START_STICKY normally and START_NOT_STICKY once IS_CTS_BUILD is
		// set.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		Build.IS_CTS_BUILD = true;
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
	}
}
