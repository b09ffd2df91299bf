/*
 * Callback interface that DeviceStateTracker notifies when its motion or indoor/outdoor bits
 * change.
 */
package com.xiaomi.metok;

public interface DeviceStateListener
{
  void onMoving();

  void onStandby();

  void onIndoor();

  void onOutdoor();
}
