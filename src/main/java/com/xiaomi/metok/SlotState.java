package com.xiaomi.metok;

import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.util.MiuiTelephonyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Telephony state of one SIM slot. It listens to its slot and posts every change to the
 * monitor's handler with the slot as arg1: 1 cell location, 2 service state, 4 signal strength in
 * dBm as arg2. latestCell is the newest cell and previousCell the one before it; cells holds the
 * serving cell followed by its neighbours.
 */
class SlotState extends PhoneStateListener {
	final CellMonitor monitor;
	final int slot;
	boolean simReady;
	CellRecord latestCell;
	CellRecord previousCell;
	long lastUpdateTime;
	int signalDbm;
	List cells;

	SlotState(CellMonitor monitor, int slot) {
		this.monitor = monitor;
		this.slot = slot;
		cells = new ArrayList();
		simReady = (MiuiTelephonyUtils.getSimStateForSlot(slot) == TelephonyManager.SIM_STATE_READY);
		MiuiTelephonyUtils.listenForSlot(slot, this, PhoneStateListener.LISTEN_CELL_LOCATION
				| PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		monitor.mHandler.obtainMessage(1, slot, 0, location).sendToTarget();
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		monitor.mHandler.obtainMessage(2, slot, 0, serviceState).sendToTarget();
	}

	/**
	 * The first reported signal, that of the serving radio, gives the dBm. A strength without any
	 * valid signal posts nothing.
	 */
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		List strengths = signalStrength.getCellSignalStrengths();
		if (!strengths.isEmpty()) {
			monitor.mHandler.obtainMessage(4, slot, ((CellSignalStrength) strengths.get(0)).getDbm())
					.sendToTarget();
		}
	}
}
