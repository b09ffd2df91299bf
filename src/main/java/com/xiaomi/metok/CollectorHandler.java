/*
 * Runs WifiMonitor's Wi-Fi handling on the looper passed in, so the three monitor methods execute
 * one at a time on that thread, in the order their messages arrive.
 */
package com.xiaomi.metok;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * WifiMonitor's handler: 1 scan results available, 2 Wi-Fi connected, 3 Wi-Fi disconnected.
 */
class CollectorHandler extends Handler {
    final WifiMonitor monitor;

    CollectorHandler(WifiMonitor monitor, Looper looper) {
        super(looper);
        this.monitor = monitor;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            monitor.handleWifiScanDone();
            break;
        case 2:
            monitor.handleConnectionInfo();
            break;
        case 3:
            monitor.handleDisconnected();
            break;
        // An unknown code is only logged, so a new message needs its own case here.
        default:
            Logger.logWarning("unknown wifi message " + msg.what);
            break;
        }
    }
}
