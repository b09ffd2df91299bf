/*
 * Receives every fix LocationEngine reports from updateLocation, reused ones included.
 */
package com.xiaomi.metok.location;

import android.location.Location;

public interface ProviderListener {
	public void onLocationChanged(Location location);
}
