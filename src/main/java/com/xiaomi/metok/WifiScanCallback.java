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
    boolean stepsUpdated = StepCounter.getInstance().needsStepsRefresh();
    // Fewer than three APs set bit 1 (outdoor), and three or more clear it. With a changed scan
    // of five APs, 3 & ~2 gives 1.
    if (aps.size() < 3) {
      int i;
      // Bit 0 is cleared here only when a step sensor exists and needs no refresh.
      if ((stepsAvailable) && (stepsUpdated))
        i = state | 0x1;
      else if (stepsAvailable)
        i = state & 0xFFFFFFFE;
      else
        i = state | 0x1;
      state = i | 0x2;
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
