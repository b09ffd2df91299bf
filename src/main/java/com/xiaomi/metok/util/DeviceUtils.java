/*
 * Gathers device identity and build details: IMEIs from the telephony wrapper with a
 * system-property fallback, model and build version strings, and a channel label from build flags
 * and region. MCC and MNC are parsed from the gsm.operator.numeric property. IMEI, model and
 * version are cached in static fields and reused on later calls, while the other lookups query
 * each time. Helpers also produce an MD5 hex digest, the app's version name and code, cell keys
 * and JSON, and a calendar for the next whole hour.
 */
package com.xiaomi.metok.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.model.CellRecord;

import java.util.Calendar;

import org.json.JSONObject;

import miui.os.Build;

@SuppressWarnings({ "unused", "deprecation" })
public final class DeviceUtils {
    // Index 0 and index 1 hold slots 0 and 1. A null entry means nothing has been found yet, so a
    // failed lookup is retried on the next call.
    private static String[] imeiCache = new String[2];
    private static String modelCache = null;
    private static String versionCache = null;

    // Returns null for null, empty or all-zero numeric input. When a comma sits at either end,
    // every comma is removed: "12345," becomes "12345", and ",0,0" becomes "00", which parses to 0
    // and gives null. A value starting with '0' that is not numeric, such as "0AB", also gives
    // null. Values not starting with '0' are kept as they are.
    private static String normalizeImei(String imei) {
        if (imei == null || imei.isEmpty()) {
            return null;
        }
        if (imei.startsWith(",") || imei.endsWith(",")) {
            imei = imei.replace(",", "");
        }
        if (imei.startsWith("0")) {
            try {
                if (Long.parseLong(imei) == 0) {
                    imei = null;
                }
            } catch (Exception e) {
                imei = null;
            }
        }
        return imei;
    }

    // Order of preference: cached slot 0, cached slot 1, a fresh slot 0 read, slot 1 when more
    // than one phone is reported, then a read-only system property. A value from the property is
    // not cached, so each call repeats the telephony lookups while only the property yields an
    // IMEI.
    public static String getImei() {
        if (imeiCache[0] != null) {
            return imeiCache[0];
        }
        if (imeiCache[1] != null) {
            return imeiCache[1];
        }
        String sIMEI = normalizeImei(MiuiTelephonyUtils.getImeiForSlot(0));
        if (sIMEI == null) {
            int phoneCount = MiuiTelephonyUtils.getPhoneCount();
            if (phoneCount > 1) {
                sIMEI = normalizeImei(MiuiTelephonyUtils.getImeiForSlot(1));
                if (sIMEI != null) {
                    imeiCache[1] = sIMEI;
                    return imeiCache[1];
                }
            }
            sIMEI = normalizeImei(SystemPropertyUtils.get("ro.ril.miui.imei", ""));
            return sIMEI;
        } else {
            imeiCache[0] = sIMEI;
            return imeiCache[0];
        }
    }

    public static String getImeiForSlot(int slotid) {
        // Any out-of-range slot becomes 0. When the phone count is unavailable (-1 or 0), every
        // slot, including 0, fails this test and maps to 0.
        if (slotid < 0 || slotid >= MiuiTelephonyUtils.getPhoneCount()) {
            slotid = 0;
        }
        String sIMEI;
        if (imeiCache[slotid] != null && !imeiCache[slotid].isEmpty()) {
            return imeiCache[slotid];
        } else {
            sIMEI = normalizeImei(MiuiTelephonyUtils.getImeiForSlot(slotid));
            if (sIMEI == null) {
                sIMEI = normalizeImei(SystemPropertyUtils.get("ro.ril.miui.imei", ""));
                if (sIMEI == null) {
                    return null;
                }
            } 
            // Unlike getImei, this caches a property-derived value too, so later calls for the
            // slot skip the telephony layer.
            imeiCache[slotid] = sIMEI;
            Logger.logDebug(String.format("IMEI[%d]=%s", slotid, imeiCache[slotid]));
            return imeiCache[slotid];
        }
    }

    // Caches the model after the first non-empty read, with spaces removed ("A B C" becomes
    // "ABC"). An empty property is read again on every call.
    public static String getDeviceModel() {
    	if (modelCache == null || modelCache.isEmpty()) {
    		modelCache = SystemPropertyUtils.get("ro.product.model", "");
            modelCache = modelCache.replaceAll(" ", "");
            Logger.logDebug("device model: " + modelCache);
    	}
        return modelCache;
    }

    // Cached like the model, but spaces are kept.
    public static String getDeviceVersion() {
    	if (versionCache == null || versionCache.isEmpty()) {
    		versionCache = SystemPropertyUtils.get("ro.build.version.incremental", "");
        	Logger.logDebug("device version: " + versionCache);
    	}
        return versionCache;
    }

    // Product region, e.g. "CN"; the same property getBuildChannel reads, with the same default.
    public static String getRegion() {
        return SystemPropertyUtils.get("ro.product.locale.region", "CN");
    }

    // The checks run in a fixed order. A CTS build wins outright, and any region other than "CN"
    // gives "global" before the alpha, dev and stable flags are checked. A "CN" build with none of
    // those flags falls back to "alpha".
    public static String getBuildChannel() {
        if (Build.IS_CTS_BUILD) {
            return "cts";
        }

        String sRegion = SystemPropertyUtils.get("ro.product.locale.region", "CN");
        if (!sRegion.equals("CN")) {
            return "global";
        }
        if (Build.IS_ALPHA_BUILD) {
            return "alpha";
        }
        if (Build.IS_DEVELOPMENT_VERSION) {
            return "dev";
        }
        if (Build.IS_STABLE_VERSION) {
            return "stable";
        }
        return "alpha";
    }

    // The property may hold one operator code per slot, separated by a comma; the first three
    // characters of a slot's code are its MCC. For "12345,67890", slot 0 gives 123 and slot 1
    // gives 678. Returns -1 for an out-of-range slot, a property of one character or less, a
    // missing part, or a part that is shorter than three characters or not numeric.
    public static int getMccForSlot(int slotid) {
        int mcc = -1;
        int phoneCount = MiuiTelephonyUtils.getPhoneCount();
        if (slotid < 0 || slotid >= phoneCount) {
        	return mcc;
        }
        
        String networkOperator = SystemPropertyUtils.get("gsm.operator.numeric", "");
        if (networkOperator == null) {
            return mcc;
        }
        int len = networkOperator.length();
        if (networkOperator.isEmpty() || len <= 1) {
        	return mcc;
        }
        Logger.logDebug("gsm.operator.numeric=" + networkOperator);

        String firstOperatorInfo = null;
        String secondOperatorInfo = null;
        // A comma at index 0 means only the second slot has a code, and no comma means only the
        // first does. A trailing comma is trimmed off and leaves the second part null.
        int commaIndex = networkOperator.indexOf(',');
        if (commaIndex == 0) {
            secondOperatorInfo = networkOperator.substring(1);
        } else if (commaIndex < 0) {
            firstOperatorInfo = networkOperator;
        } else if (commaIndex == len - 1) {
            firstOperatorInfo = networkOperator.substring(0, len - 1);
        } else {
            firstOperatorInfo = networkOperator.substring(0, commaIndex);
            secondOperatorInfo = networkOperator.substring(commaIndex + 1);
        }
        try {
            if (slotid == 0) {
                if (firstOperatorInfo == null) {
                    return mcc;
                }
                return Integer.parseInt(firstOperatorInfo.substring(0, 3));
            } else {
                // On a single-slot device a second code is ignored even when present.
                if (phoneCount <= 1 || secondOperatorInfo == null) {
                    return mcc;
                }
                return Integer.parseInt(secondOperatorInfo.substring(0, 3));
            }
        } catch (Exception e) {
            Logger.logError("get mcc failed: " + e);
        }
        return mcc;
    }

    // Falls back to slot 1 only when slot 0 yields no MCC and more than one phone is reported.
    public static int getMcc() {
        int phoneCount = MiuiTelephonyUtils.getPhoneCount();
        int mcc = getMccForSlot(0);
        if (mcc < 0 && phoneCount > 1) {
            mcc = getMccForSlot(1);
        }
        return mcc;
    }

    // Splits the property the same way as getMccForSlot; the MNC is everything after the first
    // three characters. "12345" gives 45, and leading zeros are lost, so "12305" gives 5. A
    // three-character code parses "" and throws, which yields -1.
    public static int getMncForSlot(int slotid) {
        int mnc = -1;
        int phoneCount = MiuiTelephonyUtils.getPhoneCount();
        if (slotid < 0 || slotid >= phoneCount) {
        	return mnc;
        }

        String networkOperator = SystemPropertyUtils.get("gsm.operator.numeric", "");
        if (networkOperator == null) {
            return mnc;
        }
        int len = networkOperator.length();
        if (networkOperator.isEmpty() || len <= 1) {
            return mnc;
        }
        Logger.logDebug("gsm.operator.numeric=" + networkOperator);

        String firstOperatorInfo = null;
        String secondOperatorInfo = null;
        int commaIndex = networkOperator.indexOf(',');
        if (commaIndex == 0) {
            secondOperatorInfo = networkOperator.substring(1);
        } else if (commaIndex < 0) {
            firstOperatorInfo = networkOperator;
        } else if (commaIndex == len - 1) {
            firstOperatorInfo = networkOperator.substring(0, len - 1);
        } else {
            firstOperatorInfo = networkOperator.substring(0, commaIndex);
            secondOperatorInfo = networkOperator.substring(commaIndex + 1);
        }
        try {
            if (slotid == 0) {
                if (firstOperatorInfo == null) {
                    return mnc;
                }
                return Integer.parseInt(firstOperatorInfo.substring(3));
            } else {
                if (phoneCount <= 1 || secondOperatorInfo == null) {
                    return mnc;
                }
                return Integer.parseInt(secondOperatorInfo.substring(3));
            }
        } catch (Exception e) {
            Logger.logError("get mnc failed: " + e);
        }
        return mnc;
    }

    // Falls back independently of getMcc, so for "123,45678" on a two-slot device, the MCC comes
    // from slot 0 and the MNC from slot 1.
    public static int getMnc() {
        int phoneCount = MiuiTelephonyUtils.getPhoneCount();
        int mnc = getMncForSlot(0);
        if (mnc < 0 && phoneCount > 1) {
            mnc = getMncForSlot(1);
        }
        return mnc;
    }

    // Hex-encodes the 16-byte digest as 32 lowercase characters, two per byte. The high nibble
    // needs & 0xf because b is sign-extended: byte 0xA3 (-93) becomes 0xFFFFFFA3, >>> 4 gives
    // 0x0FFFFFFA, and masking leaves 0xA. A null orig throws inside the try, and null is returned.
    public static String md5(String orig) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        final String RESULT_IS_NULL = null;
        try {
            byte[] inputBytes = orig.getBytes();
            java.security.MessageDigest digester = java.security.MessageDigest
                    .getInstance("MD5");
            digester.update(inputBytes);
            byte[] resultBytes = digester.digest();
            int resultBytesLen = resultBytes.length;
            char resultCharArray[] = new char[resultBytesLen * 2];
            int index = 0;
            for (byte b : resultBytes) {
                resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
                resultCharArray[index++] = hexDigits[b & 0xf];
            }
            return new String(resultCharArray);
        } catch (Exception e) {
            Logger.logError("Generate md5 value failed." + e.getMessage());
        }
        return RESULT_IS_NULL;
    }
    
    // Reads this app's own package info and returns "" on failure; getVersionCode returns 0 in the
    // same case.
    public static String getVersionName() {
        PackageManager packageManager = MetokApplication.getInstance().getPackageManager();
        String currentVersionName = "";

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(MetokApplication.getInstance().getPackageName(), 0);
            currentVersionName = packageInfo.versionName;
            Logger.logDebug("currentVersionName====" + currentVersionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentVersionName;
    }
    
    public static int getVersionCode() {
    	int currentVersionCode = 0;
    	PackageManager packageManager = MetokApplication.getInstance().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(MetokApplication.getInstance().getPackageName(), 0);
            currentVersionCode = packageInfo.versionCode;
            Logger.logDebug("currentVersionCode====" + currentVersionCode);
        } catch (Exception e) {
            Logger.logError("getCurrentVersionCode, Exception: " + Log.getStackTraceString(new Exception()));
        }
        return currentVersionCode;
    }

    // used for mcc-mnc-lac-cid
    public static final String formatKey(CellRecord cr) {
        // Builds fixed-width hex fields: 3 digits for MCC, 4 for MNC, 8 for LAC and 8 for CID, 23
        // characters in all. For example, mcc 460, mnc 0, lac 4096 and cid 1 give
        // "1cc0000000010000000001". A value wider than its field lengthens the key.
        return String.format("%03x%04x%08x%08x", cr.mcc, cr.mnc, cr.lac, cr.cid);
    }

    // The cell as the servers take it in "currentCells": the record's own JSON at the "detail"
    // level (radio, mcc, mnc, lac, cid, registered, dbm and the fields of its radio type).
    public static JSONObject cellToJson(CellRecord cr) {
        return cr == null ? null : cr.toJson("detail");
    }
    
    // Checks only the IMEI that getImei selects, so a listed IMEI for the other slot does not
    // match. Returns false when there is no IMEI or the list is null or empty, and null list
    // entries never match.
    public static boolean hasImeiIn(String[] idList) {
    	boolean has = false;
    	String imei = getImei();
    	if (imei == null || imei.isEmpty() || idList == null || idList.length == 0) {
    		return false;
    	} else {
    		for (String s : idList) {
        		if (imei.equals(s)) {
        			has = true;
        			break;
        		}
        	}
    	}
    	if (!has) {
    		Logger.logDebug("default collect track is false");
    	}
    	return has;
    }
    
    // Gives the start of the next local hour. At 23:xx, hour + 1 = 24 rolls over to 00:00 the next
    // day because Calendar is lenient by default. Milliseconds are not cleared, so the result
    // keeps the current millisecond value.
    public static Calendar getNextHourCalendar() {
	    Calendar cal = Calendar.getInstance();
	
	    int year = cal.get(Calendar.YEAR);
	    int month = cal.get(Calendar.MONTH);
	    int day = cal.get(Calendar.DAY_OF_MONTH);
	    int hour = cal.get(Calendar.HOUR_OF_DAY);
	    cal.set(year, month, day, hour + 1, 0, 0);
	
	    return cal;
	}
}
