package com.xiaomi.metok.location;

import android.os.Handler;
import android.os.Message;

import com.xiaomi.metok.WifiMonitor;
import com.xiaomi.metok.Logger;

/**
 * Bound to the looper of the thread that called start(), so all three actions run on that thread.
 */
class UploadHandler extends Handler {

    final LocationUploadManager owner;

    UploadHandler(LocationUploadManager owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // connected: upload pending data
            case 100:
                owner.uploadData();
                // Stops listening once the upload has emptied the table.
                owner.unregisterIfNeeded();
                return;
            // stop listening for connection changes
            case 101:
                // The null check makes a repeated 101 harmless.
                if (owner.scanListener != null) {
                    WifiMonitor.getInstance().removeListener(owner.scanListener);
                    owner.scanListener = null;
                    return;
                }
                return;
            // retry timed out: drop stored data and stop listening
            case 102:
                owner.cleanAllData();
                // Removing first keeps a single 101 queued.
                if (owner.mHandler.hasMessages(101)) {
                    owner.mHandler.removeMessages(101);
                }
                owner.mHandler.sendEmptyMessage(101);
                return;
            default:
                Logger.logWarning("wrong message type: " + msg.what);
                return;
        }
    }
}
