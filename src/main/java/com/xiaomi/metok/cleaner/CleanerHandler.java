/*
 * Runs the cleanup work that LocationCleaner posts, on the handler's thread. Code 1000 clears data
 * only if location is off, code 1001 clears data for each disabled feature, and any other code is
 * logged as a warning.
 */
package com.xiaomi.metok.cleaner;

import android.os.Handler;
import android.os.Message;

import com.xiaomi.metok.Logger;

class CleanerHandler extends Handler {
    final LocationCleaner cleaner;

    CleanerHandler(LocationCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                cleaner.clearDataOnLocationOff();
                return;
            case 1001:
                cleaner.clearAllData();
                return;
            default:
                Logger.logWarning("wrong message type: " + msg.what);
                return;
        }
    }
}
