package com.xiaomi.metok.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.Tracker;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.util.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts network location requests (metokCount, systemCount) and per-package local location use.
 * It saves them as hourly records in SharedPreferences and sends them to the "metok_nlp" and
 * "metok_lp" trackers.
 */
public class LocationUsageManager {
    private static LocationUsageManager instance;

    private LocationUsageReceiver usageReceiver;
    private Analytics analytics;
    private PendingIntent alarmIntent;
    SharedPreferences uploadTimePrefs;
    private Context mContext;
    private boolean mStarted;
    private SharedPreferences localLocationPrefs;
    private SharedPreferences networkPrefs;
    private SharedPreferences shutdownPrefs;

    private Object countLock;
    int metokCount = 0;
    int systemCount = 0;
    JSONObject localLocationRecord;

    /**
     * The first caller's Context is kept, and later calls ignore their argument.
     */
    public static LocationUsageManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUsageManager(context);
        }
        return instance;
    }

    /**
     * The shutdown receiver is registered here, so it is independent of start() and stop().
     */
    private LocationUsageManager(Context context) {
        this.mContext = context;
        localLocationPrefs = this.mContext.getSharedPreferences("metok_local_location", 0);
        networkPrefs = this.mContext.getSharedPreferences("network_location", 0);
        shutdownPrefs = this.mContext.getSharedPreferences("nlp_record_for_shutdown", 0);
        uploadTimePrefs = this.mContext.getSharedPreferences("upload_time", 0);
        localLocationRecord = new JSONObject();
        countLock = new Object();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        intentFilter.addAction("android.intent.action.REBOOT");
        mContext.registerReceiver(new ShutdownReceiver(this),intentFilter);
    }

    /**
     * mStarted is false after start() only when Analytics is unavailable.
     */
    public void start() {
        Logger.logDebug("LocationUsage start mStarted :" + mStarted);
        if (mStarted)
            return;
        analytics = Analytics.getInstance(mContext);
        if (analytics == null)
            return;
        mStarted = true;
        analytics.setDebugOn(false);
        // This must run before new counts arrive, since it replaces the counts and
        // localLocationRecord with the shutdown snapshot.
        checkNLPRecord();
        Intent intent = new Intent("action_statistics_nlp");
        alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        usageReceiver = new LocationUsageReceiver(this);
        mContext.registerReceiver(usageReceiver, new IntentFilter("action_statistics_nlp"));
        scheduleAlarm();
        // An upload time of 0 means none has been stored yet, so the first start records now.
        if (uploadTimePrefs.getLong("uploadTime", 0) == 0L) {
            setUploadTime(System.currentTimeMillis());
        }
    }

    public void stop() {
        Logger.logDebug("LocationUsage stop mStarted :" + mStarted);
        if (mStarted) {
            if (alarmIntent != null) {
                ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
                alarmIntent = null;
            }
            if (usageReceiver != null) {
                mContext.unregisterReceiver(usageReceiver);
                usageReceiver = null;
            }
            mStarted = false;
        }
    }

    final void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        Calendar calendarData = DeviceUtils.getNextHourCalendar();
        Logger.logDebug("setAlarm total time :" + calendarData.getTimeInMillis());
        alarmManager.set(AlarmManager.RTC, calendarData.getTimeInMillis(), alarmIntent);
    }

    // Turns counts saved before a shutdown in an earlier hour into statistics records.
    private void checkNLPRecord() {
        // With no saved snapshot, shutdownTime defaults to the current hour and takes the
        // same-hour branch.
        try {
            String shutdownTime;
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");
            String currentTime = formatter.format(calendar.getTime());
            shutdownTime = shutdownPrefs.getString("shutdownTime", currentTime);
            metokCount = shutdownPrefs.getInt("metokCount", 0);
            systemCount = shutdownPrefs.getInt("systemCount", 0);
            localLocationRecord = new JSONObject(shutdownPrefs.getString("LocalLocationRecord", "{}"));
            if (shutdownTime == null || shutdownTime.isEmpty()) {
                clearShutDownPreferences();
            } else if (currentTime.equals(shutdownTime)) {
                clearShutDownPreferences();
            } else {
                // The record ends one hour after the snapshot's hour: "D 23" ends at "D+1 00".
                calendar.setTime(formatter.parse(shutdownTime));
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                String endTime = formatter.format(calendar.getTime());
                statisticsNLP(shutdownTime, endTime);
                statisticsLocalLocation(shutdownTime, endTime);
                finishStatistics();
                clearShutDownPreferences();
            }
        } catch (Exception ex) {
            Logger.logDebugException("CheckNLPRecord e: ", ex);
        }
    }

    /**
     * The record is serialized before clearLocalRecord() empties the map it references. Reversing
     * that order would save an empty "appstatistics".
     */
    final void statisticsLocalLocation(String startTime, String endTime) {
        Logger.logDebug("statisticsLocalLocation");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("starttime", startTime);
            jsonObject.put("endtime", endTime);
            synchronized (countLock) {
                jsonObject.put("appstatistics", localLocationRecord);
                saveLocalLocation(jsonObject.toString());
                clearLocalRecord();
            }
        } catch (Exception ex) {
            Logger.logDebugException("statisticsLocalLocation e :", ex);
        }
    }

    /**
     * totalcount is the sum of the two counts, e.g. 3 + 5 = 8. Both counts are reset only after
     * the save.
     */
    final void statisticsNLP(String startTime, String endTime) {
        Logger.logDebug("statisticsNLP");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("starttime", startTime);
            jsonObject.put("endtime", endTime);
            synchronized (countLock) {
                jsonObject.put("metokcount", metokCount);
                jsonObject.put("systemcount", systemCount);
                jsonObject.put("totalcount", metokCount + systemCount);
                saveNetworkLocation(jsonObject.toString());
                resetCounts();
            }
        } catch (Exception ex) {
            Logger.logDebugException("statisticsNLP e :", ex);
        }
    }

    /**
     * The key is the current time in milliseconds, so two saves in the same millisecond overwrite
     * each other. Double quotes become single quotes here, and the upload turns every single quote
     * back into a double quote.
     */
    public void saveLocalLocation(String record) {
        long timeStamp = System.currentTimeMillis();
        if (record != null) {
            try {
                if (!record.isEmpty()) {
                    SharedPreferences.Editor editor = localLocationPrefs.edit();
                    String jsonString = record.replaceAll("\"", "'");
                    editor.putString(Long.toString(timeStamp), jsonString);
                    editor.commit();
                }
            } catch (Exception ex) {
                Logger.logDebugException("saveLocalLocation e :", ex);
            }
        }
    }

    public void saveNetworkLocation(String record) {
        long timeStamp = System.currentTimeMillis();
        if (record != null) {
            try {
                if (!record.isEmpty()) {
                    SharedPreferences.Editor editor = networkPrefs.edit();
                    String jsonString = record.replaceAll("\"", "'");
                    editor.putString(Long.toString(timeStamp), jsonString);
                    editor.commit();
                }
            } catch (Exception ex) {
                Logger.logDebugException("saveNetworkLocation e :", ex);
            }
        }
    }

    /**
     * The snapshot is stamped with the current hour, which checkNLPRecord() compares on the next
     * start. A null record throws before commit, so nothing is saved.
     */
    public void saveNLPBeforeShutdown(int metok, int system, JSONObject record) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
            String currentTime = simpleDateFormat.format(calendar.getTime());
            SharedPreferences.Editor editor = shutdownPrefs.edit();
            editor.putString("shutdownTime", currentTime);
            editor.putInt("metokCount", metok);
            editor.putInt("systemCount", system);
            editor.putString("LocalLocationRecord", record.toString());
            editor.commit();
            Logger.logDebug("shutdown, metokCount : " + metok + "  systemCount " + system + " LocalLocationRecord :" + record);
        } catch (Exception ex) {
            Logger.logDebugException("saveNLPBeforeShutdown : e :", ex);
        }
    }

    final void setUploadTime(long time) {
        try {
            SharedPreferences.Editor editor = uploadTimePrefs.edit();
            editor.putLong("uploadTime", time);
            editor.commit();
        } catch (Exception ex) {
            Logger.logDebugException("setUploadTime e :", ex);
        }
    }

    public void clearShutDownPreferences() {
        try {
            SharedPreferences.Editor editor = shutdownPrefs.edit();
            editor.clear();
            editor.commit();
        } catch (Exception ex) {
            Logger.logDebugException("clearShutDownPreferences e :", ex);
        }
    }

    public void clearLocalLocationPreferences() {
        try {
            SharedPreferences.Editor editor = localLocationPrefs.edit();
            editor.clear();
            editor.commit();
        } catch (Exception ex) {
            Logger.logDebugException("clearLocalLocationPreferences e :", ex);
        }
    }

    public void clearNLPPreferences() {
        try {
            SharedPreferences.Editor editor = networkPrefs.edit();
            editor.clear();
            editor.commit();
        } catch (Exception ex) {
            Logger.logDebugException("clearNLPPreferences e :", ex);
        }
    }

    /**
     * Leaves an empty map under countLock while still keeping the same object.
     */
    public void clearLocalLocationRecord() {
        try {
            synchronized (countLock) {
                Iterator<String> keys = localLocationRecord.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    keys.remove();
                    localLocationRecord.remove(key);
                }
            }
        } catch (Exception ex) {
            Logger.logDebugException("clearLocalLocationRecord e :", ex);
        }
    }

    /**
     * Takes comma-separated package names and adds 1 per occurrence, so "a,b,a" adds a=2 and b=1.
     * It counts nothing while usage is disabled.
     */
    public void updateLocalLocation(String packages) {
        try {
            if (MetokConfig.getInstance().isUsageEnabled()) {
                if (packages == null || packages.isEmpty()) {
                    Logger.logDebug("locallocation package name str: isEmpty or NULL");
                } else {
                    String[] names = packages.split(",");
                    synchronized (countLock) {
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
            }
        } catch (Exception ex) {
            Logger.logDebugException("updateLocalLocation e :", ex);
        }
    }

    /**
     * Adds count as given, whatever its sign.
     */
    public void updateMetokCount(int count) {
        try {
            if (MetokConfig.getInstance().isUsageEnabled()) {
                synchronized (countLock) {
                    metokCount += count;
                }
            }
        } catch (Exception ex) {
            Logger.logDebugException("updateMetokCount e :", ex);
        }
    }

    public void updateSystemCount() {
        try {
            if (MetokConfig.getInstance().isUsageEnabled()) {
                synchronized (countLock) {
                    ++systemCount;
                }
            }
        } catch (Exception ex) {
            Logger.logDebugException("updateMetokCount e :", ex);
        }
    }

    private void finishStatistics() {
        resetCounts();
        clearLocalRecord();
    }

    private void resetCounts() {
        synchronized (countLock) {
            metokCount = 0;
            systemCount = 0;
        }
    }

    private void clearLocalRecord() {
        clearLocalLocationRecord();
    }

    /**
     * Collects every stored record into "consumerApp", Base64-encodes the whole object and tracks
     * it. The stored records are cleared only after track returns. On an exception it returns
     * false and the records stay for next time.
     */
    private boolean uploadLocalLocationData() {
        Logger.logDebug("upload local location data");
        Tracker tracker = analytics.getTracker("metok_lp");
        if (tracker == null) {
            return false;
        } else {
            try {

                Map<String, ?> contents = localLocationPrefs.getAll();
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                Iterator<? extends Map.Entry<String, ?>> entries = contents.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, ?> entry = entries.next();
                    String localLocation = entry.getValue().toString();
                    if (localLocation != null && !localLocation.isEmpty()) {
                        localLocation = localLocation.replaceAll("'", "\"");
                        jsonArray.put(localLocation);
                    }
                }

                jsonObject.put("consumerApp", jsonArray);
                jsonObject.put("selfPkgVersion", DeviceUtils.getVersionName());
                jsonObject.put("timestamp", System.currentTimeMillis());
                // "spare" is the string "{}", not a nested object.
                jsonObject.put("spare", "{}");
                Logger.logDebug("uploadLocalLocationData :" + jsonObject.toString());
                tracker.track(Actions.newCustomAction().addParam("json", com.xiaomi.metok.util.CryptoUtils.encodeBase64(jsonObject.toString())));
                clearLocalLocationPreferences();
                return true;
            } catch (Exception ex) {
                Logger.logDebugException("uploadLocalLocationData e :", ex);
                return false;
            }
        }
    }

    /**
     * Each store is cleared only when its own upload returned true. A failure in one does not stop
     * the other.
     */
    final void uploadLocationUsage() {
        Logger.logDebug("upload locationUsage");
        try {
            if (uploadNLPData()) {
                clearNLPPreferences();
            }
            if (uploadLocalLocationData()) {
                clearLocalLocationPreferences();
            }
        } catch (Exception ex) {
            Logger.logDebugException("upload e :", ex);
        }
    }

    /**
     * Same pattern as uploadLocalLocationData(), under "consumerNLP". The caller clears the stored
     * records.
     */
    private boolean uploadNLPData() {
        Logger.logDebug("upload nlp data");
        Tracker tracker = analytics.getTracker("metok_nlp");
        if (tracker == null) {
            return false;
        } else {
            try {
                Map<String, ?> contents = networkPrefs.getAll();
                JSONArray nlpArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                Iterator<? extends Map.Entry<String, ?>> entries = contents.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, ?> entry = entries.next();
                    String nlpStr = entry.getValue().toString();
                    if (nlpStr != null && !nlpStr.isEmpty()) {
                        nlpStr = nlpStr.replaceAll("'", "\"");
                        nlpArray.put(nlpStr);
                    }
                }
                jsonObject.put("consumerNLP", nlpArray);
                jsonObject.put("timestamp", System.currentTimeMillis());
                Logger.logDebug("uploadNLPData :" + jsonObject.toString());
                tracker.track(Actions.newCustomAction().addParam("json", com.xiaomi.metok.util.CryptoUtils.encodeBase64(jsonObject.toString())));
                return true;
            } catch (Exception ex) {
                Logger.logDebugException("uploadNLPData e :", ex);
                return false;
            }
        }
    }
}
