/*
 * Caches coordinates per cell or Wi-Fi access point in a local database, and encrypts each stored
 * latitude/longitude pair with a secret taken from its CacheKey. The public save and get methods
 * derive a CacheKey and then call saveEntry or findEntry. Those two methods, and
 * cleanExpiredEntries, run under one shared lock and close their database session in a finally
 * block. Entries are written once per key and never updated. The constructor registers a
 * CacheCleanReceiver for the same action the clean alarm broadcasts, then schedules the first
 * alarm. cleanExpiredEntries trims entries first by age and then by count.
 */
package com.xiaomi.metok.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.text.format.DateUtils;

import com.xiaomi.metok.Config;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.cell.CellRecord;
import com.xiaomi.metok.cell.WifiAp;
import com.xiaomi.metok.crypto.CipherUtils;
import com.xiaomi.metok.dao.LocationCacheEntry;
import com.xiaomi.metok.dao.LocationCacheEntryDao;

import java.util.Date;

import org.json.JSONObject;

public class LocationCache {

    private static LocationCache instance;
    /**
     * must call init(Context) before retrieving the instance
     * @return the singleton instance
     */
    public static LocationCache getInstance() {
        return instance;
    }

    /**
     * init LocationCache, must be called before getInstance
     * @param context
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LocationCache(context);
        }
    }
    
    private Context mContext;
    /**
     * Guards every database session this cache opens, so saves, lookups and cleanup on one
     * instance never overlap.
     */
    private Object lock;
    private CacheCleanReceiver cleanReceiver;
    private PendingIntent alarmIntent;
    /**
     * Absolute wall-clock time of the pending clean alarm; zero means none has been scheduled yet.
     * Unlike the other fields, it is visible to the whole package.
     */
    long nextCleanTime;

    private LocationCache(Context context) {
        mContext = context;
        lock = new Object();

        cleanReceiver = new CacheCleanReceiver(this);
        // The receiver is registered before the first alarm is set, so the alarm's broadcast
        // already has a listener when it fires.
        mContext.registerReceiver(cleanReceiver, new IntentFilter("miui.action.METOK_CLEAN_CACHE"));

        scheduleNextClean();
    }

    final void cleanExpiredEntries() {
        // clean outdated entries
        int cacheDays = Config.getInstance().getCacheLocDays();
        int maxItems = Config.getInstance().getCacheLocItems();
        // Entries dated at or before this cutoff are expired; with 7 cache days, anything stored
        // more than 7 days ago is deleted. Multiplying by DAY_IN_MILLIS widens the int day count
        // to long.
        long due = System.currentTimeMillis() - cacheDays * DateUtils.DAY_IN_MILLIS;
        MetokLog.debug("clean location cache");
        synchronized (lock) {
            try {
                LocationCacheEntryDao dao = MetokDatabaseHelper
                        .getSession(mContext).getLocationCacheEntryDao();
                dao.queryBuilder().where(LocationCacheEntryDao.Properties.Date.le(due))
                        .buildDelete().executeDeleteWithoutDetachingEntities();

                // remove oldest day's entries if count overflowed
                while (dao.queryBuilder().buildCount().count() >= maxItems) {
                    due += DateUtils.DAY_IN_MILLIS;
                    dao.queryBuilder().where(LocationCacheEntryDao.Properties.Date.le(due))
                            .buildDelete().executeDeleteWithoutDetachingEntities();
                }
            } catch (Exception e) {
                MetokLog.error("delete entry error: " + e);
            } finally {
                // The session is closed even when a delete throws; such errors are only logged.
                MetokDatabaseHelper.closeSession();
            }
        }
    }

    final void scheduleNextClean() {
        // The first scheduling fires 10 seconds from now. Each later call adds one day to the
        // previous target rather than to the current time, so the schedule does not drift.
        if (nextCleanTime == 0) {
            nextCleanTime = System.currentTimeMillis() + 10000;
        } else {
            nextCleanTime += DateUtils.DAY_IN_MILLIS;
        }
        Intent cleanIntent = new Intent("miui.action.METOK_CLEAN_CACHE");
        // The same action and request code 0 are used every time, so the pending intent matches
        // the earlier one, and setting it replaces any alarm still pending for it.
        alarmIntent = PendingIntent.getBroadcast(mContext, 0, cleanIntent, 0);
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms follow wall-clock time and do not wake the device, so the clean can run later
        // than nextCleanTime.
        alarmMgr.set(AlarmManager.RTC, nextCleanTime, alarmIntent);
    }

    private static LocationCacheEntry createEntry(CacheKey key, Location loc) {
        LocationCacheEntry entry;
        byte[] encrypted;

        try {
            // Only latitude and longitude are kept; the accuracy, time and provider of the given
            // Location are dropped.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("lat", loc.getLatitude());
            jsonObject.put("lon", loc.getLongitude());
            // The UTF-8 bytes of the key's secret are the cipher key, and toLocation must decrypt
            // with the same secret rebuilt from the stored key string.
            encrypted = CipherUtils.encrypt(key.secret.getBytes("UTF-8"),
                    "AES", jsonObject.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            MetokLog.error("create entry failed:" + e);
            return null;
        }

        if (encrypted == null) {
            MetokLog.error("encrypt failed");
            return null;
        }

        // note: entry id always null, because we only query by key
        entry = new LocationCacheEntry(null, key.key, encrypted, new Date());

        return entry;
    }

    private static Location toLocation(LocationCacheEntry entry) {
        double lat, lon;
        // The CacheKey is rebuilt from the stored key string; decryption succeeds only if it
        // yields the same secret that createEntry used.
        CacheKey key = new CacheKey(entry.getKey());
        try {
            byte[] decrypted = CipherUtils.decrypt(key.secret.getBytes("UTF-8"),
                    "AES", entry.getLoc());
            if (decrypted == null) {
                MetokLog.error("decrypt location failed");
                return null;
            }

            JSONObject jsonObject = new JSONObject(new String(decrypted, "UTF-8"));
            lat = jsonObject.getDouble("lat");
            lon = jsonObject.getDouble("lon");
        } catch (Exception e) {
            MetokLog.error("parse entry failed: "+ e);
            return null;
        }

        // The rebuilt Location carries only coordinates and a fixed accuracy of 100; no time is
        // set.
        Location loc = new Location("");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(100f);
        return loc;
    }

    private void saveEntry(CacheKey key, Location loc) {
        synchronized (lock) {
            try {
                LocationCacheEntryDao dao = MetokDatabaseHelper
                        .getSession(mContext).getLocationCacheEntryDao();
                // The first write wins: if the key already has a row, the new location is
                // discarded, so cached coordinates are never refreshed.
                if (dao.queryBuilder()
                        .where(LocationCacheEntryDao.Properties.Key.eq(key.key))
                        .build().unique() != null) {
                    // if the entry of key already exists, just return
                    return;
                }
                LocationCacheEntry entry = createEntry(key, loc);
                // createEntry returns null when serialization or encryption fails, and then
                // nothing is inserted.
                if (entry != null) {
                    dao.insert(entry);
                }
            } catch (Exception e) {
                MetokLog.error("insert entry error: " + e);
            } finally {
                MetokDatabaseHelper.closeSession();
            }
        }
    }

    private LocationCacheEntry findEntry(CacheKey key) {
        synchronized (lock) {
            try {
                LocationCacheEntryDao dao = MetokDatabaseHelper
                        .getSession(mContext).getLocationCacheEntryDao();
                // The finally block still runs after this return, so the session is closed before
                // the entry is handed back.
                return dao.queryBuilder()
                        .where(LocationCacheEntryDao.Properties.Key.eq(key.key))
                        .build().unique();
            } catch (Exception e) {
                MetokLog.error("insert entry error: " + e);
            } finally {
                MetokDatabaseHelper.closeSession();
            }
        }
        // Reached only when the query threw.
        return null;
    }

    public void saveCellLocation(CellRecord cell, Location loc) {
        // Null arguments are logged and ignored; a null key from CacheKey.fromCell also skips the
        // save, without logging.
        if (cell == null || loc == null) {
            MetokLog.warn("arguments null");
            return;
        }

        CacheKey key = CacheKey.fromCell(cell);
        if (key != null) {
            saveEntry(key, loc);
        }
    }

    public void saveWifiLocation(WifiAp ap, Location loc) {
        if (ap == null || loc == null) {
            // Unlike saveCellLocation, this returns on null arguments without logging.
            return;
        }

        CacheKey key = CacheKey.fromWifi(ap);
        if (key != null) {
            saveEntry(key, loc);
        }
    }

    public Location getCellLocation(CellRecord cell) {
        if (cell != null) {
            CacheKey key = CacheKey.fromCell(cell);
            if (key != null) {
                LocationCacheEntry entry = findEntry(key);
                if (entry != null) {
                    // Null comes back both when the key is unknown and when the stored entry
                    // cannot be decrypted or parsed, so callers cannot tell these cases apart.
                    return toLocation(entry);
                }
            }
        }
        return null;
    }

    public Location getWifiLocation(WifiAp ap) {
        if (ap != null) {
            CacheKey key = CacheKey.fromWifi(ap);
            if (key != null) {
                LocationCacheEntry entry = findEntry(key);
                if (entry != null) {
                    return toLocation(entry);
                }
            }
        }
        return null;
    }
}
