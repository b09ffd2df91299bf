/*
 * Passes each handler message to CellFenceChecker.dispatchMessage under the checker's lock, drops
 * it once the checker is stopped, and always reports it handled.
 */
package com.xiaomi.metok.geofence;

import android.os.Handler;
import android.os.Message;

class FenceHandlerCallback implements Handler.Callback {
    final CellFenceChecker checker;
    FenceHandlerCallback(CellFenceChecker checker) {
        this.checker = checker;
    }

    @Override
    public boolean handleMessage(Message msg) {
        synchronized(checker.mLock) {
            if (checker.mStarted) {
                checker.dispatchMessage(msg);
            }
        }
        return true;
    }
}
