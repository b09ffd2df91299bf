/*
 * Forwards each location mode change to the cleaner as two queued messages: 1001 for the
 * config-based clear, then 1000 for the location-off clear. The handler runs them in that order.
 */
package com.xiaomi.metok.cleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LocationModeReceiver extends BroadcastReceiver {
    final LocationCleaner owner;

    LocationModeReceiver(LocationCleaner owner) {
        this.owner = owner;
    }

    public void onReceive(Context context, Intent intent) {
        owner.requestClearAll();
        owner.handler.sendEmptyMessage(1000);
    }
}
