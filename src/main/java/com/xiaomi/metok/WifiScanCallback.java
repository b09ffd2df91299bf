package com.xiaomi.metok;

import com.xiaomi.metok.model.WifiAp;
import com.xiaomi.metok.steps.StepCounter;

import java.util.List;

class WifiScanCallback
  implements CellCallback
{
  final DeviceStateTracker mOwner;

  WifiScanCallback(DeviceStateTracker owner)
  {
    this.mOwner = owner;
  }

  @Override
  public void onWifiScanDone(List aps, boolean isSame)
  {
    int state = 0;
    // The first scan only clears the flag and reports nothing.
    if (this.mOwner.mInitialScan) {
      this.mOwner.mInitialScan = false;
      return;
    }
    if (!isSame)
      state |= 3;
    boolean stepsAvailable = StepCounter.getInstance().isStepSensorAvailable();
    boolean movingBySteps = StepCounter.getInstance().isMovingBySteps();
    // Fewer than three APs set bit 1 (outdoor), and three or more clear it. With a changed scan
    // of five APs, 3 & ~2 gives 1.
    if (aps.size() < 3) {
      int movingState;
      // Bit 0 is cleared here only when a step sensor exists and shows no movement.
      if ((stepsAvailable) && (movingBySteps))
        movingState = state | 0x1;
      else if (stepsAvailable)
        movingState = state & 0xFFFFFFFE;
      else
        movingState = state | 0x1;
      state = movingState | 0x2;
    }
    else
      state = state & 0xFFFFFFFD;

    Logger.logDebug("onScanDone: state = " + state);
    this.mOwner.updateState(state);
  }

  @Override
  public void onConnected(WifiAp ap)
  {
  }

  @Override
  public void onDisconnected(WifiAp ap)
  {
  }
}
