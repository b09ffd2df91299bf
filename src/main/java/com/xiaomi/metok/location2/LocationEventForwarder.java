/*
 * Turns listener callbacks into messages on the collector's handler, so the collector handles them
 * on the handler's looper rather than on the caller's thread. Wi-Fi available and unavailable
 * become 1003 and 1004 carrying the access point, and a changed Wi-Fi list becomes an empty 1005.
 */
package com.xiaomi.metok.location2;

import com.xiaomi.metok.LocationListener;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.cell.WifiAp;

import java.util.List;

class LocationEventForwarder implements LocationListener {
    final LocationCollector manager;
    LocationEventForwarder(LocationCollector collector) {
        manager = collector;
    }

    @Override
    public void onLocationAvailable(WifiAp ap) {
        this.manager.mHandler.obtainMessage(1003, ap).sendToTarget();
    }

    @Override
    public void onLocationUnavailable(WifiAp ap) {
        this.manager.mHandler.obtainMessage(1004, ap).sendToTarget();
    }

    @Override
    public void onWifiChanged(List wifis, boolean isSame) {
        // An unchanged list posts nothing, so no re-record is triggered.
        if (!isSame) {
            MetokLog.debug("new wifi available or lost");
            this.manager.mHandler.sendEmptyMessage(1005);
        }
    }
}
