package com.xiaomi.metok.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.metok.Logger;

/**
 * Registered by LocationUsageManager for shutdown and reboot. The counts of the current hour are
 * only in memory, so they are saved here and turned into records by checkNLPRecord on the next
 * start. The save runs on the broadcast thread, so it is done before the device goes down.
 */
class ShutdownReceiver extends BroadcastReceiver {
    final LocationUsageManager usage;

    ShutdownReceiver(LocationUsageManager locationUsage) {
        usage = locationUsage;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logDebug("location usage onReceive " + action);
        if (Intent.ACTION_SHUTDOWN.equals(action) || Intent.ACTION_REBOOT.equals(action)) {
            usage.saveNLPBeforeShutdown(usage.metokCount, usage.systemCount, usage.localLocationRecord);
        }
    }
}
