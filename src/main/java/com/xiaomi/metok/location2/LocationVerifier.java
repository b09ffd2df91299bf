package com.xiaomi.metok.location2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;

/**
 * Decides which fix the engine reports. A server fix is taken when the accuracy the server gave is
 * good enough; otherwise the engine asks the system provider, and the rejected server fix is kept
 * so that resolveLocation can still prefer it over a system answer that is even less accurate.
 */
public class LocationVerifier {

	/**
	 * Largest server accuracy, in metres, that is reported without asking the system provider.
	 */
	private static final int MAX_SERVER_ACCURACY = 500;

	private static LocationVerifier instance;

	// The server fix rejected by the last verifyLocation, its accuracy and when it was rejected.
	private Location serverLocation;
	private int serverAccuracy;
	private long serverTime;

	/**
	 * Not synchronized; a second call keeps the first instance.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new LocationVerifier();
		}
	}

	/**
	 * Returns null until init has been called.
	 */
	public static LocationVerifier getInstance() {
		return instance;
	}

	/**
	 * Returns location when the server accuracy is unknown (negative) or at most
	 * MAX_SERVER_ACCURACY metres, and null when there is no location or it is less accurate, so
	 * the system provider is asked. An error reply (-1, null) only drops the kept server fix.
	 */
	public synchronized Location verifyLocation(int accuracy, Location location) {
		serverLocation = null;
		if (location == null) {
			Logger.logInfo("LP: verify, no server location");
			return null;
		}
		if (accuracy > MAX_SERVER_ACCURACY) {
			Logger.logInfo("LP: verify, server accuracy " + accuracy + " too low, ask system lp");
			serverLocation = location;
			serverAccuracy = accuracy;
			serverTime = System.currentTimeMillis();
			return null;
		}
		return location;
	}

	/**
	 * Returns the system answer, unless a server fix rejected within the NLP timeout claims a
	 * better accuracy than the system answer has; then that server fix is returned, with its own
	 * accuracy and the current time. The kept server fix is used at most once.
	 */
	public synchronized Location resolveLocation(Location location) {
		Location result = location;
		long now = System.currentTimeMillis();
		if (serverLocation != null && now - serverTime <= MetokConfig.getInstance().getNlpTimeout()) {
			float distance = serverLocation.distanceTo(location);
			Logger.logDebug("LP: resolve, system accuracy " + location.getAccuracy() + ", server accuracy "
					+ serverAccuracy + ", distance " + distance);
			if (!location.hasAccuracy() || location.getAccuracy() > serverAccuracy) {
				Logger.logInfo("LP: resolve, use server location");
				result = new Location(LocationManager.NETWORK_PROVIDER);
				result.setLatitude(serverLocation.getLatitude());
				result.setLongitude(serverLocation.getLongitude());
				result.setAccuracy(serverAccuracy);
				result.setTime(now);
			}
		}
		serverLocation = null;
		return result;
	}
}
