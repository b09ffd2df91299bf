/*
 * Queries a remote fence service for location cells. It posts the current cell keys, a Wi-Fi bssid
 * and a radius as JSON over HTTPS, with a signed query string built from the device identifier and
 * the current time.
 */
package com.xiaomi.metok.fence;

import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.NetworkMonitor;
import com.xiaomi.metok.cell.CellRecord;
import com.xiaomi.metok.crypto.DeviceInfo;
import com.xiaomi.metok.crypto.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoFenceApi {

    /**
     * Returns null without any request when neither Wi-Fi nor mobile data is connected, or when
     * building the JSON fails; otherwise returns whatever HttpHelper.httpPost gives. Phones with
     * no current cell are skipped, so currentCells may be empty. A radius of zero or less is sent
     * as 200.
     */
    public static String queryGeoFence(String bssid, int radius) {
        String result = null;

        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        if (!networkMonitor.isWifiConnected() && !networkMonitor.isMobileConnected()) {
            MetokLog.debug("can't connect to network");
        } else {
            String path = buildRequestPath();
            StringBuffer sb = new StringBuffer("https://geofence.example");
            sb.append("/api/v1/loccells").append(path);

            CellMonitor cellMonitor = CellMonitor.getInstance();
            String postData = null;
            try {
                JSONObject postObj = new JSONObject();
                JSONArray cellsArray = new JSONArray();
                for(int i = 0; i < cellMonitor.getPhoneCount(); ++i) {
                    CellRecord record = cellMonitor.getCell(i);
                    if (record == null)
                        continue;
                    cellsArray.put(DeviceInfo.formatKey(record));
                }
                postObj.put("currentCells", cellsArray);
                postObj.put("bssid", bssid);
                if (radius > 0)
                    postObj.put("radius", radius);
                else
                    postObj.put("radius", 200);

                postData = postObj.toString();
            } catch (Exception e) {
                MetokLog.error("generate postdata json error" + e);
                return result;
            }

            MetokLog.debug("fence para: " + postData);
            result = HttpHelper.httpPost(sb.toString(), postData, null);
        }

        return result;
    }

    private static String buildRequestPath() {
        return buildSignedUrl("<API_KEY>", "<SECRET_KEY>", "/api/v1/utrack");
    }

    /**
     * Builds "?v=<v>&k=<api>&t=<t>&s=<sgn>". v is characters 8 to 23 of the MD5 of a fixed prefix
     * plus the IMEI, and t is Unix seconds. sgn is characters 8 to 23 of the MD5 of v, secKey, t
     * and signUrl joined in that order. Both digests need at least 24 characters for the
     * substrings. A missing IMEI or digest yields null.
     */
    private static String buildSignedUrl(String api, String secKey, String signUrl) {
        StringBuilder sb = new StringBuilder();
        String returnVal = null;
        String signType = "?v=";
        String apiKey = "&k=";
        String timestamp = "&t=";
        String sign = "&s=";

        String imei = DeviceInfo.getImei();
        if (imei == null || imei.isEmpty()) {
            MetokLog.debug("failed to get imei");
            return returnVal;
        }

        String verification = DeviceInfo.md5("<SALT>" + imei);
        if (verification == null || verification.isEmpty()) {
            MetokLog.error("failed to get verification");
            return returnVal;
        }

        String v = verification.substring(8, 24);
        String t = String.valueOf(System.currentTimeMillis() / 1000);
        String signMD5 = DeviceInfo.md5(v + secKey + t + signUrl);
        if (signMD5 == null || signMD5.isEmpty()) {
            MetokLog.error("failed to get sign");
            return returnVal;
        }

        String sgn = signMD5.substring(8, 24);
        returnVal = sb.append(signType + v).append(apiKey + api)
                .append(timestamp + t).append(sign + sgn).toString();

        return returnVal;
    }
}
