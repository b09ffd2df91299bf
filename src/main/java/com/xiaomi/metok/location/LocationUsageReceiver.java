/*
 * Runs the hourly usage-statistics job on its own thread when the "action_statistics_nlp"
 * broadcast arrives. It asks the manager to record the NLP and local-location figures for the hour
 * that just ended. If at least 24 hours have passed since the stored upload time, it uploads and
 * records the new time. It always asks the manager to schedule the next alarm.
 */
package com.xiaomi.metok.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.xiaomi.metok.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class LocationUsageReceiver extends BroadcastReceiver
        implements Runnable {
    final LocationUsageManager usage;

    LocationUsageReceiver(LocationUsageManager locationUsage) {
        usage = locationUsage;
    }
    @Override
    public void run() {
        Logger.logDebug("location usage run");
        Calendar now = Calendar.getInstance();
        SimpleDateFormat hourFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH");
        String endTime = hourFormat.format(now.getTime());

        // The window covers the previous whole hour at hour resolution: at 14:35 the end reads
        // hour 14 and the start, one hour earlier, reads hour 13.
        String startTime = hourFormat.format(now.getTimeInMillis() - DateUtils.HOUR_IN_MILLIS);
        usage.statisticsNLP(startTime, endTime);
        usage.statisticsLocalLocation(startTime, endTime);

        long curtime = System.currentTimeMillis();
        // Elapsed whole hours use integer division, so 23h59m gives 23 and skips the upload. A
        // missing "uploadTime" reads as 0, which makes the elapsed time huge and uploads at once.
        if ((curtime - usage.uploadTimePrefs
                .getLong("uploadTime", 0L)) / DateUtils.HOUR_IN_MILLIS >= 24L) {
            usage.uploadLocationUsage();
            usage.setUploadTime(curtime);
        }
        // Rescheduled on every run, whether or not an upload happened.
        usage.scheduleAlarm();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("location usage onReceive");
        // onReceive runs on the main thread, so the statistics and upload work moves to a new
        // thread.
        if (intent.getAction().equals("action_statistics_nlp"))
            new Thread(this).start();
    }
}
