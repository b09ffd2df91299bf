/*
 * Holds a scanned access point's BSSID, SSID, signal in dBm and registered flag. It serializes
 * them to JSON with radio set to "WIFI" and adds dbm only at detail level.
 */
package com.xiaomi.metok.model;

import org.json.JSONObject;

public final class WifiAp {
	public String BSSID;
	public String SSID;
	public int dbm;
	public boolean registered;

	public WifiAp(String BSSID, String SSID, int dbm, boolean registered) {
		this.BSSID = BSSID;
		this.SSID = SSID;
		this.dbm = dbm;
		this.registered = registered;
	}

	public JSONObject toJson(String level) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("radio", "WIFI").put("bssid", BSSID).put("ssid", SSID)
					.put("registered", registered);
			if (level.equals("detail")) {
				json.put("dbm", dbm);
			}
		} catch (Exception e) {
			// Any failure while building the object returns null rather than a partial object.
			return null;
		}
		return json;
	}

	@Override
	public String toString() {
		// Produces the SSID, a colon, two spaces and then the BSSID.
		return String.format("%s:  %s", SSID, BSSID);
	}

}
