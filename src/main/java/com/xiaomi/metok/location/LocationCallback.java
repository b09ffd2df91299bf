/*
 * Receives each location that a LocationCallbackProxy delivers on its handler's thread.
 */
package com.xiaomi.metok.location;

import android.location.Location;

public interface LocationCallback {
	public void onLocation(Location loc);
}
