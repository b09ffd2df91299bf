/*
 * Builds and sends the authenticated POST that fetches frequent locations. sendRequest checks
 * connectivity, reads the base URL from MetokConfig and appends the signed query from signQuery.
 * It then posts a JSON body carrying the device identifier digest, with two device headers. Any
 * step that cannot produce its value logs an error and makes the whole request return null instead
 * of throwing. Otherwise the result is whatever HttpsUtils.postJson returns.
 */
package com.xiaomi.metok.frequentlocation;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.NetworkMonitor;
import com.xiaomi.metok.util.DeviceUtils;
import com.xiaomi.metok.util.HttpsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FrequentLocationRequest {
    /**
     * Overwritten from config on each call, so a changed URL takes effect at the next request.
     */
    private static String baseUrl;

    public static String sendRequest() {
        // Returns null only when both checks report no connection.
        if (!NetworkMonitor.getInstance().isWifiConnected() && !NetworkMonitor.getInstance().isConnected()) {
            return null;
        }
        baseUrl = MetokConfig.getInstance().getMurl();
        String signedQuery = buildSignedQuery();
        if (signedQuery == null) {
            Logger.logError("generate token failed");
            return null;
        }
        String url = new StringBuffer(baseUrl).append("/api/v2/frequentLocations").append(signedQuery).toString();
        String imei = DeviceUtils.getImei();
        if (imei == null || imei.isEmpty()) {
            Logger.logError("failed to get imei");
            return null;
        }
        // The body carries the digest of the plain identifier, while the headers and the signature
        // use a digest of a salted form, so the two values differ.
        imei = DeviceUtils.md5(imei);
        if (imei == null || imei.isEmpty()) {
            Logger.logError("failed to get imeiMd5");
            return null;
        }
        String postData;
        try {
            JSONObject postObject = new JSONObject();
            postObject.put("u_i", imei);
            // Asks for all types, details and extensions; narrowing to the caller's types happens
            // later in FrequentLocationService.filterByFrequentTypes.
            postObject.put("f_t", "all");
            postObject.put("d_t", "all");
            postObject.put("ext", "all");
            postData = postObject.toString();
        } catch (Exception e) {
            Logger.logError("generate postdata json error" + e);
            return null;
        }
        Map headers = buildHeaders();
        if (headers == null) {
            Logger.logError("generate head failed");
            return null;
        }
        return HttpsUtils.postJson(url, postData, headers);
    }

    private static String buildSignedQuery() {
        return signQuery("YOUR_APP_KEY", "YOUR_APP_SECRET", "/api/v2/frequentLocations");
    }

    /**
     * Returns null unless both header values are present, and sendRequest treats null as failure.
     */
    private static Map buildHeaders() {
        Map headers = null;
        String encryptedImei = getEncryptedImei();
        String deviceInfo = getDeviceInfo();
        if (!(encryptedImei == null || encryptedImei.isEmpty() || deviceInfo == null || deviceInfo.isEmpty())) {
            headers = new HashMap();
            headers.put("MIUIPVER", encryptedImei);
            headers.put("MIUIPINF", deviceInfo);
        }
        return headers;
    }

    private static String getEncryptedImei() {
        String imei = DeviceUtils.getImei();
        if (imei != null && !imei.isEmpty()) {
            imei = DeviceUtils.md5("miui_iuim" + imei);
            if (imei != null && !imei.isEmpty()) {
                return imei;
            }
            Logger.logError("failed to get imeiMd5");
            return null;
        }
        Logger.logError("failed to get imei");
        return null;
    }

    private static String getDeviceInfo() {
        String deviceModel = DeviceUtils.getDeviceModel();
        String region = DeviceUtils.getRegion();
        int mcc = DeviceUtils.getMcc();
        int mnc = DeviceUtils.getMnc();
        // A negative mcc or mnc counts as unavailable, so a device without usable carrier codes
        // sends no request.
        if (deviceModel == null || deviceModel.isEmpty() || region == null || region.isEmpty() || mcc < 0 || mnc < 0) {
            Logger.logError("failed to get device info");
            return null;
        }
        // Example: model "M", region "R", mcc 460 and mnc 1 give "M__R__460__1".
        return String.format("%s__%s__%d__%d", deviceModel, region, mcc, mnc);
    }

    // Builds "?v=..&k=..&t=..&s=..", where s is taken from md5(verification + secret + timestamp + path)
    private static String signQuery(String appKey, String appSecret, String path) {
        StringBuilder builder = new StringBuilder();
        String imei = DeviceUtils.getImei();
        if (imei == null || imei.isEmpty()) {
            Logger.logError("failed to get imei");
            return null;
        }
        String verification = DeviceUtils.md5("miui_iuim" + imei);
        if (verification == null || verification.isEmpty()) {
            Logger.logError("failed to get verification");
            return null;
        }
        // Keeps characters 8 through 23 of the digest, 16 characters in all; the signature below
        // is cut the same way.
        verification = verification.substring(8, 24);
        // Seconds since the epoch, so the t parameter and the signed timestamp are the same
        // string.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The path is part of the signed text, so the signature depends on the path as well as on
        // the time.
        String sign = DeviceUtils.md5(verification + appSecret + timestamp + path);
        if (sign == null || sign.isEmpty()) {
            Logger.logError("failed to get sign");
            return null;
        }
        sign = sign.substring(8, 24);
        builder.append("?v=" + verification);
        builder.append("&k=" + appKey);
        builder.append("&t=" + timestamp);
        builder.append("&s=" + sign);
        return builder.toString();
    }
}
