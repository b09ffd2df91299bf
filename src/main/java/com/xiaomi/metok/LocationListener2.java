/*
 * Callback interface that receives one Location per call.
 */
package com.xiaomi.metok;

import android.location.Location;

public interface LocationListener2 {
	void onLocation(Location location);
}
