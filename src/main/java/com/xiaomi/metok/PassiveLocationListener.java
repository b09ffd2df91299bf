package com.xiaomi.metok;

import android.location.Location;
import android.location.LocationListener;

/**
 * Passive provider listener of LocationMonitor; each fix goes to the monitor's listeners.
 */
class PassiveLocationListener implements LocationListener {
	final LocationMonitor monitor;

	PassiveLocationListener(LocationMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onLocationChanged(Location location) {
		monitor.notifyLocation(location);
	}
}
