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

/**
 * Process-wide singleton that counts location requests per hour, keeps those counts in
 * SharedPreferences across shutdown, and uploads the stored hourly records through Analytics.
 */
public class LocationUsage {
    private static LocationUsage instance;

    private PendingIntent alarmIntent;
    private SharedPreferences localLocationPrefs;
    private SharedPreferences nlpPrefs;
    private SharedPreferences shutdownPrefs;
    SharedPreferences uploadPrefs;
    private Analytics analytics;
    private Context mContext;
    private StatisticsReceiver statisticsReceiver;
    private boolean mStarted;
    int systemCount = 0;
    int metokCount = 0;
    JSONObject localLocationRecord;
    /**
     * The counters and localLocationRecord are also read outside this lock by statisticsNlp,
     * statisticsLocalLocation and the shutdown path.
     */
    private Object lock; // guards localLocationRecord and the counters
    /**
     * Registers the shutdown/reboot receiver at once, so counts can be saved even if start() is
     * never called.
     */
    private LocationUsage(Context paramContext) {
        mContext = paramContext;
        localLocationPrefs = mContext.getSharedPreferences("metok_local_location", 0);
        nlpPrefs = mContext.getSharedPreferences("network_location", 0);
        shutdownPrefs = mContext.getSharedPreferences("nlp_record_for_shutdown", 0);
        uploadPrefs = mContext.getSharedPreferences("upload_time", 0);
        localLocationRecord = new JSONObject();
        lock = new Object();
        IntentFilter localIntentFilter = new IntentFilter();
        // On shutdown or reboot the in-memory counts go to shutdownPrefs, and checkNlpRecord
        // restores them on the next start.
        localIntentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        localIntentFilter.addAction("android.intent.action.REBOOT");
        mContext.registerReceiver(new ShutdownReceiver(this), localIntentFilter);
    }

    /**
     * Lazily creates the single instance; the first caller's Context is kept for the life of the
     * process.
     */
    public static LocationUsage getInstance(Context paramContext)
    {
        if (instance == null)
            instance = new LocationUsage(paramContext);
        return instance;
    }
    /**
     * Does nothing while already started, or when Analytics.getInstance returns null; in that case
     * mStarted stays false, so a later call tries again.
     */
    public void start() {
            MetokLog.debug("LocationUsage start mStarted :" + mStarted);
            if (!mStarted) {
                analytics = Analytics.getInstance(mContext);
                if (analytics != null) {
                    analytics.setDebugOn(false);
                    // Restores the counts saved at shutdown before the hourly alarm can fire and
                    // reset them.
                    checkNlpRecord();
                    Intent localIntent = new Intent("action_statistics_nlp");
                    // The alarm and the receiver share the "action_statistics_nlp" action, so each
                    // alarm firing reaches StatisticsReceiver.
                    alarmIntent = PendingIntent.getBroadcast(mContext, 0, localIntent, 0);
                    statisticsReceiver = new StatisticsReceiver(this);
                    mContext.registerReceiver(statisticsReceiver, new IntentFilter("action_statistics_nlp"));
                    setAlarm();
                    // Sets the upload clock only on the first start, so the 24-hour upload wait
                    // counts from then, not from each restart.
                    if (0L == uploadPrefs.getLong("uploadTime", 0L))
                        setUploadTime(System.currentTimeMillis());
                    mStarted = true;
                }
            }
    }
    /**
     * Cancels the pending alarm and unregisters the statistics receiver; the shutdown receiver
     * registered in the constructor stays registered.
     */
    public void stop() {
            MetokLog.debug("LocationUsage stop mStarted :" + mStarted);
            if (mStarted) {
                if (alarmIntent != null) {
                    AlarmManager localAlarmManager = (AlarmManager)mContext.getSystemService("alarm");
                    localAlarmManager.cancel(alarmIntent);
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
     * One-shot RTC_WAKEUP alarm at the next hour; StatisticsReceiver.run calls this again to keep
     * the hourly cycle going.
     */
    final void setAlarm()
    {
        Calendar localCalendar = DeviceInfo.getNextHourCalendar();
        AlarmManager localAlarmManager = (AlarmManager)mContext.getSystemService("alarm");
        MetokLog.debug("setAlarm total time :" + localCalendar.getTimeInMillis());
        localAlarmManager.set(1, localCalendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * If the hour saved at shutdown differs from the current hour, the restored counts are written
     * out as a record for that hour and then reset. If it is the same hour, they stay in memory
     * and keep adding up. The shutdown copy is cleared in both cases.
     */
    private void checkNlpRecord()
    {
        try {
        Calendar localCalendar = Calendar.getInstance();
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
        String str1 = localSimpleDateFormat.format(localCalendar.getTime());
        // With no saved shutdown time the default is the current hour, so the restored counts are
        // kept rather than flushed.
        String str2 = shutdownPrefs.getString("shutdownTime", str1);
        metokCount = shutdownPrefs.getInt("metokCount", 0);
        systemCount = shutdownPrefs.getInt("systemCount", 0);
        localLocationRecord = new JSONObject(shutdownPrefs.getString("LocalLocationRecord", "{}"));

        if ((str2 != null) && (!str2.isEmpty())) {
            if (!str1.equals(str2)) {
                // Example: "2020-01-05 14" becomes "2020-01-05141", the hour key with "1"
                // appended, used as that record's end time.
                String localString=str2.split(" ")[0]+str2.split(" ")[1]+"1";
                statisticsNlp(str2,localString);
                statisticsLocalLocation(str2, localString);
                resetStatistics();
            }
            clearShutdownPreferences();
        }
        else {
            clearShutdownPreferences();
        }
        } catch (Exception localException) {
            MetokLog.debugWithException("CheckNLPRecord e: ", localException);
        }
    }
    /**
     * Adds one per-app usage record for the given time span to localLocationPrefs, then empties
     * the in-memory map.
     */
    final void statisticsLocalLocation(String paramString1, String paramString2) {
        MetokLog.debug("statisticsLocalLocation");

        try {
            JSONObject localJSONObject = new JSONObject();
            localJSONObject.put("starttime", paramString1);
            localJSONObject.put("endtime", paramString2);
            synchronized (lock) {
                localJSONObject.put("appstatistics", localLocationRecord);
                saveLocalLocation(localJSONObject.toString());
                resetLocalRecord();
            }
        } catch (Exception localException) {
            MetokLog.debugWithException("statisticsLocalLocation e :", localException);
        }
    }
    /**
     * Adds one count record for the given time span to nlpPrefs, then resets both counters to
     * zero.
     */
    final void statisticsNlp(String paramString1, String paramString2) {
        MetokLog.debug("statisticsNLP");
        try {
            JSONObject localJSONObject = new JSONObject();
            localJSONObject.put("starttime", paramString1);
            localJSONObject.put("endtime", paramString2);
            synchronized (lock) {
                localJSONObject.put("metokcount", metokCount);
                localJSONObject.put("systemcount", systemCount);
                localJSONObject.put("totalcount", metokCount + systemCount);
                saveNetworkLocation(localJSONObject.toString());
                resetCounts();
            }
        } catch (Exception localException) {
            MetokLog.debugWithException("statisticsNLP e :", localException);
        }
    }
    /**
     * Each record is stored under the current millisecond time as its key, so records saved in the
     * same millisecond overwrite each other. Double quotes are stored as single quotes, and the
     * upload methods turn them back.
     */
    public void saveLocalLocation(String paramString) {
        long ltim= System.currentTimeMillis();
        if(paramString != null&&!paramString.isEmpty()){
            try {
                SharedPreferences.Editor localEditor = localLocationPrefs.edit();
                localEditor.putString(Long.toString(ltim), paramString.replaceAll("\"", "'"));
                localEditor.commit();
            } catch (Exception localException) {
                MetokLog.debugWithException("saveLocalLocation e :", localException);
            }
        }

    }
    public void saveNetworkLocation(String paramString) {
        long ltim= System.currentTimeMillis();
        if(paramString != null&&!paramString.isEmpty()){
            try {
                SharedPreferences.Editor localEditor = nlpPrefs.edit();
                localEditor.putString(Long.toString(ltim), paramString.replaceAll("\"", "'"));
                localEditor.commit();
            } catch (Exception localException) {
                MetokLog.debugWithException("saveNetworkLocation e :", localException);
            }
        }
    }
    /**
     * Called on shutdown; the hour string lets checkNlpRecord tell whether the restored counts
     * belong to the current hour.
     */
    public void saveNlpBeforeShutdown(int paramInt1, int paramInt2, JSONObject paramJSONObject) {
        try {
            Calendar localCalendar = Calendar.getInstance();
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
            String str = localSimpleDateFormat.format(localCalendar.getTime());

            SharedPreferences.Editor localEditor = shutdownPrefs.edit();
            localEditor.putString("shutdownTime", str);
            localEditor.putInt("metokCount", paramInt1);
            localEditor.putInt("systemCount", paramInt2);
            localEditor.putString("LocalLocationRecord", paramJSONObject.toString());
            localEditor.commit();
            MetokLog.debug("shutdown, metokCount : " + paramInt1 + "  systemCount " + paramInt2 + " LocalLocationRecord :" + paramJSONObject);
        } catch (Exception localException) {
            MetokLog.debugWithException("saveNLPBeforeShutdown : e :", localException);
        }
    }
    /**
     * Holds the time of the last upload; StatisticsReceiver compares it with the current time to
     * apply the 24-hour upload interval.
     */
    final void setUploadTime(long paramLong) {
        try {
            SharedPreferences.Editor localEditor = uploadPrefs.edit();
            localEditor.putLong("uploadTime", paramLong);
            localEditor.commit();
        } catch (Exception localException) {
            MetokLog.debugWithException("setUploadTime e :", localException);
        }
    }
    public void clearShutdownPreferences() {
        try {
            SharedPreferences.Editor localEditor = shutdownPrefs.edit();
            localEditor.clear();
            localEditor.commit();
        } catch (Exception localException) {
            MetokLog.debugWithException("clearShutDownPreferences e :", localException);
        }
    }
    public void clearLocalLocationPreferences() {
        try {
            SharedPreferences.Editor localEditor = localLocationPrefs.edit();
            localEditor.clear();
            localEditor.commit();
        } catch (Exception localException) {
            MetokLog.debugWithException("clearLocalLocationPreferences e :", localException);
        }
    }
    public void clearNlpPreferences() {
        try {
            SharedPreferences.Editor localEditor = nlpPrefs.edit();
            localEditor.clear();
            localEditor.commit();
        } catch (Exception localException) {
            MetokLog.debugWithException("clearNLPPreferences e :", localException);
        }
    }
    /**
     * Removes keys one at a time under the lock instead of replacing the object, so other holders
     * of the map see it empty.
     */
    public void clearLocalLocationRecord() {
        try {
                synchronized (lock) {
                    Iterator localIterator = localLocationRecord.keys();
                    while (localIterator.hasNext()) {
                        String str = (String) localIterator.next();
                        localIterator.remove();
                        localLocationRecord.remove(str);
                    }
                }
        } catch (Exception localException) {
            MetokLog.debugWithException("clearLocalLocationRecord e :", localException);
        }
    }
    /**
     * paramString is a comma-separated list of package names; each occurrence adds one to that
     * package's count, so a name repeated in the list counts more than once.
     */
    public void updateLocalLocation(String paramString) {
        try {
            // All three counting methods do nothing when the usage feature is turned off in
            // Config.
            if (Config.getInstance().isFeatureUsage())
                if ((paramString == null) || (paramString.isEmpty())) {
                    MetokLog.debug("locallocation package name str: isEmpty or NULL");
                } else {
                    String[] arrayOfString = paramString.split(",");
                    synchronized(lock) {
                        for (int i = 0; i < arrayOfString.length; i++) {
                            if (localLocationRecord.has(arrayOfString[i])) {
                                int j = localLocationRecord.getInt(arrayOfString[i]);
                                localLocationRecord.put(arrayOfString[i], j + 1);
                            } else {
                                localLocationRecord.put(arrayOfString[i], 1);
                            }
                        }
                    }

                }
        } catch (Exception localException) {
            MetokLog.debugWithException("updateLocalLocation e :", localException);
        }
    }
    public void addMetokCount(int paramInt) {
        try {
            if (Config.getInstance().isFeatureUsage())
                synchronized(lock) {
                    metokCount += paramInt;
                }
        } catch (Exception localException) {
            MetokLog.debugWithException("updateMetokCount e :", localException);
        }
    }
    public void incrementSystemCount() {
        try {
            if (Config.getInstance().isFeatureUsage())
                synchronized(lock) {
                    systemCount += 1;
                }
        } catch (Exception localException) {
            MetokLog.debugWithException("updateMetokCount e :", localException);
        }
    }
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
     * Sends every stored per-app record in one Base64-encoded event and clears the store only
     * after track() returns. Returns false, keeping the records, when the tracker is missing or
     * building the event fails.
     */
    private boolean uploadLocalLocationData() {
        MetokLog.debug("upload local location data");
        Tracker localTracker = analytics.getTracker("metok_lp");
        if (localTracker == null)
            return false;
        try {
            Map localMap = localLocationPrefs.getAll();
            JSONArray localJSONArray = new JSONArray();
            Iterator localIterator = localMap.entrySet().iterator();
            String str1;
            while (localIterator.hasNext()) {
                Map.Entry localEntry = (Map.Entry)localIterator.next();
                str1 = localEntry.getValue().toString();
                if ((str1 != null) && (!str1.isEmpty()))
                    localJSONArray.put(str1.replaceAll("'", "\""));
            }
            JSONObject localJSONObject1 = new JSONObject();
            localJSONObject1.put("consumerApp", localJSONArray);
            localJSONObject1.put("selfPkgVersion", DeviceInfo.getVersionCode());
            localJSONObject1.put("timestamp", System.currentTimeMillis());
            localJSONObject1.put("spare", "{}");

            MetokLog.debug("uploadLocalLocationData :" + localJSONObject1.toString());

            String str2 = localJSONObject1.toString();
            String str3 = CipherUtils.encodeBase64(str2);
            localTracker.track(Actions.newCustomAction().addParam("json", str3));
            clearLocalLocationPreferences();
            return true;
        } catch (Exception localException) {
            MetokLog.debugWithException("uploadLocalLocationData e :", localException);
            return false;
        }
    }

    /**
     * Each store is cleared only if its own upload succeeded, so a failed upload keeps its records
     * for the next 24-hour cycle.
     */
    final void uploadLocationUsage()
    {
            MetokLog.debug("upload locationUsage");
        try {
            if (uploadNlpData())
                clearNlpPreferences();
            if (uploadLocalLocationData())
                clearLocalLocationPreferences();
        } catch (Exception localException) {
            MetokLog.debugWithException("upload e :", localException);
        }

    }
    /**
     * Same as uploadLocalLocationData, but for the count records; the caller clears nlpPrefs when
     * this returns true.
     */
    private boolean uploadNlpData() {
        MetokLog.debug("upload nlp data");
        Tracker localTracker = analytics.getTracker("metok_nlp");
        if (localTracker == null)
            return false;
        try {
            Map localMap = nlpPrefs.getAll();
            JSONArray localJSONArray = new JSONArray();
            Iterator localIterator = localMap.entrySet().iterator();
            String str1;
            while (localIterator.hasNext()) {
                Map.Entry localEntry = (Map.Entry)localIterator.next();
                str1 = localEntry.getValue().toString();
                if ((str1 != null) && (!str1.isEmpty()))
                    localJSONArray.put(str1.replaceAll("'", "\""));
            }
            JSONObject localJSONObject = new JSONObject();
            localJSONObject.put("consumerNLP", localJSONArray);
            localJSONObject.put("timestamp", System.currentTimeMillis());

            MetokLog.debug("uploadNLPData :" + localJSONObject.toString());

            String str2 = localJSONObject.toString();
            String str3 = CipherUtils.encodeBase64(str2);
            localTracker.track(Actions.newCustomAction().addParam("json", str3));
            return true;
        } catch (Exception localException) {
            MetokLog.debugWithException("uploadNLPData e :", localException);
        }
        return false;
    }
}
