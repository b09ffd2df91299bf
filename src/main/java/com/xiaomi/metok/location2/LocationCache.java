/*
 * A singleton store of cell and Wi-Fi locations in a database table reached through a DAO. Each
 * row is keyed by a CacheKey hash and holds the latitude and longitude as JSON, encrypted with
 * that key's aesKey. getInstance returns null until init has run. Every database access holds lock
 * and closes the session in finally, so this class's reads and writes never overlap. Cell entries
 * are written only if absent, Wi-Fi entries are inserted or overwritten with a fresh date, and
 * cleanExpired deletes rows by date to limit both their age and their number.
 */
package com.xiaomi.metok.location2;

import android.content.Context;
import android.location.Location;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.dao.LocationCacheEntry;
import com.xiaomi.metok.dao.LocationCacheEntryDao;
import com.xiaomi.metok.dao.LocationCacheEntryDao.Properties;
import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.model.WifiAp;
import com.xiaomi.metok.util.CryptoUtils;

import java.util.Date;

import org.json.JSONObject;

public class LocationCache {

	private static LocationCache instance;
	private Context mContext;
	private Object lock;

	public static LocationCache getInstance() {
		return instance;
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new LocationCache(context);
		}
	}

	private LocationCache(Context context) {
		mContext = context;
		lock = new Object();
	}

	/**
	 * First deletes rows dated at or before now minus the configured days. While the count is
	 * still at or above the item limit, it moves the cutoff one day later and deletes again. For
	 * example, with 30 days, a limit of 1000 and 1200 rows left, rows up to 29 days old go next,
	 * then 28, until fewer than 1000 remain.
	 */
	public void cleanExpired() {
		int days = MetokConfig.getInstance().getCacheLocDays();
		int items = MetokConfig.getInstance().getCacheLocItems();
		// The 24L keeps the product in long arithmetic, so large day counts do not overflow an
		// int.
		long ts = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
		Logger.logDebug("clean location cache");
		synchronized (lock) {
			try {
				LocationCacheEntryDao dao = MetokDatabaseHelper.getSession(
						mContext).getLocationCacheEntryDao();
				dao.queryBuilder().where(Properties.Date.le(ts)).buildDelete()
						.executeDeleteWithoutDetachingEntities();
				while (dao.queryBuilder().buildCount().count() >= items) {
					ts += 24 * 60 * 60 * 1000L;
					dao.queryBuilder().where(Properties.Date.le(ts))
							.buildDelete()
							.executeDeleteWithoutDetachingEntities();
				}
			} catch (Exception e) {
				Logger.logError("delete entry error: " + e);
			} finally {
				MetokDatabaseHelper.closeSession();
			}
		}

	}

	/**
	 * Returns null if building the JSON, converting to UTF-8 or encrypting fails. The new entry is
	 * dated now.
	 */
	private static LocationCacheEntry createEntry(CacheKey cacheKey,
			Location location) {
		LocationCacheEntry e = null;
		byte[] encoded;
		try {
			JSONObject json = new JSONObject();
			json.put("lat", location.getLatitude());
			json.put("lon", location.getLongitude());
			byte[] aes = cacheKey.aesKey.getBytes("UTF-8");
			byte[] clear = json.toString().getBytes("UTF-8");
			encoded = CryptoUtils.encrypt(aes, "AES", clear);
		} catch (Exception e1) {
			Logger.logError("create entry failed:" + e1);
			return e;
		}

		if (encoded == null) {
			Logger.logError("encrypt failed");
		} else {
			e = new LocationCacheEntry(null, cacheKey.key, encoded, new Date());
		}
		return e;
	}

	/**
	 * Rebuilds the CacheKey from the stored key to recover its AES key. It returns null on a
	 * decrypt or parse failure, and otherwise returns a location with an empty provider and an
	 * accuracy fixed at 100.
	 */
	private static Location toLocation(LocationCacheEntry e) {
		Location location = null;
		double lat, lon;
		CacheKey cacheKey = new CacheKey(e.getKey());
		try {
			byte[] aes = cacheKey.aesKey.getBytes("UTF-8");
			byte[] encoded = e.getLoc();
			byte[] clear = CryptoUtils.decrypt(aes, "AES", encoded);
			if (clear == null) {
				Logger.logError("decrypt location failed");
				return location;
			}
			JSONObject json = new JSONObject(new String(clear, "UTF-8"));
			lat = json.getDouble("lat");
			lon = json.getDouble("lon");
		} catch (Exception e1) {
			Logger.logError("parse entry failed: " + e1);
			return location;
		}

		location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(100);
		return location;
	}

	/**
	 * An existing row for the key is left unchanged, including its date.
	 */
	private void insertIfAbsent(CacheKey cacheKey, Location location) {
		synchronized (lock) {
			try {
				LocationCacheEntryDao dao = MetokDatabaseHelper.getSession(
						mContext).getLocationCacheEntryDao();
				LocationCacheEntry e = dao.queryBuilder()
						.where(Properties.Key.eq(cacheKey.key)).build()
						.unique();
				if (e != null) {
					return;
				}
				e = createEntry(cacheKey, location);
				if (e != null) {
					dao.insert(e);
				}
			} catch (Exception e) {
				Logger.logError("insert entry error: " + e);
			} finally {
				MetokDatabaseHelper.closeSession();
			}
		}

	}

	/**
	 * Any exception from the query is logged and gives null, the same result as a missing row.
	 */
	private LocationCacheEntry findEntry(CacheKey cacheKey) {
		synchronized (lock) {
			try {
				LocationCacheEntryDao dao = MetokDatabaseHelper.getSession(
						mContext).getLocationCacheEntryDao();
				return dao.queryBuilder()
						.where(Properties.Key.eq(cacheKey.key)).build()
						.unique();
			} catch (Exception e) {
				Logger.logError("insert entry error: " + e);
			} finally {
				MetokDatabaseHelper.closeSession();
			}
			return null;
		}

	}

	/**
	 * Null arguments are only warned about, and nothing is stored for them.
	 */
	public void putCell(CellRecord cell, Location location) {
		if (cell == null || location == null) {
			Logger.logWarning("arguments null");
		} else {
			CacheKey cacheKey = CacheKey.fromCell(cell);
			if (cacheKey != null) {
				insertIfAbsent(cacheKey, location);
			}
		}
	}

	/**
	 * Only the BSSID enters the key, so the other WifiAp fields do not matter here.
	 */
	public void putWifi(WifiAp wifi, Location location) {
		if (wifi == null || location == null) {
			return;
		}
		CacheKey cacheKey = CacheKey.fromWifi(wifi);
		if (cacheKey != null) {
			updateEntry(cacheKey, location);
		}
	}

	/**
	 * Re-encrypts and re-dates an existing row, or inserts a new one when absent. Refreshing the
	 * date restarts that row's age for cleanExpired.
	 */
	private void updateEntry(CacheKey cacheKey, Location location) {
		synchronized (lock) {
			try {
				LocationCacheEntryDao dao = MetokDatabaseHelper.getSession(
						mContext).getLocationCacheEntryDao();
				LocationCacheEntry e = dao.queryBuilder()
						.where(Properties.Key.eq(cacheKey.key)).build()
						.unique();
				if (e != null) {
					// If encryption fails, the existing row keeps its old location and date.
					byte[] encoded = encodeLocation(cacheKey, location);
					if (encoded != null) {

						Logger.logDebug("update location to localcache");
						e.setLoc(encoded);
						e.setDate(new Date());
						dao.update(e);
					}
				} else {

					Logger.logError("add location to localcache");
					e = createEntry(cacheKey, location);
					if (e != null) {
						dao.insert(e);
					}
				}
			} catch (Exception e) {
				Logger.logError("insert or update entry error: " + e);
			} finally {
				MetokDatabaseHelper.closeSession();
			}
		}

	}

	/**
	 * Produces the same encrypted JSON as createEntry, but without building a row, so that
	 * updateEntry can replace only the payload.
	 */
	private byte[] encodeLocation(CacheKey cacheKey, Location location) {
		byte[] encoded;
		try {
			JSONObject json = new JSONObject();
			json.put("lat", location.getLatitude());
			json.put("lon", location.getLongitude());
			byte[] aes = cacheKey.aesKey.getBytes("UTF-8");
			byte[] clear = json.toString().getBytes("UTF-8");
			encoded = CryptoUtils.encrypt(aes, "AES", clear);
		} catch (Exception e1) {
			Logger.logError("convert failed:" + e1);
			return null;
		}
		return encoded;
	}

	/**
	 * Returns null when the key cannot be made, no row exists, or decryption fails.
	 */
	public Location getCellLocation(CellRecord cell) {
		Location location = null;
		if (cell != null) {
			CacheKey cacheKey = CacheKey.fromCell(cell);
			if (cacheKey != null) {
				LocationCacheEntry e = findEntry(cacheKey);
				if (e != null) {
					location = toLocation(e);
				}
			}
		}
		return location;
	}

	/**
	 * Lookup uses only the BSSID, so any WifiAp with the same BSSID finds the entry.
	 */
	public Location getWifiLocation(WifiAp wifi) {
		Location location = null;
		if (wifi != null) {
			CacheKey cacheKey = CacheKey.fromWifi(wifi);
			if (cacheKey != null) {
				LocationCacheEntry e = findEntry(cacheKey);
				if (e != null) {
					location = toLocation(e);
				}
			}
		}
		return location;
	}

}
