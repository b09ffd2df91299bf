/*
 * Runs each message from the Wi-Fi fence handler thread through WifiFenceMonitor.dispatchMessage
 * while holding the monitor's lock; because stop clears mStarted under that same lock, messages
 * handled after stop are dropped.
 */
package com.xiaomi.metok.geofence;

import android.os.Handler;
import android.os.Message;

class WifiFenceCallback implements Handler.Callback {

    final WifiFenceMonitor monitor;

    WifiFenceCallback(WifiFenceMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public boolean handleMessage(Message msg) {
        synchronized (monitor.mLock) {
            if (monitor.mStarted) {
                monitor.dispatchMessage(msg);
            }
            return true;
        }
    }
}
