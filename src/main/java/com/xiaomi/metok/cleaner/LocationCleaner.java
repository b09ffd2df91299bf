/*
 * Deletes stored location data when the user turns location off or a feature is disabled in
 * config. The single instance registers a LocationModeReceiver for mode-change broadcasts. That
 * receiver posts codes to a CleanerHandler, which calls back into clearAllData and
 * clearDataOnLocationOff on the handler's thread. Both clear paths open a DaoSession, wipe tables
 * through the static clear helpers, reset the LocationUsageManager preferences and close the
 * session on each exit they handle.
 */
package com.xiaomi.metok.cleaner;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.dao.DaoSession;
import com.xiaomi.metok.location.LocationUsageManager;

public class LocationCleaner {
    /**
     * Created on the first getInstance call; later calls return it and ignore their Context
     * argument.
     */
    private static LocationCleaner instance = null;
    private Context mContext;
    final CleanerHandler handler;

    private LocationCleaner(Context context) {
        mContext = context;
        IntentFilter locationModeCallbackFilter = new IntentFilter();
        locationModeCallbackFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        // The receiver holds this cleaner and turns each mode change into two handler messages.
        mContext.registerReceiver(new LocationModeReceiver(this), locationModeCallbackFilter);
        handler = new CleanerHandler(this);
    }

    public static LocationCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new LocationCleaner(context);
        }
        return instance;
    }

    /**
     * Posts code 1001 so clearAllData runs on the handler's thread rather than the caller's.
     */
    public void requestClearAll() {
        handler.sendEmptyMessage(1001);
    }

    /**
     * Each step reads the current MetokConfig flag. A disabled location feature clears the
     * location table, disabled geofencing clears the geofence table, isLpEnabled false clears the
     * cache table, and disabled usage clears both LocationUsageManager preference sets. With every
     * flag enabled nothing is deleted, but the session is still opened and closed.
     */
    public void clearAllData() {
        Logger.logDebug("clean data for c");
        DaoSession currentDaoSession = null;
        try {
            currentDaoSession = MetokDatabaseHelper.getSession(this.mContext);
            Logger.logInfo("mDaoSession :" + currentDaoSession);
            // A null session means no database session was available, so the method returns
            // without clearing anything.
            if (currentDaoSession == null) {
                if (currentDaoSession != null) {
                    MetokDatabaseHelper.closeSession();
                }
                return;
            }
            if (!MetokConfig.getInstance().isLocationFeatureEnabled()) {
                clearLocationTable(currentDaoSession);
            }
            if (!MetokConfig.getInstance().isGeofencingEnabled()) {
                clearGeoFenceTable(currentDaoSession);
            }
            if (!MetokConfig.getInstance().isLpEnabled()) {
                clearCacheTable(currentDaoSession);
            }
            if (!MetokConfig.getInstance().isUsageEnabled()) {
                Logger.logDebug("clearU");
                LocationUsageManager.getInstance(this.mContext).clearLocalLocationPreferences();
                LocationUsageManager.getInstance(this.mContext).clearNLPPreferences();
            }
            if (currentDaoSession != null) {
                MetokDatabaseHelper.closeSession();
            }
        } catch (Exception e) {
            Logger.logDebugException("config change e :", e);
            if (currentDaoSession != null) {
                MetokDatabaseHelper.closeSession();
            }
            return;
        } catch (Throwable t) {
            if (currentDaoSession != null) {
                MetokDatabaseHelper.closeSession();
            }
            throw t;
        }
    }

    /**
     * Re-reads the setting instead of trusting the broadcast, so a mode change that leaves
     * location on does nothing beyond the debug log. When location is off, all three tables and
     * both preference sets are cleared regardless of config flags.
     */
    final void clearDataOnLocationOff() {
        Logger.logDebug("clean data for l");
        DaoSession currentDaoSession = null;
        try {
            if (!isLocationEnabled()) {
                Logger.logDebug("isLocationEnabled\u3000is false");
                currentDaoSession = MetokDatabaseHelper.getSession(this.mContext);
                Logger.logInfo("mDaoSession :" + currentDaoSession);
                if (currentDaoSession == null) {
                    if (currentDaoSession != null) {
                        MetokDatabaseHelper.closeSession();
                    }
                    return;
                }
                clearLocationTable(currentDaoSession);
                clearCacheTable(currentDaoSession);
                clearGeoFenceTable(currentDaoSession);
                Logger.logDebug("clearU");
                LocationUsageManager.getInstance(this.mContext).clearLocalLocationPreferences();
                LocationUsageManager.getInstance(this.mContext).clearNLPPreferences();
            }
            if (currentDaoSession != null) {
                MetokDatabaseHelper.closeSession();
            }
        } catch (Exception e) {
            Logger.logDebugException("location controller close e", e);
            if (currentDaoSession != null) {
                MetokDatabaseHelper.closeSession();
            }
        } catch (Throwable t) {
            if (currentDaoSession != null) {
                MetokDatabaseHelper.closeSession();
            }
            throw t;
        }
    }

    /**
     * Deletes all rows with one bulk delete; entities already loaded into the session's identity
     * scope are not detached. Failures are logged and not thrown, so one failing table does not
     * stop the callers from clearing the others.
     */
    public static void clearLocationTable(DaoSession currentDaoSession) {
        try {
            Logger.logDebug("clearL");
            currentDaoSession.getYLocationDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            Logger.logDebugException("clearL e :", e);
        }
    }

    public static void clearCacheTable(DaoSession currentDaoSession) {
        try {
            Logger.logDebug("clearC");
            currentDaoSession.getLocationCacheEntryDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            Logger.logDebugException("clearC e :", e);
        }
    }

    public static void clearGeoFenceTable(DaoSession currentDaoSession) {
        try {
            Logger.logDebug("clearG");
            currentDaoSession.getGeoFenceDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            Logger.logDebugException("clearG e :", e);
        }
    }

    /**
     * Reads location_mode for the current user. A missing setting defaults to 0 and counts as off,
     * and any non-zero mode counts as on.
     */
    public boolean isLocationEnabled() {
        return Settings.Secure.getIntForUser(mContext.getContentResolver(), "location_mode", 0, ActivityManager.getCurrentUser()) != 0;
    }
}
