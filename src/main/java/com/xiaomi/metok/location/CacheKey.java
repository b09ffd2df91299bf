/*
 * Turns a cell or a Wi-Fi access point into a cache key by hashing a tagged description with
 * DeviceInfo.md5; when the hash is null, no key is made.
 */
package com.xiaomi.metok.location;

import com.xiaomi.metok.cell.CellRecord;
import com.xiaomi.metok.cell.WifiAp;
import com.xiaomi.metok.crypto.DeviceInfo;

class CacheKey {
	public String key;
	public String secret;

	public static CacheKey fromCell(CellRecord cell) {
		// Fields are padded: mnc 1 gives "001" and lac 10 gives "000a". secret is the last 16
		// characters of the hash.
		String value = String.format("CELL%s%03d%03d%04x%04x", cell.TYPE, cell.mcc, cell.mnc, cell.lac, cell.cid);
		String key = DeviceInfo.md5(value);
		if (key != null) {
			return new CacheKey(key);
		}
		return null;
	}
	
	public static CacheKey fromWifi(WifiAp wifi) {
		// The WIFI prefix keeps these hash inputs apart from the CELL ones.
		String value = String.format("WIFI%s", wifi.BSSID);
		String key = DeviceInfo.md5(value);
		if (key != null) {
			return new CacheKey(key);
		}
		return null;
	}

	/**
	 * The key must have at least 16 characters, or substring throws.
	 */
	public CacheKey(String key) {
		this.key = key;

		int size = this.key.length();
		this.secret = this.key.substring(size - 16);
	}

}
