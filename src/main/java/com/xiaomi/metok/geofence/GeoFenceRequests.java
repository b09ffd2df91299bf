/*
 * Builds signed HTTPS POST requests to a geofence service and returns the raw response body as a
 * String, or null when the request is skipped or fails to build. Every public method follows the
 * same order: check connectivity, read the base URL from MetokConfig into the shared static field,
 * append the path and a signed query suffix, build a JSON body (mostly from the current
 * CellMonitor cells), then send it through HttpsUtils.postJson. The fetch methods ask for cells
 * near a Wi-Fi BSSID, near a coordinate, or across an area, and reportGeoFenceEvent reports a
 * fence action.
 */
package com.xiaomi.metok.geofence;

import android.location.Location;

import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.NetworkMonitor;
import com.xiaomi.metok.dao.GeoFence;
import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.util.DeviceUtils;
import com.xiaomi.metok.util.HttpsUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoFenceRequests {
    /**
     * Shared by all methods and overwritten from MetokConfig at the start of each request, so a
     * changed config takes effect on the next call.
     */
    private static String baseUrl;

    /**
     * Asks the loccells endpoint for cells near the given BSSID, sending the current serving cells
     * as context; returns null when offline or when the body cannot be built.
     */
    public static String fetchLocCellsByBssid(String bssid, int radius) {
        String locCellsResult = null;
        // The request goes ahead if either Wi-Fi or any network is reported connected; only when
        // both checks fail does it return null.
        if (!NetworkMonitor.getInstance().isWifiConnected() && !NetworkMonitor.getInstance().isConnected()) {
            Logger.logDebug("can't connect to network");
            return locCellsResult;
        }

        StringBuffer urlBuffer;
        String postData;
        baseUrl = MetokConfig.getInstance().getFurl();
        urlBuffer = new StringBuffer(baseUrl);
        String path = "/api/v1/loccells";
        // The suffix is signed over the path alone, so the same path must be passed here and used
        // in the URL.
        urlBuffer.append(path).append(signQuerySuffix(path));

        CellMonitor cellMonitor = CellMonitor.getInstance();
        try {
            JSONObject bodyJson = new JSONObject();
            JSONArray cellJsonArray = new JSONArray();
            // One entry per SIM slot; slots with no cell record are skipped, so the array can be
            // empty.
            for (int i = 0; i < cellMonitor.getPhoneCount(); i++) {
                CellRecord cell = cellMonitor.getCellInfo(i);
                if (cell != null) {
                    cellJsonArray.put(DeviceUtils.cellToJson(cell));
                }
            }
            bodyJson.put("currentCells", cellJsonArray);
            bodyJson.put("bssid", bssid);

            // A non-positive radius falls back to 500, e.g. radius 0 or -3 sends 500, while 200 is
            // sent as 200.
            if (radius > 0) {
                bodyJson.put("radius", radius);
            } else {
                bodyJson.put("radius",500);//default
            }

            JSONObject spareJson = new JSONObject();
            spareJson.put("level", "all");
            bodyJson.put("spare", spareJson);

            postData = bodyJson.toString();
        } catch (Exception ex) {
            Logger.logError("generate postdata json error" + ex);
            return locCellsResult;
        }


        // A null third argument is passed unchanged; the method returns whatever postJson yields.
        locCellsResult = HttpsUtils.postJson(urlBuffer.toString(), postData, null);

        return locCellsResult;
    }

    /**
     * Same request as fetchLocCellsByBssid, but a coordinate replaces the BSSID in the body.
     */
    public static String fetchLocCellsByLocation(double lat, double lon, float radius) {
        String locCellsResult = null;
        if (!NetworkMonitor.getInstance().isWifiConnected() && !NetworkMonitor.getInstance().isConnected()) {
            Logger.logDebug("can't connect to network");
            return locCellsResult;
        }
        StringBuffer urlBuffer;
        String postData;
        baseUrl = MetokConfig.getInstance().getFurl();
        urlBuffer = new StringBuffer(baseUrl);
        String path = "/api/v1/loccells";
        urlBuffer.append(path).append(signQuerySuffix(path));

        CellMonitor cellMonitor = CellMonitor.getInstance();
        try {
            JSONObject bodyJson = new JSONObject();
            JSONArray cellJsonArray = new JSONArray();
            for (int i = 0; i < cellMonitor.getPhoneCount(); i++) {
                CellRecord cell = cellMonitor.getCellInfo(i);
                if (cell != null) {
                    cellJsonArray.put(DeviceUtils.cellToJson(cell));
                }
            }
            bodyJson.put("currentCells", cellJsonArray);
            // The point is encoded as a two-element array in longitude, latitude order, not
            // latitude first.
            JSONArray loc = new JSONArray();
            loc.put(lon);
            loc.put(lat);
            bodyJson.put("loc", loc);

            // Radius here is a float, so a value such as 250.5 is sent as is; non-positive values
            // become 500.
            if (radius > 0) {
                bodyJson.put("radius", radius);
            } else {
                bodyJson.put("radius",500);//default
            }

            JSONObject spareJson = new JSONObject();
            spareJson.put("level", "all");
            bodyJson.put("spare", spareJson);

            postData = bodyJson.toString();
        } catch (Exception ex) {
            Logger.logError("generate postdata json error" + ex);
            return locCellsResult;
        }

        locCellsResult = HttpsUtils.postJson(urlBuffer.toString(), postData, null);

        return locCellsResult;
    }

    /**
     * Asks the areacells endpoint for fence cells around a point, listing fences the caller
     * already holds so the service can take them into account.
     */
    public static String fetchAreaCells(List existedFences, double lat, double lon, float radius) {
        String areaCellsResult = null;
        if (!NetworkMonitor.getInstance().isWifiConnected() && !NetworkMonitor.getInstance().isConnected()) {
            Logger.logDebug("can't connect to network");
            return areaCellsResult;
        }

        StringBuffer urlBuffer;
        CellMonitor cellMonitor;
        String postData;

        baseUrl = MetokConfig.getInstance().getFurl();
        String path = "/api/v1/areacells";
        urlBuffer = new StringBuffer(baseUrl);
        urlBuffer.append(path).append(signQuerySuffix(path));

        cellMonitor = CellMonitor.getInstance();
        try {
            JSONObject bodyJson = new JSONObject();
            //add imei_md5
            String imei = DeviceUtils.getImei();
            if (imei == null || imei.isEmpty()) {
                Logger.logError("failed to get imei");
                return areaCellsResult;
            }
            String imeiMd5 = DeviceUtils.md5(imei);
            if (imeiMd5 == null || imeiMd5.isEmpty()) {
                Logger.logError("failed to get imeiMd5");
                return areaCellsResult;
            }
            bodyJson.put("imei", imeiMd5);

            JSONArray cellJsonArray = new JSONArray();
            for (int i = 0; i < cellMonitor.getPhoneCount(); i++) {
                CellRecord cell = cellMonitor.getCellInfo(i);
                if (cell != null) {
                    cellJsonArray.put(DeviceUtils.cellToJson(cell));
                }
            }
            bodyJson.put("currentCells", cellJsonArray);

            JSONArray exAreaJsonArray = new JSONArray();
            // A null or empty list still sends an empty existedAreas array; each element is put
            // into the array as it is, with no conversion.
            if (existedFences == null || existedFences.isEmpty()) {
                Logger.logDebug("requestBusinessFenceCells no local fences");
            } else {
                for (Object fence : existedFences) {
                    exAreaJsonArray.put(fence);
                }
            }
            bodyJson.put("existedAreas", exAreaJsonArray);

            JSONObject spareJson = new JSONObject();

            spareJson.put("latitude", lat);
            spareJson.put("longitude", lon);
            // Same 500 fallback as the other methods, but written as a float, so 0 sends 500.0.
            spareJson.put("radius", radius <= 0 ? 500.0F : radius);//default 500
            spareJson.put("level", "all");
            bodyJson.put("spare", spareJson);

            postData = bodyJson.toString();
        } catch (Exception ex) {
            Logger.logError("generate postdata json error" + ex);
            return areaCellsResult;
        }

        areaCellsResult = HttpsUtils.postJson(urlBuffer.toString(), postData, null);

        return areaCellsResult;
    }

    /**
     * Reports an action on a fence to the utrack endpoint; returns null without sending if there
     * is no network, no fence ID, no IMEI, or no location.
     */
    public static String reportGeoFenceEvent(GeoFence geoFence, String action, Location loc) {
        String reportResult = null;
        String fenceId;
        StringBuffer urlBuffer;
        String postData;

        if (!NetworkMonitor.getInstance().isWifiConnected() && !NetworkMonitor.getInstance().isConnected()) {
            Logger.logDebug("can't connect to network");
            return reportResult;
        }

        baseUrl = MetokConfig.getInstance().getFurl();
        String path = "/api/v1/utrack";
        urlBuffer = new StringBuffer(baseUrl);
        urlBuffer.append(path).append(signQuerySuffix(path));

        try {
            if (geoFence != null) {
                fenceId = geoFence.getFence_id();
            } else {
                fenceId = null;
            }

            // A null fence and a fence with a null ID are treated alike and nothing is reported.
            if (fenceId == null) {
                Logger.logDebug("no fence ID, no need report");
                return reportResult;
            }

            JSONObject bodyJson = new JSONObject();

            //add imei_md5
            String imei = DeviceUtils.getImei();
            if (imei == null || imei.isEmpty()) {
                Logger.logError("failed to get imei");
                return reportResult;
            }
            String imeiMd5 = DeviceUtils.md5(imei);
            if (imeiMd5 == null || imeiMd5.isEmpty()) {
                Logger.logError("failed to get imeiMd5");
                return reportResult;
            }
            bodyJson.put("imei", imeiMd5);

            bodyJson.put("area", fenceId);
            bodyJson.put("action", action);
            // Seconds since the epoch by integer division, e.g. 12345678 ms becomes 12345.
            bodyJson.put("ts", System.currentTimeMillis()/1000);

            // The body is already partly built here, but a missing location still cancels the
            // report.
            if (loc == null) {
                return reportResult;
            }
            JSONArray cur = new JSONArray();
            cur.put(loc.getLongitude());
            cur.put(loc.getLatitude());
            bodyJson.put("current", cur);

            JSONObject spareJson = new JSONObject();
            JSONArray center = new JSONArray();
            // geoFence is known to be non-null at this point because a null fence returned
            // earlier; the center uses the same longitude, latitude order as current.
            center.put(geoFence.getLon());
            center.put(geoFence.getLat());
            spareJson.put("center",center);
            spareJson.put("radius", geoFence.getRadius());
            bodyJson.put("spare", spareJson);

            postData = bodyJson.toString();
        } catch (Exception ex) {
            Logger.logError("generate postdata json error" + ex);
            return reportResult;
        }

        reportResult = HttpsUtils.postJson(urlBuffer.toString(), postData, null);

        return reportResult;
    }

    /**
     * Supplies the fixed key and secret to buildSignedQuery; the secret is used only inside the
     * signature and is not placed in the URL.
     */
    private static String signQuerySuffix(String path) {
        String appKey = "YOUR_APP_KEY";
        String appSecret = "YOUR_APP_SECRET";
        return buildSignedQuery(appKey, appSecret,path);
    }

    /**
     * Builds the query string from a device-derived verification token, the app key, a seconds
     * timestamp and a path-bound signature; returns null if the IMEI or either hash is
     * unavailable.
     */
    private static String buildSignedQuery(String appKey, String appSecret, String path) {
        StringBuilder urlBuilder = new StringBuilder();

        String imei = DeviceUtils.getImei();
        if (imei == null || imei.isEmpty()) {
            Logger.logDebug("failed to get imei");
            return null;
        }

        // The verification token depends only on the IMEI, so it stays the same across calls on
        // one device.
        String verification = DeviceUtils.md5("miui_iuim" + imei);
        if (verification == null || verification.isEmpty()) {
            Logger.logError("failed to get verification");
            return null;
        }
        // Keeps characters 8 to 23 of the hash, a 16-character slice, and that shortened value is
        // what feeds the signature and the v parameter.
        verification = verification.substring(8,24);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The signature covers the shortened verification, the secret, the timestamp and the path
        // in that order, so a request to another path or second produces a different value.
        String signature = DeviceUtils.md5(verification + appSecret + timestamp + path);
        if (signature == null || signature.isEmpty()) {
            Logger.logError("failed to get sign");
            return null;
        }
        signature = signature.substring(8,24);

        // The result begins with "?" and is meant to be appended straight after the path, giving
        // v, k, t and s in that order.
        urlBuilder.append("?v=" + verification)
                .append("&k=" + appKey)
                .append("&t=" + timestamp)
                .append("&s=" + signature);
        return urlBuilder.toString();
    }

}
