/*
 * Delivers each message from CellFence's handler thread into its state machine while holding the
 * fence's lock, and drops messages once the fence has stopped.
 */
package com.xiaomi.metok.fence;

import android.os.Handler;
import android.os.Message;

class CellFenceCallback implements Handler.Callback {
    final CellFence cellFence;

    CellFenceCallback(CellFence instance) {
        cellFence = instance;
    }

    @Override
    public boolean handleMessage(Message msg) {
        synchronized(cellFence.mLock) {
            if (cellFence.mStarted) {
                cellFence.dispatchMessage(msg);
            }
        }

        return true;
    }
}
