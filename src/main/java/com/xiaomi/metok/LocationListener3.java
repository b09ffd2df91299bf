package com.xiaomi.metok;

import android.location.Location;

/**
 * Callback interface whose single method receives a Location.
 */
public interface LocationListener3
{
  void onLocation(Location location);
}
