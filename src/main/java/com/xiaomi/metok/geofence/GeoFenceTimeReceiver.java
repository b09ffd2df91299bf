/*
 * Handles the periodic update broadcast for GeoFenceUpdater. When enough time has passed, it runs
 * the updater's refresh on a new thread and then re-arms the alarm.
 */
package com.xiaomi.metok.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;

class GeoFenceTimeReceiver extends BroadcastReceiver implements Runnable {

    final GeoFenceUpdater updater;

    GeoFenceTimeReceiver(GeoFenceUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("miui.action.metok.TIME_UPDATE")) {
            long now = System.currentTimeMillis();
            // The configured interval is in hours and is converted to milliseconds; 24 gives
            // 86,400,000.
            long interval = MetokConfig.getInstance().getFenceUpdateInterval() * 3600 * 1000;

            // While mLastUploadTime still holds its initial 0, the first broadcast passes; a
            // broadcast that comes inside the interval is ignored.
            if (now - updater.mLastUploadTime >= interval) {
                updater.mLastUploadTime = now;
                MetokConfig.getInstance().setGeofencingUpdateTime(now + interval);
                Logger.logDebug("start update task: now " + now
                        + ", interval " + interval
                        + ", mLastUploadTime " + updater.mLastUploadTime);
                new Thread(this).start();
            }
        }
    }

    @Override
    public void run() {
        updater.update();
        updater.scheduleUpdate();
    }
}
