/*
 * Keeps one two-bit device state and notifies registered DeviceStateListeners when it changes.
 * init creates the single instance, whose constructor registers a WifiScanCallback with
 * WifiMonitor; that callback computes a new state from each scan and passes it to updateState. The
 * first state ever received fires one motion callback and one indoor/outdoor callback to every
 * listener. After that, only bits that differ from the held state fire callbacks, and an identical
 * state fires nothing.
 */
package com.xiaomi.metok;

import java.util.ArrayList;
import java.util.List;

public class DeviceStateTracker
{
  private static DeviceStateTracker sInstance = null;
  /**
   * -1 means no state has arrived yet; bit 0 set means moving, and bit 1 set means not indoor.
   */
  private int mState = -1;
  /**
   * Package-visible so WifiScanCallback can clear it and discard the first scan result.
   */
  boolean mInitialScan = true;

  private List<DeviceStateListener> mListeners = new ArrayList<DeviceStateListener>();
  private CellCallback mScanListener = new WifiScanCallback(this);

  public static void init()
  {
    if (sInstance == null)
      sInstance = new DeviceStateTracker();
  }

  private DeviceStateTracker()
  {
    WifiMonitor.getInstance().addListener(this.mScanListener);
  }

  public boolean isMoving()
  {
    return (this.mState & 0x1) != 0;
  }

  public boolean isIndoor()
  {
    return (this.mState & 0x2) == 0;
  }

  final void updateState(int state)
  {
    Logger.logDebug("device current state: indoor=" + isIndoor() + ", moving=" + isMoving());
    int previousState;
    // The first real state has nothing to compare with, so both callback groups fire regardless of
    // its bits.
    if (this.mState < 0) {
      this.mState = state;
      if (isMoving())
        for (DeviceStateListener listener : this.mListeners) {
          Logger.logDebug("device state changed: moving");
          listener.onMoving();
        }
      else {
        for (DeviceStateListener listener : this.mListeners) {
          Logger.logDebug("device state changed: standby");
          listener.onStandby();
        }
      }
      if (isIndoor()) {
        for (DeviceStateListener listener : this.mListeners)
          listener.onIndoor();
      }
      else {
        for (DeviceStateListener listener : this.mListeners)
          listener.onOutdoor();
      }
    }
    else if (this.mState != state) {
      // XOR marks the changed bits: going from 1 (moving, indoor) to 2 gives diff 3, so listeners
      // get onStandby because bit 0 was set before, then onOutdoor because bit 1 was clear before.
      int diff = this.mState ^ state;
      previousState = this.mState;

      this.mState = state;

      if ((diff & 0x1) != 0) {
        for (DeviceStateListener listener : this.mListeners) {
          if ((previousState & 0x1) == 0) {
            Logger.logDebug("device state changed: moving");
            listener.onMoving();
          }
          else {
            Logger.logDebug("device state changed: standby");
            listener.onStandby();
          }
        }
      }
      // Returns when bit 1 is unchanged, so indoor/outdoor callbacks fire only on an actual flip.
      if ((diff & 0x2) == 0)
        return;
      for (DeviceStateListener listener : this.mListeners)
        if ((previousState & 0x2) == 0)
          listener.onOutdoor();
        else
          listener.onIndoor();
    }
  }
}
