/*
 * Derives a cache lookup key for a cell or a Wi-Fi access point by hashing a tagged text form of
 * its identity. The last 16 characters of that hash become the AES key for the entry's stored
 * location.
 */
package com.xiaomi.metok.location2;

import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.model.WifiAp;
import com.xiaomi.metok.util.DeviceUtils;

class CacheKey {

	public String key;
	public String aesKey;

	public static CacheKey fromCell(CellRecord cell) {
		String clear = String.format("CELL%s%03d%03d%04x%04x",
				cell.TYPE, cell.mcc, cell.mnc, cell.lac, cell.cid);
		String key = DeviceUtils.md5(clear);
		// A null hash gives a null key, and callers then skip the cache.
		return key != null ? new CacheKey(key) : null;
	}

	public static CacheKey fromWifi(WifiAp w) {
		String clear = String.format("WIFI%s", w.BSSID);
		String key = DeviceUtils.md5(clear);
		return key != null ? new CacheKey(key) : null;
	}

	public CacheKey(String key) {
		this.key = key;
		int sep = this.key.length() - 16;
		this.aesKey = this.key.substring(sep);
	}

}
