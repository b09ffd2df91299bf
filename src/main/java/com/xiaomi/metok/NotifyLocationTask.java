/*
 * Runnable that passes its stored location to LocationProvider.notifyListeners, which delivers it
 * to every waiting listener and then clears them.
 */
package com.xiaomi.metok;

import android.location.Location;

class NotifyLocationTask
  implements Runnable
{
  final LocationProvider mProvider;
  final Location mLocation;

  NotifyLocationTask(LocationProvider provider, Location location)
  {
    this.mProvider = provider;
    this.mLocation = location;
  }

  @Override
  public void run()
  {
    this.mProvider.notifyListeners(this.mLocation);
  }
}
