package com.xiaomi.metok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.metok.crypto.MiuiTelephony;

/**
 * Creates the slot state for a SIM that becomes ready after the monitor has started.
 */
class SimStateReceiver extends BroadcastReceiver {
    final CellMonitor monitor;

    SimStateReceiver(CellMonitor cellMonitor) {
        monitor = cellMonitor;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
            String simState = intent.getStringExtra("ss");
            // Falls back to slot 0 when the broadcast has no slot extra.
            int slot = intent.getIntExtra("slot", 0);
            monitor.phoneCount = MiuiTelephony.getPhoneCount();
            MetokLog.debug("onReceive SIM_STATE_CHANGED, PhoneCount " + monitor.phoneCount + ", SimState "  + simState  + ", slot " + slot);
            // A SIM state of 5 counts as ready here. The check for null keeps an existing state
            // from being replaced.
            if (MiuiTelephony.getSimStateForSlot(slot) == 5 && monitor.slotListeners.get(slot) == null) {
                MetokLog.debug("onReceive SIM_STATE_READY, add PhoneStateListener " + slot);
                monitor.slotListeners.set(slot,new SimSlotState(monitor, slot));
            }
        }
    }
}
