/*
 * Handles the "miui.action.metok.TIME_UPLOAD" broadcast and limits uploads to one per configured
 * interval, given in hours. When due, it records the run time and the next due time. On a new
 * thread, it then calls the sync manager's upload, cleanup and rescheduling, in that order.
 */
package com.xiaomi.metok.location2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.metok.Config;
import com.xiaomi.metok.MetokLog;

class UploadTimeReceiver extends BroadcastReceiver implements Runnable {
    final DataSyncManager uploader;
    UploadTimeReceiver(DataSyncManager dataSyncManager) {
        uploader= dataSyncManager;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("miui.action.metok.TIME_UPLOAD")) {
            long now = System.currentTimeMillis();
            // Converts hours to milliseconds: 24 hours gives 86,400,000.
            int interval = Config.getInstance().getUploadInterval() * 3600 * 1000;
            if (now - uploader.lastRunMillis >= interval) {
                // Updated before the thread starts, so another broadcast within the interval is
                // ignored even while this upload is still running.
                uploader.lastRunMillis = now;
                Config.getInstance().setUploadTime(now + interval);
                MetokLog.debug("start upload task");
                new Thread(this).start();
            }
        }
    }

    @Override
    public void run() {
        uploader.uploadPending();
        uploader.cleanup();
        uploader.scheduleUpload();
    }
}
