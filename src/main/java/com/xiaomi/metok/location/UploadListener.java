package com.xiaomi.metok.location;

import com.xiaomi.metok.CellCallback;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.model.WifiAp;

import java.util.List;

/**
 * Registered with WifiMonitor by scheduleRetry(). Each new access point becomes message 100, so
 * the upload runs on the handler's thread.
 */
class UploadListener implements CellCallback {

    final LocationUploadManager owner;

    UploadListener(LocationUploadManager owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected(WifiAp ap) {
        Logger.logDebug("onConnected");
        // The access point travels as msg.obj, but the handler does not read it.
        owner.mHandler.obtainMessage(100, ap).sendToTarget();
    }

    @Override
    public void onDisconnected(WifiAp ap) {
        Logger.logDebug("onDisconnected");
    }

    @Override
    public void onWifiScanDone(List cells, boolean isSame) {
        Logger.logDebug("onWifiScanDone");
    }
}
