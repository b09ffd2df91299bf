package com.xiaomi.metok.location2;

import android.location.Location;

//any change of the position calls this method
public interface PositionListener {
	/**
	 * Called by LocationEngine.reportLocation with every fix, after its elapsed-realtime timestamp
	 * is set.
	 */
	void onLocationChanged(Location location);
}
