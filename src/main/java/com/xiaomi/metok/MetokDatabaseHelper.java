/*
 * Shares one reference-counted greenDAO session for the "metok.db" database across the process.
 * getSession opens the database lazily on first use and increments a counter on every call;
 * closeSession decrements it and, at zero, closes the helper and drops every cached object so the
 * next getSession reopens. Callers therefore have to pair each getSession with one closeSession.
 * Both methods are synchronized on the class, which guards the static fields they share. onUpgrade
 * walks known schema steps and otherwise falls back to the parent helper's upgrade.
 */
package com.xiaomi.metok;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.xiaomi.metok.dao.DaoMaster;
import com.xiaomi.metok.dao.DaoSession;

import de.greenrobot.dao.identityscope.IdentityScopeType;

public class MetokDatabaseHelper extends DaoMaster.DevOpenHelper {
    /**
     * Name handed to the helper constructor; it is read only when a new helper is created.
     */
    public static String DB_NAME = "metok.db";

    private static DaoMaster.DevOpenHelper mHelper = null;
    private static SQLiteDatabase mDatabase = null;
    private static DaoMaster mDaoMaster = null;
    private static DaoSession mDaoSession = null;
    /**
     * Number of getSession calls not yet matched by closeSession.
     */
    private static int mSessionCount = 0;

    private MetokDatabaseHelper(Context context) {
        super(context, DB_NAME, null);
    }

    public static synchronized DaoSession getSession(Context context) {
        if (mHelper == null) {
            mHelper = new MetokDatabaseHelper(context);
            if (mHelper != null) {
                try {
                    mDatabase = mHelper.getWritableDatabase();
                    mDaoMaster = new DaoMaster(mDatabase);
                    mDaoSession = mDaoMaster.newSession(IdentityScopeType.None);
                } catch (SQLiteException e) {
                    Logger.logError("open database error: " + e);
                    mHelper = null;
                }
            }
        }
        mSessionCount++;
        return mDaoSession;
    }

    public static synchronized void closeSession() {
        mSessionCount--;
        // Resources are released only when the last holder closes; earlier calls just lower the
        // counter.
        if (mSessionCount == 0) {
            if (mDaoSession != null) {
                mDaoSession = null;
                mDaoMaster = null;
                mHelper.close();
                mDatabase = null;
                mHelper = null;
            }
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each matching step bumps oldVersion so the steps run in sequence: upgrading 6 to 9 drops
        // the location tables, creates geofence and clears locationcache, leaving 9, which equals
        // newVersion. Starting at 7 skips the first step; a start the chain cannot reach, such as
        // 5, or an SQL error in any step lands in the catch.
        try {
            Logger.logDebug("onUpgrade old version : " + oldVersion + " newVersion :" + newVersion);
            if (oldVersion == 6) {
                dropLocationTables(db);
                oldVersion++;
            }
            if (oldVersion == 7) {
                createGeofenceTable(db);
                oldVersion++;
            }
            if (oldVersion == 8) {
                clearLocationCache(db);
                oldVersion++;
            }
            if (oldVersion != newVersion)
                throw new IllegalStateException("Upgrade notes database to version " + newVersion + "fails");
        } catch (Exception e) {
            Logger.logDebugException("onUpgrade", e);
            // No known path to the new version: recreate every table of the current schema.
            super.onUpgrade(db, oldVersion, newVersion);
        }
    }
    
    private void dropLocationTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS 'locations'");
        db.execSQL("DROP TABLE IF EXISTS 'tracks'");
        db.execSQL("DROP TABLE IF EXISTS 'cells'");
        db.execSQL("DROP TABLE IF EXISTS 'wifis'");
    }
    
    private void createGeofenceTable(SQLiteDatabase db) {
        // Drops any existing geofence table first so the table always ends up with exactly this
        // column set.
        db.execSQL("DROP TABLE IF EXISTS '" + "geofence" + "'");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "'geofence' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT"
                + " ," + "'NAME' TEXT" + ","
                + "'FENCE_ID' TEXT," + "'CELLS_KEY' TEXT,"
                + "'CELLS' TEXT," + "'WIFI_SSIDS' TEXT,"
                + "'WIFI_BSSIDS' TEXT," + "'OWNER' TEXT," + "'TYPE' TEXT,"
                + "'LAT' TEXT," + "'LON' TEXT," + "'RADIUS' TEXT," + "'INTEGRITY' INTEGER);");
    }

    private void clearLocationCache(SQLiteDatabase db) {
        // Deletes every row of locationcache but keeps the table.
        db.execSQL("DELETE FROM locationcache");
        Logger.logDebug("clear locationcache");
    }
}
