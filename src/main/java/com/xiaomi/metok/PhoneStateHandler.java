package com.xiaomi.metok;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.ServiceState;

/**
 * CellMonitor's handler. Messages 1, 2 and 4 come from a SlotState with the slot as arg1: 1 cell
 * location, 2 service state, 4 signal strength in dBm as arg2. Message 3 carries a newly added
 * SlotCallback, which is told the current cells.
 */
class PhoneStateHandler extends Handler {
	final CellMonitor monitor;

	PhoneStateHandler(CellMonitor monitor, Looper looper) {
		super(looper);
		this.monitor = monitor;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			monitor.handleCellLocation(msg.arg1, (CellLocation) msg.obj);
			break;
		case 2:
			monitor.handleServiceState(msg.arg1, (ServiceState) msg.obj);
			break;
		case 3:
			monitor.notifyCurrentCell((SlotCallback) msg.obj);
			break;
		case 4:
			Logger.logDebug("signal strength changed, slot " + msg.arg1 + ", dbm " + msg.arg2);
			monitor.slotStates.get(msg.arg1).signalDbm = msg.arg2;
			break;
		default:
			Logger.logWarning("unknown phone state message " + msg.what);
			break;
		}
	}
}
