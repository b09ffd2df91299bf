/*
 * Reacts to SIM state broadcasts by refreshing the monitor's phone count and, once a slot's SIM is
 * ready, storing a new SlotState for that slot in the monitor's shared slotStates.
 */
package com.xiaomi.metok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.xiaomi.metok.util.MiuiTelephonyUtils;

class SimStateReceiver extends BroadcastReceiver {
    final CellMonitor monitor;

    SimStateReceiver(CellMonitor cellMonitor) {
        monitor = cellMonitor;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
            String simState = intent.getStringExtra("ss");
            // The slot falls back to 0 when the broadcast carries no slot extra.
            int slot = intent.getIntExtra("slot", 0);
            monitor.phoneCount = MiuiTelephonyUtils.getPhoneCount();
            // The ss extra is only logged; readiness below is queried per slot from
            // MiuiTelephonyUtils instead.
            Logger.logDebug("onReceive SIM_STATE_CHANGED, PhoneCount " + monitor.phoneCount + ", SimState "  + simState  + ", slot " + slot);
            // The check for null keeps an existing state from being replaced.
            if (MiuiTelephonyUtils.getSimStateForSlot(slot) == TelephonyManager.SIM_STATE_READY && monitor.slotStates.get(slot) == null) {
                Logger.logDebug("onReceive SIM_STATE_READY, add PhoneStateListener " + slot);
                monitor.slotStates.set(slot,new SlotState(monitor, slot));
            }
        }
    }
}
