/*
 * Forwards each cell result to the collector's handler as message 1002, with the priority in arg1
 * and the record in obj, so LocationHandler calls onCellChanged on its looper.
 */
package com.xiaomi.metok.location2;

import com.xiaomi.metok.CellListener;
import com.xiaomi.metok.cell.CellRecord;

class LocationResultForwarder implements CellListener {
    final LocationCollector manager;
    LocationResultForwarder(LocationCollector collector) {
        manager = collector;
    }

    @Override
    public void onResult(int priority, CellRecord cell) {
        manager.mHandler.obtainMessage(1002, priority, 0, cell).sendToTarget();
    }
}
