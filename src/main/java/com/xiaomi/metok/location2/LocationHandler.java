/*
 * Dispatches messages on the collector's looper. Codes 1002–1005 come from the forwarders and call
 * the matching collector method. 1000 starts a single location request, and 1001 ends it. For a
 * request, the 1001 timeout is queued before requestLocation is called, so the request is
 * cancelled after the configured timeout even if the call throws. The network provider is
 * preferred. GPS is used only when there is no current Wi-Fi, GPS use is enabled in config and the
 * GPS provider is on. If neither applies, nothing is requested and no timeout is queued.
 */
package com.xiaomi.metok.location2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.metok.Config;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.cell.CellRecord;
import com.xiaomi.metok.cell.WifiAp;

class LocationHandler extends Handler {
    final LocationCollector manager;
    public LocationHandler(LocationCollector collector, Looper looper) {
        super(looper);
        manager= collector;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1002:
                manager.onCellChanged(msg.arg1, (CellRecord) msg.obj);
                break;
            case 1003:
                manager.onWifiConnected((WifiAp) msg.obj);
                break;
            case 1004:
                manager.onWifiDisconnected((WifiAp) msg.obj);
                break;
            case 1005:
                manager.retriggerRecord();
                break;
            case 1000: //LOCATION_GPS_NLP_REQUEST
                if (manager.locationManager.isProviderEnabled("network")) {
                    MetokLog.debug("send request ");
                    this.sendEmptyMessageDelayed(1001, Config.getInstance().getNlpTimeout());
                    try {
                        // Exceptions are swallowed here. The timeout already queued above still
                        // runs and cancels the request.
                        manager.phoneState.requestLocation("network", manager, manager.mHandler.getLooper());
                    } catch (Exception e) {
                    }
                } else if (manager.currentWifi == null && Config.getInstance().isUseGps() && manager.locationManager.isProviderEnabled("gps")) {
                    MetokLog.debug("send request ");
                    this.sendEmptyMessageDelayed(1001, Config.getInstance().getGpsTimeout());
                    try {
                        manager.phoneState.requestLocation("gps", manager, manager.mHandler.getLooper());
                    } catch (Exception e) {
                    }
                }
                break;
            case 1001: //LOCATION_UPDATE_TIMEOUT
                // Drops any other queued timeouts, so one cancellation counts as one sample.
                removeMessages(1001);
                // Every timed-out request counts as a sample, and the collector's pending flags
                // are cleared before the request is cancelled.
                manager.sampleCount += 1;
                manager.pendingFlags = 0;
                manager.phoneState.cancelRequest(manager);
                MetokLog.debug("cancel request ");
                break;
            default:
                MetokLog.warn("wrong message type: " + msg.what);
        }
    }

}
