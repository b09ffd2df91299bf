package com.xiaomi.metok.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;

/**
 * Handles the upload alarm. The upload runs on a new thread and the next alarm is set afterwards.
 */
class UploadTimeReceiver extends BroadcastReceiver implements Runnable {

    final LocationUploadManager owner;

    UploadTimeReceiver(LocationUploadManager owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long curTimeStamp;
        if (intent.getAction().equals("miui.action.metok.TIME_UPLOAD")) {
            curTimeStamp = System.currentTimeMillis();
            long interval = MetokConfig.getInstance().getUploadInterval() * 3600 * 1000;
            // A broadcast within one interval of the last upload does nothing, and then no new
            // alarm is set. lastUploadTime starts at 0, so the first broadcast passes.
            if (curTimeStamp - this.owner.lastUploadTime >= interval) {
                this.owner.lastUploadTime = curTimeStamp;
                // Stored before uploading so that scheduleAlarm() in run() aims one interval
                // ahead.
                MetokConfig.getInstance().setUploadTime(curTimeStamp + interval);
                Logger.logDebug("start upload task");
                new Thread(this).start();
            }
        }
    }

    @Override
    public void run() {
        this.owner.uploadData();
        // Reschedules even when uploadData() returned early for lack of Wi-Fi.
        this.owner.scheduleAlarm();
    }
}
