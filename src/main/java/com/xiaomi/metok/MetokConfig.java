package com.xiaomi.metok;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton over the "metok_config" settings file. The settings are read at init and again by
 * update(), which then tells the ConfigChangeListener2 listeners; the stored times are read and
 * written through on each call. Intervals are in the units their callers multiply by: hours for
 * the download, upload and fence update intervals, days for the cache ages, milliseconds for the
 * Wi-Fi scan interval, the minimum update interval and the NLP timeout. Test mode is the Java
 * system property "metok.test_mode".
 */
public class MetokConfig {
	private static MetokConfig instance;
	private final SharedPreferences prefs;
	private final List listeners;
	private long lastStartTime;
	private String murl;
	private String furl;
	private boolean lpEnabled;
	private boolean offlineLocationEnabled;
	private boolean geofencingEnabled;
	private boolean usageEnabled;
	private boolean locationFeatureEnabled;
	private boolean discoverDeviceEnabled;
	private boolean cLg;
	private String clientList;
	private String blackClientList;
	private String fenceMap;
	private int wifiCount;
	private long wifiInterval;
	private long locMinUpdateInterval;
	private long nlpTimeout;
	private int downloadInterval;
	private int uploadInterval;
	private int fenceUpdateInterval;
	private int flcTime;
	private int cacheLocDays;
	private int cacheLocItems;
	private int stepNum;

	static {
		instance = null;
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new MetokConfig(context);
		}
	}

	public static MetokConfig getInstance() {
		return instance;
	}

	public static boolean isTestMode() {
		return Boolean.getBoolean("metok.test_mode");
	}

	private MetokConfig(Context context) {
		prefs = context.getSharedPreferences("metok_config", Context.MODE_PRIVATE);
		listeners = new ArrayList();
		load();
	}

	private void load() {
		murl = prefs.getString("murl", "https://location-service.example");
		furl = prefs.getString("furl", "https://geofence.example");
		lpEnabled = prefs.getBoolean("feature_lp", true);
		offlineLocationEnabled = prefs.getBoolean("feature_offline", true);
		geofencingEnabled = prefs.getBoolean("feature_geofencing", true);
		usageEnabled = prefs.getBoolean("feature_usage", true);
		locationFeatureEnabled = prefs.getBoolean("feature_location", true);
		discoverDeviceEnabled = prefs.getBoolean("feature_discover", true);
		cLg = prefs.getBoolean("c_lg", false);
		clientList = prefs.getString("client_list", "");
		blackClientList = prefs.getString("black_client_list", "");
		fenceMap = prefs.getString("fence_map", "");
		wifiCount = prefs.getInt("wifi_count", 10);
		wifiInterval = prefs.getLong("wifi_interval", 60000L);
		locMinUpdateInterval = prefs.getLong("loc_min_update_interval", 10000L);
		nlpTimeout = prefs.getLong("nlp_timeout", 30000L);
		downloadInterval = prefs.getInt("download_interval", 24);
		uploadInterval = prefs.getInt("upload_interval", 6);
		fenceUpdateInterval = prefs.getInt("fence_update_interval", 24);
		flcTime = prefs.getInt("flc_time", 7);
		cacheLocDays = prefs.getInt("cache_loc_days", 7);
		cacheLocItems = prefs.getInt("cache_loc_items", 10000);
		stepNum = prefs.getInt("step_num", 10);
	}

	/**
	 * Rereads the settings, ends the first boot and tells the listeners.
	 */
	public void update() {
		load();
		prefs.edit().putBoolean("first_boot", false).commit();
		Logger.logDebug("config updated");
		synchronized (listeners) {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				((ConfigChangeListener2) it.next()).onConfigurationChanged();
			}
		}
	}

	public void addListener(ConfigChangeListener2 listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public boolean isFirstBoot() {
		return prefs.getBoolean("first_boot", true);
	}

	public String getMurl() {
		return murl;
	}

	public String getFurl() {
		return furl;
	}

	public boolean isLpEnabled() {
		return lpEnabled;
	}

	public boolean isOfflineLocationEnabled() {
		return offlineLocationEnabled;
	}

	public boolean isGeofencingEnabled() {
		return geofencingEnabled;
	}

	public boolean isUsageEnabled() {
		return usageEnabled;
	}

	public boolean isLocationFeatureEnabled() {
		return locationFeatureEnabled;
	}

	public boolean isDiscoverDeviceEnabled() {
		return discoverDeviceEnabled;
	}

	public boolean isLocationOrDiscoverEnabled() {
		return locationFeatureEnabled || discoverDeviceEnabled;
	}

	public boolean isCLg() {
		return cLg;
	}

	/**
	 * Comma-separated packages whose requests the network location provider takes over.
	 */
	public String getClientList() {
		return clientList;
	}

	/**
	 * Comma-separated packages the location engine refuses.
	 */
	public String getBlackClientList() {
		return blackClientList;
	}

	/**
	 * "name,owner,fenceId" entries separated by ';'.
	 */
	public String getFenceMap() {
		return fenceMap;
	}

	public int getWifiCount() {
		return wifiCount;
	}

	public long getWifiInterval() {
		return wifiInterval;
	}

	public long getLocMinUpdateInterval() {
		return locMinUpdateInterval;
	}

	public long getNlpTimeout() {
		return nlpTimeout;
	}

	public int getDownloadInterval() {
		return downloadInterval;
	}

	public int getUploadInterval() {
		return uploadInterval;
	}

	public int getFenceUpdateInterval() {
		return fenceUpdateInterval;
	}

	public int getFlcTime() {
		return flcTime;
	}

	public int getCacheLocDays() {
		return cacheLocDays;
	}

	public int getCacheLocItems() {
		return cacheLocItems;
	}

	public int getStepNum() {
		return stepNum;
	}

	public long getDownloadTime() {
		return prefs.getLong("download_time", 0L);
	}

	public void setDownloadTime(long time) {
		prefs.edit().putLong("download_time", time).commit();
	}

	public long getUploadTime() {
		return prefs.getLong("upload_time", 0L);
	}

	public void setUploadTime(long time) {
		prefs.edit().putLong("upload_time", time).commit();
	}

	public long getGeofencingUpdateTime() {
		return prefs.getLong("geofencing_update_time", 0L);
	}

	public void setGeofencingUpdateTime(long time) {
		prefs.edit().putLong("geofencing_update_time", time).commit();
	}

	/**
	 * Wall-clock time of the very first start, 0 before it.
	 */
	public long getFirstStartTime() {
		return prefs.getLong("first_start_time", 0L);
	}

	/**
	 * elapsedRealtime of this start.
	 */
	public long getLastStartTime() {
		return lastStartTime;
	}

	/**
	 * Called on every start: keeps the first stored wall-clock time and notes this start's
	 * elapsedRealtime.
	 */
	public void setFirstStartTime() {
		lastStartTime = SystemClock.elapsedRealtime();
		if (getFirstStartTime() == 0L) {
			prefs.edit().putLong("first_start_time", System.currentTimeMillis()).commit();
		}
	}
}
