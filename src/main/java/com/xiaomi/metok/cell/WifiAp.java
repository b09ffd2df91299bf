/*
 * Holds one scanned Wi-Fi access point and renders it as JSON in the same shape as cell records,
 * with radio fixed to "WIFI".
 */
package com.xiaomi.metok.cell;

import org.json.JSONObject;

public final class WifiAp {
    public String BSSID;
    public String SSID;
    public int dbm;
    public boolean registered;

    public WifiAp(String bssid, String ssid, int dbm, boolean registered) {
        this.BSSID = bssid;
        this.SSID = ssid;
        this.dbm = dbm;
        this.registered = registered;
    }

    /**
     * Only mode "detail" adds dbm. A null mode throws inside the try and yields null.
     */
    public JSONObject toJson(String mode) {
        JSONObject json = null;
        try {
            json = new JSONObject();

            json.put("radio", "WIFI").put("bssid", BSSID).put("ssid", SSID)
                    .put("registered", registered);
            if (mode.equals("detail")) {
                json.put("dbm", dbm);
            }
        } catch (Exception ex) {
            return null;
        }

        return json;
    }

    @Override
    public String toString() {
        // Omits signal strength and the registered flag.
        return String.format("%s:  %s", SSID, BSSID);
    }
}
