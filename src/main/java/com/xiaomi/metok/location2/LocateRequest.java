/*
 * Asks a remote geolocation endpoint for a position by posting the device's current cells and
 * Wi-Fi access points as JSON. requestLocation drives the whole path. It checks connectivity,
 * builds a signed query string from a salted IMEI hash and a timestamp, and serializes the radio
 * data along with fixed request options. It then builds two identification headers and posts
 * everything over HTTPS. Each step returns null on failure, and the first null stops the request,
 * so the caller gets either the response string or null.
 */
package com.xiaomi.metok.location2;

import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.NetworkMonitor;
import com.xiaomi.metok.WifiMonitor;
import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.model.WifiAp;
import com.xiaomi.metok.util.DeviceUtils;
import com.xiaomi.metok.util.HttpsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocateRequest {
    /**
     * The URI is both appended to the base URL and mixed into the request signature, so the two
     * must stay the same.
     */
    private static final String LOCATING_URI = "/api/v2/geolocate";
    private static final String LOCATING_SIGN_KEY = "locatingV2Key";
    /**
     * Used as the signing secret; it goes into the hash but is never sent in the query.
     */
    private static final String LOCATING_SECRET_KEY = "locatingV2SecurityKey";

    private LocateRequest() {
    }

    /**
     * request location from remote server
     * @return the response from server, null if failed
     */
    public static String requestLocation() {
        // Gives up only when neither a Wi-Fi connection nor any other connection is reported.
        if (!NetworkMonitor.getInstance().isWifiConnected() && !NetworkMonitor.getInstance().isConnected()) {
            return null;
        }

        String query = buildQuerySuffix();
        if (query == null) {
            Logger.logError("generate token failed");
            return null;
        }

        // The URL is the configured base, then the URI, then the query that starts with ?v=.
        String url = new StringBuffer(MetokConfig.getInstance().getMurl()).append(LOCATING_URI)
                .append(query).toString();
        String postdata;
        int phoneCount, currentCellSize;
        try {
            JSONObject jsonObj = new JSONObject();
            // append cells
            JSONArray jsonCells = new JSONArray();
            CellMonitor cellMonitor = CellMonitor.getInstance();
            // phoneCount drives both the cell loop and the SIM-ready loop below, so simActive
            // holds one element per slot, even for slots that have no cell.
            phoneCount = cellMonitor.getPhoneCount();
            for (int i = 0; i < phoneCount; ++i) {
                CellRecord cell = cellMonitor.getCellInfo(i);
                if (cell != null) {
                    int mcc = cell.mcc;
                    int mnc = cell.mnc;
                    int lac = cell.lac;
                    int cid = cell.cid;
                    int dbm = cell.signalStrength;

                    JSONObject jsonCell = new JSONObject();
                    jsonCell.put("mcc", mcc);
                    jsonCell.put("mnc", mnc);
                    jsonCell.put("lac", lac);
                    jsonCell.put("cid", cid);
                    jsonCell.put("dbm", dbm);
                    jsonCell.put("connected", true); // connected is always true
                    jsonCells.put(jsonCell);
                }
            }
            // Counts only the slots that returned a cell; with 2 slots and one null cell this is 1
            // while phoneCount is 2.
            currentCellSize = jsonCells.length();
            jsonObj.put("cellList", jsonCells);
            // APs
            List<WifiAp> wifis = WifiMonitor.getInstance().getWifiList();
            JSONArray jsonWifis = new JSONArray();
            // A null list is skipped and an empty wifiList array is still sent; null entries
            // inside the list are dropped.
            if (wifis != null) {
                for (int i = 0; i < wifis.size(); i++) {
                    WifiAp wifi = wifis.get(i);
                    if (wifi != null) {
                        String bssid = wifi.BSSID;
                        int dbm = wifi.dbm;
                        JSONObject jsonWifi = new JSONObject();
                        jsonWifi.put("bssid", bssid);
                        jsonWifi.put("dbm", dbm);
                        jsonWifi.put("connected", true); // connected is always true
                        jsonWifis.put(jsonWifi);
                    }
                }
                Logger.logDebug("wifiList..num=="+jsonWifis.length());
            }
            jsonObj.put("wifiList", jsonWifis);

            // append other fields
            jsonObj.put("highAccuracy", false);
            jsonObj.put("requireAddress", false);
            jsonObj.put("requirePOI", false);
            jsonObj.put("timeout", 10 * 1000); // timeout value, 10s
            jsonObj.put("convert", true);

            // append caller name
            JSONArray consumerArray = new JSONArray();
            Logger.logDebug("callerpackagename====" + MetokApplication.getInstance().getTag());
            // The application's tag is sent as the only consumer name.
            consumerArray.put(MetokApplication.getInstance().getTag());
            jsonObj.put("consumerApp", consumerArray);

            jsonObj.put("selfPkgVersion", DeviceUtils.getVersionName());

            jsonObj.put("retry", false);

            // append info
            JSONObject jsonSpare = new JSONObject();
            // spare carries per-slot diagnostics alongside the main request fields.
            jsonSpare.put("phoneCount", phoneCount);
            jsonSpare.put("currentCellSize", currentCellSize);

            // append Sim Active
            JSONArray simArray = new JSONArray();
            for (int i = 0; i < phoneCount; ++i) {
                boolean isSimReady = cellMonitor.isSimReady(i);
                JSONObject jsonSim = new JSONObject();
                jsonSim.put("isSimReady", isSimReady);
                simArray.put(jsonSim);
            }
            jsonSpare.put("simActive", simArray);
            jsonObj.put("spare", jsonSpare);

            // Any JSON error above aborts the request with null before the headers are built.
            postdata = jsonObj.toString();
        } catch (Exception e) {
            Logger.logError("generate postdata json error"+ e);
            return null;
        }

        // Headers are built after the body, so a missing device model, version, mcc or mnc fails
        // the request only at this point.
        Map<String, String> headers = buildHeaders();
        if (headers == null) {
            Logger.logError("generate head failed");
            return null;
        }

        // The response text from HttpsUtils is returned unchanged; parsing it is left to the
        // caller.
        return HttpsUtils.postJson(url, postdata, headers);
    }
    
    private static String buildQuerySuffix() {
        return buildSignedQuery(
                LOCATING_SIGN_KEY,
                LOCATING_SECRET_KEY, LOCATING_URI);
    }

    private static Map<String, String> buildHeaders() {
        String imeiHeader = buildImeiHeader();
        String deviceHeader = buildDeviceHeader();
        // Both headers must be non-empty; if either is missing, requestLocation gives up.
        if (imeiHeader == null || imeiHeader.isEmpty() ||
                deviceHeader == null || deviceHeader.isEmpty()) {
            return null;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("MIUIPVER", imeiHeader);
        headers.put("MIUIPINF", deviceHeader);
        return headers;
    }

    private static String buildImeiHeader() {
        String imei = DeviceUtils.getImei();
        if (imei == null || imei.isEmpty()) {
            Logger.logError("failed to get imei");
            return null;
        }

        // This is the same salted hash as in buildSignedQuery, but here the whole digest is sent,
        // while the query carries only characters 8 to 23 of it.
        String imeiMd5 = DeviceUtils.md5("miui_iuim" + imei);
        if (imeiMd5 == null || imeiMd5.isEmpty()) {
            Logger.logError("failed to get imeiMd5");
            return null;
        }

        return imeiMd5;
    }

    private static String buildDeviceHeader() {
        String model = DeviceUtils.getDeviceModel();
        String version = DeviceUtils.getDeviceVersion();
        int mcc = DeviceUtils.getMcc();
        int mnc = DeviceUtils.getMnc();
        // A negative mcc or mnc is treated as unavailable.
        if (model == null || model.isEmpty() ||
                version == null || version.isEmpty() ||
                mcc < 0 || mnc < 0) {
            Logger.logError("failed to get device info");
            return null;
        }
        
        // Fields are joined with double underscores; model X1, version 2.0, mcc 123 and mnc 45
        // give X1__2.0__123__45.
        return String.format("%s__%s__%d__%d",
                model, version, mcc, mnc);
    }

    private static String buildSignedQuery(String keyName, String secret, String uri) {
        String query = null;
        StringBuilder sb = new StringBuilder();

        String imei = DeviceUtils.getImei();
        if (imei != null && !imei.isEmpty()) {
            String imeiMd5 = DeviceUtils.md5("miui_iuim" + imei);
            if (imeiMd5 != null && !imeiMd5.isEmpty()) {
                // substring(8, 24) keeps 16 characters and needs a digest at least 24 characters
                // long.
                String verification = imeiMd5.substring(8, 24);
                // Seconds since the epoch; 1234567 ms becomes 1234.
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                // The signature hashes verification, secret, timestamp and URI in that order; like
                // v, only its characters 8 to 23 are sent.
                String sign = DeviceUtils.md5(verification + secret + timeStamp + uri);
                if (sign != null && !sign.isEmpty()) {
                    String s = sign.substring(8, 24);
                    // A result looks like ?v=<16 chars>&k=locatingV2Key&t=1234&s=<16 chars>, and
                    // the values are appended without URL encoding.
                    query = sb.append("?v=" + verification).append("&k=" + keyName)
                            .append("&t=" + timeStamp).append("&s=" + s)
                            .toString();
                } else {
                    Logger.logError("failed to get sign");
                }
            } else {
                Logger.logError("failed to get verification");
            }
        } else {
            Logger.logError("failed to get imei");
        }

        // Null when the IMEI, its hash or the signature is missing or empty.
        return query;
    }
}
