package com.xiaomi.metok.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.Tracker;
import com.xiaomi.metok.CellCallback;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.WifiMonitor;
import com.xiaomi.metok.dao.DaoSession;
import com.xiaomi.metok.dao.YLocation;
import com.xiaomi.metok.dao.YLocationDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Iterator;
import java.util.List;

/**
 * Sends stored YLocation rows to analytics trackers about once per configured interval, and only
 * over Wi-Fi. Without Wi-Fi it listens for a connection and arms a two-hour timeout.
 */
public class LocationUploadManager {

    private boolean mStarted;
    private Context mContext;
    private PendingIntent alarmIntent;
    private UploadTimeReceiver uploadReceiver;
    long lastUploadTime;
    Handler mHandler;
    CellCallback scanListener;
    private DaoSession daoSession;
    private Analytics analytics;

    public LocationUploadManager(Context context) {
        this.mContext = context;
        this.lastUploadTime = 0L;
    }

    /**
     * Each early return leaves mStarted false, so a later start() tries again. The alarm is set
     * before the handler exists, and scheduleAlarm() does not use the handler.
     */
    public void start() {
        if (mStarted)
            return;
        analytics = Analytics.getInstance(mContext);
        if (analytics == null)
            return;
        analytics.setDebugOn(false);
        daoSession = MetokDatabaseHelper.getSession(this.mContext);
        if (daoSession == null)
            return;
        final Intent intent = new Intent("miui.action.metok.TIME_UPLOAD");
        // stop() cancels the alarm through this same PendingIntent, so it must stay in this field.
        alarmIntent = PendingIntent.getBroadcast(this.mContext, 0, intent, 0);
        uploadReceiver = new UploadTimeReceiver(this);
        mContext.registerReceiver(uploadReceiver, new IntentFilter("miui.action.metok.TIME_UPLOAD"));
        scheduleAlarm();
        mStarted = true;
        mHandler = new UploadHandler(this);
    }

    /**
     * Removing messages 100, 101 and 102 keeps queued uploads and timeouts from running after the
     * session is closed.
     */
    public void stop() {
        if (mStarted) {
            if (alarmIntent != null) {
                ((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
                alarmIntent = null;
            }
            if (uploadReceiver != null) {
                mContext.unregisterReceiver(uploadReceiver);
                uploadReceiver = null;
            }
            if (daoSession != null) {
                MetokDatabaseHelper.closeSession();
                daoSession = null;
            }
            if (mHandler != null) {
                if (mHandler.hasMessages(100))
                    mHandler.removeMessages(100);
                if (mHandler.hasMessages(102))
                    mHandler.removeMessages(102);
                if (mHandler.hasMessages(101))
                    mHandler.removeMessages(101);
                mHandler = null;
            }
            // The removed message 101 would have released the Wi-Fi listener.
            if (scanListener != null) {
                WifiMonitor.getInstance().removeListener(scanListener);
                scanListener = null;
            }
            mStarted = false;
        }
    }

    /**
     * The interval is configured in hours. For example, 6 gives 6 * 3600 * 1000 = 21 600 000 ms. A
     * stored upload time of 0 means none is planned yet, so the alarm is set one interval from
     * now.
     */
    final void scheduleAlarm() {
        final AlarmManager alarmManager = (AlarmManager)this.mContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps a single pending alarm for this PendingIntent.
        alarmManager.cancel(alarmIntent);
        long now = System.currentTimeMillis();
        long uploadTime = MetokConfig.getInstance().getUploadTime();
        long interval = MetokConfig.getInstance().getUploadInterval() * 3600 * 1000;
        if (uploadTime == 0L) {
            uploadTime = now + interval;
        } else if (now >= uploadTime) {
            // the planned time has already passed, upload shortly
            uploadTime = now + 5000L;
        }
        // RTC does not wake the device. A sleeping device gets the alarm late.
        alarmManager.set(AlarmManager.RTC, uploadTime, alarmIntent);
    }

    /**
     * Tracks every row not yet marked sent (spare3 false) under "metok_location2". It returns true
     * even for an empty list. It returns false only when the tracker or list is null, and then the
     * caller leaves the rows unmarked.
     */
    private boolean uploadLocationList(List<YLocation> locationList) {
        Tracker tracker = analytics.getTracker("metok_location2");
        if (tracker == null || locationList == null) {
            return false;
        } else {
            Iterator<YLocation> entries = locationList.iterator();
            while (entries.hasNext()) {
                YLocation entry = entries.next();
                if (!entry.getSpare3()) {
                    Logger.logDebug("upload l *");
                    tracker.track(Actions.newCustomAction().addParam("ctime", entry.getSpare1()).addParam("json", entry.getJson()));
                }
            }
            Logger.logDebug("upload l done");
            return true;
        }
    }

    /**
     * Same rule as uploadLocationList, but uses tracker "metok_discoverdevices".
     */
    private boolean uploadDiscoverDevices(List<YLocation> locationList) {
        Tracker tracker = analytics.getTracker("metok_discoverdevices");
        if (tracker == null || locationList == null) {
            return false;
        } else {
            Iterator<YLocation> entries = locationList.iterator();
            while (entries.hasNext()) {
                YLocation entry = entries.next();
                if (!entry.getSpare3()) {
                    Logger.logDebug("upload l3 *");
                    tracker.track(Actions.newCustomAction().addParam("ctime", entry.getSpare1()).addParam("json", entry.getJson()));
                }
            }
            Logger.logDebug("upload d done");
            return true;
        }
    }

    /**
     * Steps run in order: Wi-Fi check, locations (flags 0, 1, 3, 4), discovered devices (flag 2),
     * then cleanAllData(). Any exception or early return skips the delete, so rows wait for the
     * next run. Rows marked sent before the failure stay marked.
     */
    final void uploadData() {
        List<YLocation> locationList = null;
        List<YLocation> discoverList = null;
        if (this.daoSession == null) {
            return;
        }
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager)this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // only upload over Wi-Fi, otherwise wait for a connection
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                // The next attempt comes from message 100 when Wi-Fi appears, or the stored data
                // is dropped by message 102 after two hours.
                this.scheduleRetry();
                return;
            }
            if (MetokConfig.getInstance().isLocationFeatureEnabled()) {
                YLocationDao yLocationDao = this.daoSession.getYLocationDao();
                // Returning here also skips the device upload and the delete.
                if (yLocationDao == null) return;
                QueryBuilder builder = yLocationDao.queryBuilder();
                if (builder == null) return;
                locationList = builder.where(YLocationDao.Properties.Spare3.eq(false), builder.or(YLocationDao.Properties.Flag.eq(1), YLocationDao.Properties.Flag.eq(0), YLocationDao.Properties.Flag.eq(3), YLocationDao.Properties.Flag.eq(4))).list();
                // Rows are marked sent only after every track call returned without throwing. The
                // mark keeps them from being sent twice if the delete below fails.
                if (uploadLocationList(locationList) && locationList != null) {
                    Iterator<YLocation> iterator = locationList.iterator();
                    while (iterator.hasNext()) {
                        YLocation location = iterator.next();
                        location.setSpare3(true);
                        this.daoSession.getYLocationDao().update(location);
                    }
                }
            }
            if (MetokConfig.getInstance().isDiscoverDeviceEnabled()) {
                YLocationDao yLocationDao = this.daoSession.getYLocationDao();
                if (yLocationDao == null) return;
                QueryBuilder builder = yLocationDao.queryBuilder();
                if (builder == null) return;
                discoverList = builder.where(YLocationDao.Properties.Flag.eq(2), YLocationDao.Properties.Spare3.eq(false)).list();
                if (uploadDiscoverDevices(discoverList) && discoverList != null) {
                    Iterator<YLocation> discoverIterator = discoverList.iterator();
                    while (discoverIterator.hasNext()) {
                        final YLocation discoverLocation = discoverIterator.next();
                        discoverLocation.setSpare3(true);
                        this.daoSession.getYLocationDao().update(discoverLocation);
                    }
                }
            }
            // Deletes every YLocation row, not only the ones just sent, whenever either feature is
            // enabled.
            cleanAllData();
        } catch (Exception e) {
            Logger.logError("upload list exception: " + e);
        } finally {
            if ( discoverList  != null) {
                discoverList.clear();
            }
            if ( locationList  != null) {
                locationList.clear();
            }
        }
    }

    /**
     * Drops the whole YLocation table without detaching cached entities. It does nothing while
     * both location and discovery are disabled. Errors are logged and swallowed. It is called
     * after an upload and on the retry timeout (102).
     */
    final void cleanAllData() {
        Logger.logDebug("clean all data");
        try {
            if (MetokConfig.getInstance().isLocationOrDiscoverEnabled()) {
                Logger.logDebug("clean all data feature_collect  :  " + MetokConfig.getInstance().isLocationOrDiscoverEnabled());
                final YLocationDao yLocationDao = this.daoSession.getYLocationDao();
                if (yLocationDao == null) return;
                final QueryBuilder builder = yLocationDao.queryBuilder();
                if (builder == null) return;
                builder.buildDelete().executeDeleteWithoutDetachingEntities();
            }
        } catch (Exception e) {
            Logger.logDebug("cleanall " + e);
        }
    }

    /**
     * A non-null scanListener means the Wi-Fi listener is already registered, so it is added once.
     * The 7 200 000 ms (2 h) timeout is restarted on every retry. It fires unless
     * unregisterIfNeeded() removes it after an upload empties the table.
     */
    private void scheduleRetry() {
        try {
            if (this.scanListener == null) {
                this.scanListener = new UploadListener(this);
                WifiMonitor.getInstance().addListener(this.scanListener);
            }
            // Removing first moves the deadline out instead of queueing several timeouts.
            if (this.mHandler.hasMessages(102)) {
                this.mHandler.removeMessages(102);
            }
            this.mHandler.sendEmptyMessageDelayed(102, 7200000L);
        } catch (Exception e) {
            Logger.logDebug("retry e:" + e);
        }
    }

    /**
     * Only when the table is empty does this stop listening (101) and cancel the timeout. Any
     * remaining row keeps both active.
     */
    final void unregisterIfNeeded() {
        try {
            final YLocationDao yLocationDao = this.daoSession.getYLocationDao();
            if (yLocationDao == null) return;
            final QueryBuilder builder = yLocationDao.queryBuilder();
            if (builder == null) return;
            final long count = builder.buildCount().count();
            if (count != 0L) {
                return;
            }
            // Removing first keeps at most one 101 in the queue.
            if (this.mHandler.hasMessages(101)) {
                this.mHandler.removeMessages(101);
            }
            this.mHandler.sendEmptyMessage(101);
            if (this.mHandler.hasMessages(102)) {
                this.mHandler.removeMessages(102);
            }
        } catch (Exception e) {
            Logger.logDebug("unRegisterIfNeeded e:" + e);
        }
    }
}
