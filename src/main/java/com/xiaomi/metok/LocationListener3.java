package com.xiaomi.metok;

import android.location.Location;

/**
 * Receives one result; LocationProvider drops the listener after each dispatch.
 */
public abstract interface LocationListener3
{
  public abstract void onLocation(Location paramLocation);
}
