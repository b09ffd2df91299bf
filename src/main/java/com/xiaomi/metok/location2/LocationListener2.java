/*
 * Declares a callback through which a computed Location is delivered.
 */
package com.xiaomi.metok.location2;

import android.location.Location;

public interface LocationListener2 {

	public void onLocation(Location location);

}
