/*
 * Tracks the serving cell of each SIM slot and reports it to SlotCallback listeners. A singleton
 * built by init registers a SIM-state receiver and a handler on the application's worker looper,
 * and start then creates one SlotState per slot. Phone-state events enter through
 * handleServiceState and handleCellLocation. These update each SlotState's simReady flag,
 * latestCell, previousCell and cell list, and handleCellLocation then calls every listener.
 * getCellInfo asks the telephony utility for the platform's cell list first and falls back to that
 * stored history.
 */
package com.xiaomi.metok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.util.MiuiTelephonyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CellMonitor {
    /**
     * Slot count read once at construction, while getPhoneCount queries again on each call, so the
     * two can differ.
     */
    int phoneCount;
	private List listeners;
    /**
     * Indexed by slot id and pre-filled with two null entries so start can set(i) without growing
     * the list; a null entry means that slot has no SlotState yet.
     */
    List<SlotState> slotStates;
	private Context mContext;
	private BroadcastReceiver mReceiver;
	private static CellMonitor instance;
	Handler mHandler;
	private boolean mStarted;
	static {
		instance = null;
	}

	public static CellMonitor getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the monitor and later calls ignore their context; getInstance
	 * returns null until this has run.
	 */
	public static void init(Context context){
		if(instance == null){
			instance = new CellMonitor(context);
		}
	}

	/**
	 * MetokApplication's handler must already exist, because the PhoneStateHandler is bound to its
	 * looper; the SIM-state receiver is registered here, before start is ever called.
	 */
	private CellMonitor(Context context) {
		mReceiver = new SimStateReceiver(this);
		mStarted = false;
		mHandler = null;
		this.mContext = context;
		listeners = new ArrayList();
		phoneCount = MiuiTelephonyUtils.getPhoneCount();
		Logger.logDebug("cellMonitor init, phoneCount " + phoneCount);
		slotStates = new ArrayList<SlotState>();
		slotStates.add(0, null);
		slotStates.add(1, null);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SIM_STATE_CHANGED");
		this.mContext.registerReceiver(mReceiver, filter);
		if (mHandler == null) {
			mHandler = new PhoneStateHandler(this, MetokApplication.getInstance().getHandler().getLooper());
		}
	}

	/**
	 * mStarted is set before the phone-count check, so a start that finds zero slots is not
	 * retried by a later call. Slots that already have a SlotState keep it.
	 */
	public synchronized void start() {
		if (mStarted) {
			Logger.logError("start CellMonitor return , cause already Started");
		} else {
			mStarted = true;
			if (phoneCount == 0) {
				Logger.logError("start CellMonitor return , cause phonecount 0 ");
				return;
			} else {
				for (int i = 0; i < phoneCount; i++) {
					if (slotStates.get(i) == null) {
						Logger.logDebug("start CellMonitor add PhoneStateListener " + i);
						slotStates.set(i, new SlotState(this, i));
					}
				}
				return;
			}
		}
	}

	/**
	 * The callback is added under the list lock, then message 3 with the callback as obj is posted
	 * to mHandler on the worker looper.
	 */
	public void addListener(SlotCallback scb) {
		synchronized (listeners) {
			listeners.add(scb);
		}
		if (mHandler != null) {
			mHandler.obtainMessage(3, scb).sendToTarget();
		}
	}

	/**
	 * Replays stored state to one callback. Only slots with a SlotState, a ready SIM and a
	 * non-null latestCell are reported, so a new listener may get no call at all.
	 */
	void notifyCurrentCell(SlotCallback scb) {
		if (scb != null) {
			for (int i = 0; i < phoneCount; i++) {
				if (slotStates.get(i) != null && slotStates.get(i).simReady && slotStates.get(i).latestCell != null) {
					scb.onSlotChanged(i, slotStates.get(i).latestCell);
				}
			}

		}
	}

	public void removeListener(SlotCallback scb) {
		synchronized (listeners) {
			listeners.remove(scb);
		}
	}

	public int getPhoneCount() {
		return MiuiTelephonyUtils.getPhoneCount();
	}

	/**
	 * Returns the dBm value kept in the slot's SlotState, or 0 when the slot has no state yet.
	 */
	public int getSignalLevel(int slotId) {
		return  slotStates.get(slotId) != null ? slotStates.get(slotId).signalDbm : 0;
	}

	/**
	 * Returns null if slotId >= phoneCount or the SIM is not ready. If the platform list is empty,
	 * or none of its cells is registered and parseable, this falls back to latestCell, then to
	 * previousCell.
	 */
	public CellRecord getCellInfo(int slotId) {
		CellRecord record = null;
		if (slotId < phoneCount && isSimReady(slotId)) {
			List cellInfos = MiuiTelephonyUtils.getAllCellInfoForSlot(slotId);

			// The fallback returns the stored latestCell or previousCell object itself, so the
			// signal correction below also writes into the slot's history.
			if(cellInfos == null || cellInfos.isEmpty()){
				if (slotStates.get(slotId) != null) {
					record = slotStates.get(slotId).latestCell;
				}
				if (record == null) {
					record = getLastCell(slotId);
				}
				Logger.logDebug("getCurrentCell return null or size=0");
				// Example: a stored strength of 5 dBm is outside -150..0 and becomes the
				// listener's signalDbm, or 0 when the slot has no state.
				if(record !=null && (record.signalStrength < -150 || record.signalStrength > 0)){
					record.signalStrength = getSignalLevel(slotId);
				}
				return record;
			}

			Logger.logDebug("getAllCellInfo size="+cellInfos.size());

			for(Object item : cellInfos){
				CellInfo cellInfo = (CellInfo)item;

				if(!cellInfo.isRegistered())
					continue;

				record = CellRecord.fromCellInfo(slotId,cellInfo);
				if(record != null){
					break;
				}else{
					Logger.logWarning("parse CellInfo error");
				}
			}

			if (record == null) {
				if (slotStates.get(slotId) != null) {
					record = slotStates.get(slotId).latestCell;
				}
				if (record == null) {
					record = getLastCell(slotId);
				}
			}

			// a signal strength outside -150..0 dBm is replaced by the listener's value
			if(record !=null && (record.signalStrength < -150 || record.signalStrength > 0)){
				record.signalStrength = getSignalLevel(slotId);
			}
		}
		return record;
	}

  	/**
  	 * Unlike getCellInfo, this keeps every parseable entry, registered or not, and checks neither
  	 * SIM readiness nor phoneCount.
  	 */
  	public List getAllCells(int slotId) {
         List records = new ArrayList();
         List cellInfos = MiuiTelephonyUtils.getAllCellInfoForSlot(slotId);
         if (cellInfos.isEmpty()) {
              cellInfos = MiuiTelephonyUtils.getAllCellInfoForSlot(slotId);
         }

         for (Iterator iterator = cellInfos.iterator(); iterator.hasNext();) {
              CellInfo cellInfo = (CellInfo) iterator.next();
              CellRecord record = CellRecord.fromCellInfo(slotId, cellInfo);
              if (record != null) {
                   records.add(record);
              }
         }

         return records;
    }

	/**
	 * Counts over getPhoneCount(), queried afresh, not the phoneCount field. Each isSimReady call
	 * may also set a slot's simReady flag.
	 */
	public int getActiveSimCount() {
		int count = 0;
		for (int i = 0; i < getPhoneCount(); i++) {
			if (isSimReady(i)) {
				count++;
			}
		}
		Logger.logDebug("active sim count: " + count);
		return count;
	}

	/**
	 * A ready SIM also marks the slot's SlotState ready. This method never sets simReady back to
	 * false.
	 */
	public boolean isSimReady(int slotId) {
		int simState = MiuiTelephonyUtils.getSimStateForSlot(slotId);
		boolean ready = (simState == TelephonyManager.SIM_STATE_READY);
		if (simState == TelephonyManager.SIM_STATE_READY) {
			if (slotStates.get(slotId) != null) {
				slotStates.get(slotId).simReady = true;
			}
		}

		Logger.logDebug("isSimReady simState " + simState + ", isSimReady " + ready);
		return ready;
	}

	/**
	 * Shifts the history: previousCell takes latestCell, and latestCell takes the new cell.
	 */
	private void updateCell(int slotId, CellRecord cell) {
		// The slot must already have a SlotState here.
		if (slotStates.get(slotId).latestCell == null) {
			Logger.logDebug(
					String.format("CellLocationChanged:CurrentCell=null,slot=%d, oldCell=null", slotId));
		} else {
			Logger.logDebug(String.format("CellLocationChanged:CurrentCell!=null,slot=%d", slotId));
		}

		// DURATION must be stamped before previousCell is overwritten. It is whole seconds since
		// its timestamp, e.g. 90500 ms gives 90.
		if (slotStates.get(slotId).previousCell != null) {
			slotStates.get(slotId).previousCell.DURATION = (int) (System
					.currentTimeMillis() - slotStates.get(slotId).previousCell.timestamp)
					/ 1000;
		}
		slotStates.get(slotId).previousCell = slotStates.get(slotId).latestCell;
		slotStates.get(slotId).latestCell = cell;
		slotStates.get(slotId).lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * This is the cell that the most recent updateCell replaced. It is null until two distinct
	 * cells have been seen, or when the slot has no state.
	 */
	public CellRecord getLastCell(int slotId) {
		return  slotStates.get(slotId) != null ? slotStates.get(slotId).previousCell : null;
	}

	/**
	 * Precondition: the slot's cell list already starts with the serving cell, because each
	 * neighbour is built from element 0. handleCellLocation adds that cell just before calling
	 * here.
	 */
	private void handleNeighboringCells(int slotId, List cellInfoList) {
		List cellList = slotStates.get(slotId).cells;
		CellRecord cell = (CellRecord) cellList.get(0);
		if (cellInfoList != null) {
			Iterator iterator = cellInfoList.iterator();
			while (iterator.hasNext()) {
				CellRecord neighbour = CellRecord.fromNeighboringCell(cell, (NeighboringCellInfo) iterator.next());
				if (neighbour != null) {
					cellList.add(neighbour);
				}
			}
		}

		// handleCellLocation shifts the history once, after the neighbours are added.
		Logger.logDebug("neighboring cells: " + (cellList.size() - 1));
	}

	/**
	 * In service, latestCell is refreshed directly, without shifting the history through
	 * updateCell.
	 */
	void handleServiceState(int slotId, ServiceState serviceState) {
		// Out of service clears only simReady and keeps latestCell, so notifyCurrentCell skips the
		// slot until service returns. In service, getCellInfo may return null and so clear
		// latestCell.
		if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
			slotStates.get(slotId).simReady = true;
			slotStates.get(slotId).latestCell = getCellInfo(slotId);
		} else {
			slotStates.get(slotId).simReady = false;
		}
	}

	/**
	 * Cell lists and history change only when the cell key differs from latestCell. Neighbours
	 * are queried only below API 23. Listeners are notified on every call, even when the location
	 * did not parse or did not change.
	 */
	void handleCellLocation(int slotId, CellLocation cellLocation) {
		CellRecord record = CellRecord.fromCellLocation(slotId, cellLocation);
		if (record != null) {
			// The signal comes from the SlotState's stored listener value, not from the location,
			// so it is 0 when the slot has no state.
			record.signalStrength = getSignalLevel(slotId);
			List neighbours = null;
			if (Build.VERSION.SDK_INT < 23) {
				neighbours = MiuiTelephonyUtils.getNeighboringCellInfoForSlot(slotId);
			}

			List cellList = slotStates.get(slotId).cells;
			if (slotStates.get(slotId).latestCell == null
					|| !record.toCellKey()
							.equals(slotStates.get(slotId).latestCell.toCellKey())) {
				// On a key change the list is rebuilt with the new serving cell first, which
				// handleNeighboringCells relies on.
				cellList.clear();
				cellList.add(record);
				if (neighbours != null && neighbours.size() > 0) {
					handleNeighboringCells(slotId, neighbours);
					neighbours.clear();
				}
				record.setRegistered(true);
				updateCell(slotId, record);
			}
		}

		// Each listener receives latestCell. That is the new record only when the key changed;
		// otherwise it is the earlier cell, or null if none was stored.
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((SlotCallback) it.next()).onSlotChanged(slotId,
					slotStates.get(slotId).latestCell);
		}
	}

	public boolean isCdmaPhone(int slotId) {
		return MiuiTelephonyUtils.getPhoneTypeForSlot(slotId) == TelephonyManager.PHONE_TYPE_CDMA;
	}
}
