package com.xiaomi.metok;

import com.xiaomi.metok.model.CellRecord;

/**
 * Cell callbacks of CellMonitor: the current cell of a SIM slot, which may be null.
 */
public interface SlotCallback {

	void onSlotChanged(int slotId, CellRecord cell);
}
