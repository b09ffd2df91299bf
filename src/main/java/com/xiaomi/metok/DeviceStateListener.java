package com.xiaomi.metok;

/**
 * Called by DeviceStateTracker; each pair fires as opposites.
 */
public abstract interface DeviceStateListener
{
  public abstract void onMoving();

  public abstract void onStandby();

  public abstract void onIndoor();

  public abstract void onOutdoor();
}
