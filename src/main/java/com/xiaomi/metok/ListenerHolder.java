/*
 * Pairs a LocationListener3 with a LocationHandler built on a caller-chosen Looper;
 * dispatchLocation sends that handler message 1 carrying the location rather than calling the
 * listener directly.
 */
package com.xiaomi.metok;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

class ListenerHolder
{
  LocationListener3 mListener;
  private Handler mHandler;

  public ListenerHolder(LocationListener3 listener, Looper looper)
  {
    this.mListener = listener;
    this.mHandler = new LocationHandler(this, looper);
  }

  public void dispatchLocation(Location location) {
    this.mHandler.obtainMessage(1, location).sendToTarget();
  }
}
