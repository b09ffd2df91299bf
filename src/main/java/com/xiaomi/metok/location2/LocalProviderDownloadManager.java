/*
 * Records the BSSIDs seen in Wi-Fi scans in shared preferences, then periodically posts each one
 * to a location server and stores the returned nearby access-point positions in LocationCache.
 * Wi-Fi events reach DownloadHandler on the supplied looper, which updates currentWifi or calls
 * recordScanTime. An alarm broadcast reaches DownloadReceiver, whose thread calls
 * downloadWifiLocations and then scheduleDownload. The lock object guards the preferences, which
 * the looper thread writes and the download thread reads and clears. start must run before
 * scheduleDownload is reached, because it creates the alarm intent that scheduleDownload cancels
 * and sets.
 */
package com.xiaomi.metok.location2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.NetworkMonitor;
import com.xiaomi.metok.WifiMonitor;
import com.xiaomi.metok.model.WifiAp;
import com.xiaomi.metok.util.DeviceUtils;
import com.xiaomi.metok.util.HttpsUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalProviderDownloadManager {

	private static LocalProviderDownloadManager instance;
	Context mContext;
	DownloadHandler handler;
	private DownloadReceiver timeReceiver;
	private PendingIntent alarmIntent;
	private SharedPreferences prefs;

	private Object lock = new Object();
	private WifiEventListener wifiListener;
	long lastDownloadTime;
	WifiAp currentWifi;

	/**
	 * The first call creates the instance from its arguments; later calls return that instance and
	 * ignore their arguments.
	 */
	public static LocalProviderDownloadManager getInstance(Context context,
			Looper looper) {
		if (instance == null)
			instance = new LocalProviderDownloadManager(context, looper);
		return instance;
	}

	private LocalProviderDownloadManager(Context context, Looper looper) {
		this.handler = new DownloadHandler(this, looper);
		this.mContext = context;
		lastDownloadTime = 0;
		// Each key is a recorded BSSID, and its value is the millisecond time of the scan that
		// recorded it, stored as text.
		prefs = mContext.getSharedPreferences("metok_local_wifi", 0);
		wifiListener = new WifiEventListener(this);

	}

	public void start() {
		// The downloads are stored in the cache, also when no network location provider opened it.
		LocationCache.init(mContext);
		WifiMonitor.getInstance().addListener(wifiListener);

		Intent intent = new Intent("miui.action.metok.TIME_DOWNLOAD");
		alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

		timeReceiver = new DownloadReceiver(this);
		mContext.registerReceiver(timeReceiver, new IntentFilter(
				"miui.action.metok.TIME_DOWNLOAD"));
		// With no stored due time the first alarm is one interval away; if the stored time has
		// already passed, the alarm fires in ten seconds.
		scheduleDownload(false);
	}

	/**
	 * Returns false at the first BSSID whose fetch or store fails, leaving the preferences
	 * untouched so the same set is tried again. The downloaded BSSIDs are cleared only after every
	 * BSSID has succeeded.
	 */
	final boolean downloadWifiLocations() {

		int number = 0;
		Map<String, ?> map;
		synchronized (lock) {
			// The read happens under the lock so it cannot overlap a commit made by recordScanTime
			// on the looper thread.
			map = prefs.getAll();
		}

		for (Map.Entry<String, ?> entry : map.entrySet()) {

			number++;
			String bssid = entry.getKey().toString();
			if (bssid != null && !bssid.isEmpty()) {
				long oneRequestTime = SystemClock.currentThreadTimeMillis();
				// An empty string means there was no network, and up to five more fetches follow
				// it. retry reaches 5 only when all five were empty, because the increment is
				// skipped once a fetch returns anything else. A null result is not retried; it
				// goes to storeLocations, and when that cannot parse it this method returns false.
				String results = fetchLocations(bssid, 20);
				if ("".equals(results)) {
					int retry = 0;
					do {
						results = fetchLocations(bssid, 20);
					} while ("".equals(results) && ++retry != 5);

					if (retry == 5) {
						Log.e("LocalProviderDownloadManager",
								"requestWifisFromServerByBssid error!");
						return false;
					}
				}

				// Locations stored before a failure stay in the cache even though the method
				// returns false.
				if (!storeLocations(results)) {
					Log.e("LocalProviderDownloadManager",
							"err occured ,count = " + number);
					return false;
				}
				log("once request and store time = "
						+ (SystemClock.currentThreadTimeMillis() - oneRequestTime));
			}
		}

		// Cleanup runs only after every BSSID has been fetched and stored.
		LocationCache.getInstance().cleanExpired();
		// In test mode the recorded BSSIDs are kept, so each download repeats the same set.
		if (!MetokConfig.isTestMode())
			synchronized (lock) {
				SharedPreferences.Editor editor = prefs.edit();
				// Only the downloaded ones: BSSIDs recorded meanwhile wait for the next download.
				for (String key : map.keySet())
					editor.remove(key);
				editor.commit();
			}
		log("wifi number in sharedPreference  is " + number);
		return true;

	}

	/**
	 * Expects a JSON object with an int radius and a wifis array of {bssid, loc}, and writes at
	 * most the first 100 entries through putWifi. putWifi overwrites an existing entry for the
	 * same BSSID. Any missing or mistyped field throws, and the exception is caught, logged and
	 * turned into false.
	 */
	private boolean storeLocations(String results) {
		int max = 100;
		try {
			JSONObject jsonObject = new JSONObject(results);
			int radius = jsonObject.getInt("radius");
			JSONArray wifis = jsonObject.getJSONArray("wifis");
			log("real radius is " + radius + "   number is "
					+ wifis.length());

			// For example, 250 returned entries store 100, while 30 entries store all 30.
			if (wifis.length() <= max) {
				max = wifis.length();
			}
			for (int i = 0; i < max; i++) {

				JSONObject wifi = wifis.getJSONObject(i);
				String bssid = wifi.getString("bssid");
				JSONArray loc = wifi.getJSONArray("loc");
				// loc holds longitude first, then latitude.
				double longitude = loc.getDouble(0);
				double latitude = loc.getDouble(1);
				Location location = new Location("NETWORK");
				location.setLongitude(longitude);
				location.setLatitude(latitude);
				long time = SystemClock.currentThreadTimeMillis();
				LocationCache.getInstance().putWifi(
						new WifiAp(bssid, null, 0, false), location);
				log("addOrUpdateLocation spend time ="
						+ (SystemClock.currentThreadTimeMillis() - time));

			}
			return true;

		} catch (Exception e) {
			Log.e("LocalProviderDownloadManager", "exception happened, e ="
					+ e);
			return false;
		}

	}

	/**
	 * Returns an empty string when there is no connection and null when the request body cannot be
	 * built. Otherwise it returns whatever HttpsUtils.postJson gives. A radius of zero or less is
	 * sent as 100.
	 */
	private String fetchLocations(String bssid, int radius) {
		String result = null;
		// The request is skipped only when both checks report no connection.
		if (!NetworkMonitor.getInstance().isWifiConnected()
				&& !NetworkMonitor.getInstance().isConnected()) {
			Log.e("LocalProviderDownloadManager", "can't connect to network");
			return "";
		} else {

			String url = new StringBuffer(MetokConfig.getInstance().getFurl())
					.append("/api/v1/loccells")
					.append(buildLocationPath()).toString();
			JSONObject jsonObject;
			String postData;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("currentCells", new JSONArray());
				jsonObject.put("bssid", bssid);
				if (radius > 0) {
					jsonObject.put("radius", radius);
				} else {
					jsonObject.put("radius", 100);
				}

				JSONObject spare = new JSONObject();
				spare.put("level", "wifi");
				spare.put("detail", "loc");
				jsonObject.put("spare", spare);
				postData = jsonObject.toString();
			} catch (Exception e1) {
				Log.e("LocalProviderDownloadManager",
						"generate postdata json error" + e1);
				return result;
			}

			result = HttpsUtils.postJson(url, postData, null);
		}
		return result;
	}

	// geofence
	private static final String GEOFENCE_APP = "YOUR_APP_ID";
	private static final String GEOFENCE_KEY = "YOUR_APP_KEY";
	private static final String GEOFENCE_PATH = "/api/v1/loccells";

	private String buildLocationPath() {
		return buildSignedPath(GEOFENCE_APP, GEOFENCE_KEY, GEOFENCE_PATH);
	}

	/**
	 * Builds the query string from four parts. v is 16 characters of the MD5 of the salted IMEI,
	 * and k is the app id. t is the current Unix time in seconds, and s is 16 characters of the
	 * MD5 over v, the key, t and the path. Returns null if the IMEI or either hash is null or
	 * empty.
	 */
	private String buildSignedPath(String app, String key, String path) {
		String imei;
		String t;
		String s;
		String verification;
		StringBuilder sb = new StringBuilder();

		if ((imei = DeviceUtils.getImei()) == null || imei.isEmpty()) {
			Log.e("LocalProviderDownloadManager", "failed to get imei");
			return null;
		}
		verification = DeviceUtils.md5("YOUR_SALT" + imei);
		if (verification == null || verification.isEmpty()) {
			Log.e("LocalProviderDownloadManager",
					"failed to get verification");
			return null;
		}
		verification = verification.substring(8, 24);
		// seconds since epoch
		t = String.valueOf(System.currentTimeMillis() / 1000);
		s = DeviceUtils.md5(verification + key + t + path);
		if (s == null || s.isEmpty()) {
			Log.e("LocalProviderDownloadManager", "failed to get sign");
			return null;
		}
		s = s.substring(8, 24);

		sb.append("?v=" + verification);
		sb.append("&k=" + app);
		sb.append("&t=" + t);
		sb.append("&s=" + s);
		return sb.toString();
	}

	/**
	 * Chooses the next alarm time from the stored due time. With none stored, the alarm is one
	 * interval from now. If the stored time has passed, it is ten seconds from now. If the stored
	 * time is still ahead and a retry is needed, it is ten minutes from now; otherwise the stored
	 * time is used unchanged. For example, with a 24-hour interval and a due time two hours ahead,
	 * a retry fires in ten minutes.
	 */
	final void scheduleDownload(boolean needRetry) {

		AlarmManager mgr = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first makes the new alarm replace any pending one for the same intent.
		mgr.cancel(alarmIntent);
		long now = System.currentTimeMillis();
		long scheduleTime = MetokConfig.getInstance().getDownloadTime();
		long interval = MetokConfig.getInstance().getDownloadInterval()
				* 3600
				* 1000;
		if (scheduleTime == 0) {
			scheduleTime = now + interval;
		} else {
			if (now >= scheduleTime) {
				scheduleTime = now + 10000;
			} else if (needRetry) {
				scheduleTime = now + 10 * 60 * 1000;
			}
		}

		// RTC alarms do not wake the device, so while it sleeps the broadcast waits until it
		// wakes.
		mgr.set(AlarmManager.RTC, scheduleTime, alarmIntent);
	}

	/**
	 * Uses the connected access point's BSSID if there is one, otherwise the first entry of the
	 * latest scan list. Writing the same BSSID again only updates its time, so each BSSID is
	 * requested once per download. Any exception, such as from a null scan list, is only logged.
	 */
	final void recordScanTime() {
		log("handleWifiScanDone");
		long now = System.currentTimeMillis();
		try {
			String bssid;
			if (currentWifi != null && !"".equals(currentWifi.BSSID)) {
				bssid = currentWifi.BSSID;
			} else {
				List<WifiAp> wifis = WifiMonitor.getInstance().getWifiList();
				if (wifis.isEmpty() || wifis.get(0) == null) {
					return;
				}
				bssid = wifis.get(0).BSSID;
			}
			synchronized (lock) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(bssid, Long.toString(now));
				editor.commit();
			}
		} catch (Exception e) {
			Log.e("LocalProviderDownloadManager", "handleWifiScanDone" + e);
		}
	}

	/**
	 * Log output appears only in test mode and carries the calling thread's name.
	 */
	final void log(String msg) {
		if (MetokConfig.isTestMode())
			Log.d("LocalProviderDownloadManager",
					String.format("< %s > %s", Thread.currentThread().getName(),
							msg));
	}

}
