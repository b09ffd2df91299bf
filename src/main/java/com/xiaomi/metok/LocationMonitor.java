/*
 * Singleton that subscribes one PassiveLocationListener to the passive provider and passes each
 * location on to LocationListener2 callbacks through notifyLocation. init must run before
 * getInstance returns non-null, and no locations arrive until start.
 */
package com.xiaomi.metok;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationMonitor {
	private Context mContext;
	private final PassiveLocationListener listener;
	private final LocationManager locationManager;
	private List listeners;
	private static LocationMonitor instance;
	boolean mStarted;
	static {
		instance = null;
	}

	public static LocationMonitor getInstance() {
		return instance;
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new LocationMonitor(context);
		}
	}

	private LocationMonitor(Context context) {
		mStarted = false;
		mContext = context;
		listener = new PassiveLocationListener(this);
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		listeners = new ArrayList();
	}

	public void start() {
		mStarted = true;
		Logger.logDebug("enabling passive listener");
		// Minimum time is 0 ms and minimum distance is 100 m, so a passive fix is passed on only
		// after the device has moved at least 100 metres since the last one.
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 100, listener);
	}

	public void addListener(LocationListener2 listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(LocationListener2 listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	final void notifyLocation(Location location) {
		// Callbacks run while the list lock is held. A listener must not add or remove listeners
		// from inside onLocation, since that would change the list during iteration.
		synchronized (listeners) {
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				LocationListener2 listener = (LocationListener2) iterator.next();
				listener.onLocation(location);
			}
		}
	}
}
