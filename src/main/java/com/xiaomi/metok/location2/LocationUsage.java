/*
 * Singleton that counts location usage in memory: two request counters and a JSON object mapping
 * package name to count, all guarded by one lock. On each hourly cycle, the statistics methods
 * save the current values as a JSON snapshot into SharedPreferences, keyed by save time in
 * milliseconds, then reset them. saveNlpBeforeShutdown persists unsaved counts with their hour,
 * and checkNlpRecord, run from start, restores them and flushes them if the hour has changed.
 * uploadLocationUsage sends every stored snapshot as a Base64-encoded JSON payload through an
 * analytics tracker and clears the stores that were sent. start must run first, since it creates
 * the analytics instance and the alarm intent that later calls use.
 */
package com.xiaomi.metok.location2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.Tracker;
import com.xiaomi.metok.Config;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.crypto.CipherUtils;
import com.xiaomi.metok.crypto.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationUsage {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static LocationUsage instance;

    /**
     * Broadcast intent for the hourly alarm, created in start and set to null in stop; setAlarm
     * needs it to be non-null.
     */
    private PendingIntent alarmIntent;
    private SharedPreferences localLocationPrefs;
    private SharedPreferences nlpPrefs;
    private SharedPreferences shutdownPrefs;
    /**
     * Holds the single "uploadTime" key written by setUploadTime. It is package-visible so other
     * classes in the package can read it.
     */
    SharedPreferences uploadPrefs;
    private Analytics analytics;
    private Context mContext;
    private StatisticsReceiver statisticsReceiver;
    /**
     * Makes repeated start or stop calls no-ops.
     */
    private boolean mStarted;
    /**
     * Request counts since the last snapshot; statisticsNlp saves them and resets them to zero.
     */
    int systemCount = 0;
    int metokCount = 0;
    /**
     * Maps package name to the number of times it appeared since the last snapshot.
     */
    JSONObject localLocationRecord;
    private Object lock; // guards localLocationRecord and the counters
    /**
     * Mode 0 opens the four preference files as private. The shutdown and reboot receiver is
     * registered here rather than in start, so stop leaves it registered.
     */
    private LocationUsage(Context context) {
        mContext = context;
        localLocationPrefs = mContext.getSharedPreferences("metok_local_location", 0);
        nlpPrefs = mContext.getSharedPreferences("network_location", 0);
        shutdownPrefs = mContext.getSharedPreferences("nlp_record_for_shutdown", 0);
        uploadPrefs = mContext.getSharedPreferences("upload_time", 0);
        localLocationRecord = new JSONObject();
        lock = new Object();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ACTION_SHUTDOWN");
        filter.addAction("android.intent.action.REBOOT");
        mContext.registerReceiver(new ShutdownReceiver(this), filter);
    }

    public static LocationUsage getInstance(Context context)
    {
        if (instance == null)
            instance = new LocationUsage(context);
        return instance;
    }
    public void start() {
            MetokLog.debug("LocationUsage start mStarted :" + mStarted);
            // If Analytics.getInstance returns null, nothing is set up and mStarted stays false,
            // so a later start tries again.
            if (!mStarted) {
                analytics = Analytics.getInstance(mContext);
                if (analytics != null) {
                    analytics.setDebugOn(false);
                    // Leftover counts saved at shutdown are restored and flushed before the new
                    // hourly alarm is set.
                    checkNlpRecord();
                    Intent intent = new Intent("action_statistics_nlp");
                    alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                    statisticsReceiver = new StatisticsReceiver(this);
                    mContext.registerReceiver(statisticsReceiver, new IntentFilter("action_statistics_nlp"));
                    setAlarm();
                    // Only on the first ever start, when no upload time is stored: now becomes the
                    // upload time, so the 24-hour count starts here rather than at zero.
                    if (0L == uploadPrefs.getLong("uploadTime", 0L))
                        setUploadTime(System.currentTimeMillis());
                    mStarted = true;
                }
            }
    }
    public void stop() {
            MetokLog.debug("LocationUsage stop mStarted :" + mStarted);
            // Stopping cancels the alarm and unregisters the statistics receiver, but keeps the
            // in-memory counts and the stored snapshots.
            if (mStarted) {
                if (alarmIntent != null) {
                    AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(alarmIntent);
                    alarmIntent = null;
                }
                if (statisticsReceiver != null) {
                    mContext.unregisterReceiver(statisticsReceiver);
                    statisticsReceiver = null;
                }
                mStarted = false;
            }
    }

    /**
     * One-shot RTC alarm at the next hour; StatisticsReceiver.run calls this again to keep
     * the hourly cycle going.
     */
    final void setAlarm()
    {
        Calendar calendar = DeviceInfo.getNextHourCalendar();
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        MetokLog.debug("setAlarm total time :" + calendar.getTimeInMillis());
        // RTC does not wake the device; the alarm is delivered when the device is next awake.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * Restores counters and the package record saved by saveNlpBeforeShutdown, overwriting the
     * in-memory values. If they were saved in an earlier hour, it saves them as a snapshot for
     * that hour and resets them. If they were saved in the current hour, they stay in memory and
     * keep accumulating.
     */
    private void checkNlpRecord()
    {
        try {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");
        String currentTime = formatter.format(calendar.getTime());
        // With no saved time, the default is the current hour, so the comparison below matches and
        // nothing is flushed; only the clear runs.
        String shutdownTime = shutdownPrefs.getString("shutdownTime", currentTime);
        metokCount = shutdownPrefs.getInt("metokCount", 0);
        systemCount = shutdownPrefs.getInt("systemCount", 0);
        localLocationRecord = new JSONObject(shutdownPrefs.getString("LocalLocationRecord", "{}"));

        if ((shutdownTime != null) && (!shutdownTime.isEmpty())) {
            if (!currentTime.equals(shutdownTime)) {
                // The end time joins the date part and hour part of shutdownTime without the space
                // and appends "1".
                String endTime=shutdownTime.split(" ")[0]+shutdownTime.split(" ")[1]+"1";
                statisticsNlp(shutdownTime,endTime);
                statisticsLocalLocation(shutdownTime, endTime);
                resetStatistics();
            }
            // Cleared in every branch, so the same saved counts are not restored again on the next
            // start.
            clearShutdownPreferences();
        }
        else {
            clearShutdownPreferences();
        }
        } catch (Exception ex) {
            // Any exception, such as malformed saved JSON, skips the rest, including the clearing.
            MetokLog.debugWithException("CheckNLPRecord e: ", ex);
        }
    }
    /**
     * Snapshots the package record with its time window, then empties it. Serialisation happens
     * before the reset and inside the lock, because the snapshot holds the record object itself.
     * Clearing it first would save an empty object, and an update between the two steps would be
     * lost.
     */
    final void statisticsLocalLocation(String startTime, String endTime) {
        MetokLog.debug("statisticsLocalLocation");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("starttime", startTime);
            jsonObject.put("endtime", endTime);
            synchronized (lock) {
                jsonObject.put("appstatistics", localLocationRecord);
                saveLocalLocation(jsonObject.toString());
                resetLocalRecord();
            }
        } catch (Exception ex) {
            MetokLog.debugWithException("statisticsLocalLocation e :", ex);
        }
    }
    /**
     * Snapshots both counters and their sum, then zeroes them under the same lock hold. For
     * example, metok 3 and system 2 save totalcount 5. resetCounts takes the lock again, which
     * Java allows on the same thread.
     */
    final void statisticsNlp(String startTime, String endTime) {
        MetokLog.debug("statisticsNLP");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("starttime", startTime);
            jsonObject.put("endtime", endTime);
            synchronized (lock) {
                jsonObject.put("metokcount", metokCount);
                jsonObject.put("systemcount", systemCount);
                jsonObject.put("totalcount", metokCount + systemCount);
                saveNetworkLocation(jsonObject.toString());
                resetCounts();
            }
        } catch (Exception ex) {
            MetokLog.debugWithException("statisticsNLP e :", ex);
        }
    }
    /**
     * The key is the current time in milliseconds, so two saves in the same millisecond keep only
     * the second. Double quotes are stored as single quotes; the upload methods turn them back.
     */
    public void saveLocalLocation(String record) {
        long timeStamp= System.currentTimeMillis();
        if(record != null&&!record.isEmpty()){
            try {
                SharedPreferences.Editor editor = localLocationPrefs.edit();
                editor.putString(Long.toString(timeStamp), record.replaceAll("\"", "'"));
                // commit writes synchronously, so the snapshot is on disk before the in-memory
                // values are reset.
                editor.commit();
            } catch (Exception ex) {
                MetokLog.debugWithException("saveLocalLocation e :", ex);
            }
        }

    }
    /**
     * Same storage scheme as saveLocalLocation, but for the network-location snapshots.
     */
    public void saveNetworkLocation(String record) {
        long timeStamp= System.currentTimeMillis();
        if(record != null&&!record.isEmpty()){
            try {
                SharedPreferences.Editor editor = nlpPrefs.edit();
                editor.putString(Long.toString(timeStamp), record.replaceAll("\"", "'"));
                editor.commit();
            } catch (Exception ex) {
                MetokLog.debugWithException("saveNetworkLocation e :", ex);
            }
        }
    }
    /**
     * Saves the current hour, both counters and the package record for checkNlpRecord to restore.
     * A null record throws before commit, so nothing is written.
     */
    public void saveNlpBeforeShutdown(int metok, int system, JSONObject record) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");
            String currentTime = formatter.format(calendar.getTime());

            SharedPreferences.Editor editor = shutdownPrefs.edit();
            editor.putString("shutdownTime", currentTime);
            editor.putInt("metokCount", metok);
            editor.putInt("systemCount", system);
            editor.putString("LocalLocationRecord", record.toString());
            editor.commit();
            MetokLog.debug("shutdown, metokCount : " + metok + "  systemCount " + system + " LocalLocationRecord :" + record);
        } catch (Exception ex) {
            MetokLog.debugWithException("saveNLPBeforeShutdown : e :", ex);
        }
    }
    final void setUploadTime(long time) {
        try {
            SharedPreferences.Editor editor = uploadPrefs.edit();
            editor.putLong("uploadTime", time);
            editor.commit();
        } catch (Exception ex) {
            MetokLog.debugWithException("setUploadTime e :", ex);
        }
    }
    /**
     * Removes every saved shutdown key, so checkNlpRecord sees no saved time on its next run.
     */
    public void clearShutdownPreferences() {
        try {
            SharedPreferences.Editor editor = shutdownPrefs.edit();
            editor.clear();
            editor.commit();
        } catch (Exception ex) {
            MetokLog.debugWithException("clearShutDownPreferences e :", ex);
        }
    }
    public void clearLocalLocationPreferences() {
        try {
            SharedPreferences.Editor editor = localLocationPrefs.edit();
            editor.clear();
            editor.commit();
        } catch (Exception ex) {
            MetokLog.debugWithException("clearLocalLocationPreferences e :", ex);
        }
    }
    public void clearNlpPreferences() {
        try {
            SharedPreferences.Editor editor = nlpPrefs.edit();
            editor.clear();
            editor.commit();
        } catch (Exception ex) {
            MetokLog.debugWithException("clearNLPPreferences e :", ex);
        }
    }
    /**
     * Empties the existing record object in place under the lock, rather than replacing it.
     */
    public void clearLocalLocationRecord() {
        try {
                synchronized (lock) {
                    Iterator<String> keys = localLocationRecord.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        keys.remove();
                        localLocationRecord.remove(key);
                    }
                }
        } catch (Exception ex) {
            MetokLog.debugWithException("clearLocalLocationRecord e :", ex);
        }
    }
    /**
     * packages is a comma-separated list of package names; each occurrence adds one to that
     * package's count, so a name repeated in the list counts more than once.
     */
    public void updateLocalLocation(String packages) {
        try {
            // When the usage feature is off in Config, calls are ignored entirely, with no
            // counting and no logging.
            if (Config.getInstance().isFeatureUsage())
                if ((packages == null) || (packages.isEmpty())) {
                    MetokLog.debug("locallocation package name str: isEmpty or NULL");
                } else {
                    // For example, "a,b,a" adds 2 to a and 1 to b, creating keys that are not yet
                    // present with the value 1.
                    String[] names = packages.split(",");
                    synchronized(lock) {
                        for (int i = 0; i < names.length; i++) {
                            if (localLocationRecord.has(names[i])) {
                                int count = localLocationRecord.getInt(names[i]);
                                localLocationRecord.put(names[i], count + 1);
                            } else {
                                localLocationRecord.put(names[i], 1);
                            }
                        }
                    }

                }
        } catch (Exception ex) {
            MetokLog.debugWithException("updateLocalLocation e :", ex);
        }
    }
    /**
     * Adds the given amount under the lock, only when the usage feature is enabled.
     */
    public void addMetokCount(int count) {
        try {
            if (Config.getInstance().isFeatureUsage())
                synchronized(lock) {
                    metokCount += count;
                }
        } catch (Exception ex) {
            MetokLog.debugWithException("updateMetokCount e :", ex);
        }
    }
    /**
     * Counts one request under the lock, only when the usage feature is enabled.
     */
    public void incrementSystemCount() {
        try {
            if (Config.getInstance().isFeatureUsage())
                synchronized(lock) {
                    systemCount += 1;
                }
        } catch (Exception ex) {
            MetokLog.debugWithException("updateMetokCount e :", ex);
        }
    }
    /**
     * Clears both counters and the package record; checkNlpRecord uses it after flushing restored
     * values.
     */
    private void resetStatistics() {
        resetCounts();
        resetLocalRecord();
    }
    private void resetCounts() {
        synchronized(lock) {
            metokCount = 0;
            systemCount = 0;
        }
    }
    private void resetLocalRecord() {
        clearLocalLocationRecord();
    }
    /**
     * analytics must already be set by start. A null "metok_lp" tracker returns false and leaves
     * the stored snapshots for a later attempt. The payload holds every stored snapshot with
     * double quotes restored, plus the version code, the send time and a "spare" field. It is
     * Base64-encoded and sent as the "json" parameter.
     */
    private boolean uploadLocalLocationData() {
        MetokLog.debug("upload local location data");
        Tracker tracker = analytics.getTracker("metok_lp");
        if (tracker == null)
            return false;
        try {
            Map<String, ?> contents = localLocationPrefs.getAll();
            JSONArray jsonArray = new JSONArray();
            Iterator<? extends Map.Entry<String, ?>> entries = contents.entrySet().iterator();
            String record;
            while (entries.hasNext()) {
                Map.Entry<String, ?> entry = entries.next();
                // getAll gives no ordering guarantee, so the array is not necessarily in time
                // order.
                record = entry.getValue().toString();
                if ((record != null) && (!record.isEmpty()))
                    jsonArray.put(record.replaceAll("'", "\""));
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("consumerApp", jsonArray);
            jsonObject.put("selfPkgVersion", DeviceInfo.getVersionCode());
            jsonObject.put("timestamp", System.currentTimeMillis());
            jsonObject.put("spare", "{}");

            MetokLog.debug("uploadLocalLocationData :" + jsonObject.toString());

            tracker.track(Actions.newCustomAction().addParam("json", CipherUtils.encodeBase64(jsonObject.toString())));
            // The store is cleared only after track returns without throwing; any exception keeps
            // it and returns false.
            clearLocalLocationPreferences();
            return true;
        } catch (Exception ex) {
            MetokLog.debugWithException("uploadLocalLocationData e :", ex);
            return false;
        }
    }

    /**
     * The two uploads are independent. Each store is cleared only when its own upload returns
     * true, so a failed upload keeps its data for the next run.
     */
    final void uploadLocationUsage()
    {
            MetokLog.debug("upload locationUsage");
        try {
            if (uploadNlpData())
                clearNlpPreferences();
            if (uploadLocalLocationData())
                clearLocalLocationPreferences();
        } catch (Exception ex) {
            MetokLog.debugWithException("upload e :", ex);
        }

    }
    /**
     * Same payload shape as uploadLocalLocationData, using the "metok_nlp" tracker and the
     * "consumerNLP" key. Unlike that method, it leaves clearing to the caller.
     */
    private boolean uploadNlpData() {
        MetokLog.debug("upload nlp data");
        Tracker tracker = analytics.getTracker("metok_nlp");
        if (tracker == null)
            return false;
        try {
            Map<String, ?> contents = nlpPrefs.getAll();
            JSONArray jsonArray = new JSONArray();
            Iterator<? extends Map.Entry<String, ?>> entries = contents.entrySet().iterator();
            String record;
            while (entries.hasNext()) {
                Map.Entry<String, ?> entry = entries.next();
                record = entry.getValue().toString();
                if ((record != null) && (!record.isEmpty()))
                    jsonArray.put(record.replaceAll("'", "\""));
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("consumerNLP", jsonArray);
            jsonObject.put("timestamp", System.currentTimeMillis());

            MetokLog.debug("uploadNLPData :" + jsonObject.toString());

            tracker.track(Actions.newCustomAction().addParam("json", CipherUtils.encodeBase64(jsonObject.toString())));
            return true;
        } catch (Exception ex) {
            MetokLog.debugWithException("uploadNLPData e :", ex);
        }
        return false;
    }
}
