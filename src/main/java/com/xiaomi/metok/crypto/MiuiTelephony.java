/*
 * Reaches a platform telephony manager and its extension class through reflection, so the code
 * runs even on devices that lack them. The static block resolves both classes and every Method
 * handle once. Each public wrapper then fetches the singleton through the matching getDefault
 * method and invokes the slot-based method on it. All lookups sit in one try in sequence, so a
 * missing class or method leaves that handle and every later one null. The wrappers then return
 * their fallback: null for strings and lists, -1 for ints, and no action for listenForSlot.
 */
package com.xiaomi.metok.crypto;

import android.telephony.PhoneStateListener;

import com.xiaomi.metok.MetokLog;

import java.lang.reflect.Method;
import java.util.List;

public class MiuiTelephony {
    /**
     * Cached reflective handles: null means the lookup failed or was never reached. Each wrapper
     * checks its getDefault handle and its own method handle before invoking.
     */
    private static Class telephonyClass = null;
    private static Class telephonyExClass = null;
    private static Method getDefaultMethod = null;
    private static Method networkOperatorMethod = null;
    private static Method networkTypeMethod = null;
    private static Method phoneCountMethod = null;
    private static Method imeiMethod = null;
    private static Method getDefaultExMethod = null;
    private static Method allCellInfoMethod = null;
    private static Method listenForSlotMethod = null;
    private static Method neighboringCellInfoMethod = null;
    private static Method simStateMethod = null;

    static {
        // The extension class is resolved after all base methods. A failure on the base class
        // therefore also leaves every extension handle null, while a failure among the extension
        // lookups keeps the base handles usable.
        try {
            telephonyClass = Class.forName("miui.telephony.TelephonyManager");
            getDefaultMethod = telephonyClass.getMethod("getDefault");
            networkOperatorMethod = telephonyClass.getMethod("getNetworkOperatorForSlot", Integer.TYPE);
            networkTypeMethod = telephonyClass.getMethod("getNetworkTypeForSlot", Integer.TYPE);
            phoneCountMethod = telephonyClass.getMethod("getPhoneCount");
            imeiMethod = telephonyClass.getMethod("getImeiForSlot", Integer.TYPE);
            simStateMethod = telephonyClass.getMethod("getSimStateForSlot", Integer.TYPE);
            telephonyExClass = Class.forName("miui.telephony.TelephonyManagerEx");
            getDefaultExMethod = telephonyExClass.getMethod("getDefault");
            allCellInfoMethod = telephonyExClass.getMethod("getAllCellInfoForSlot", Integer.TYPE);
            neighboringCellInfoMethod = telephonyExClass.getMethod("getNeighboringCellInfoForSlot", Integer.TYPE);
            listenForSlotMethod = telephonyExClass.getMethod("listenForSlot", Integer.TYPE, PhoneStateListener.class, Integer.TYPE);
        } catch (Exception ex) {
            MetokLog.debug("can't find miui subscription manager");
            ex.printStackTrace();
        }
    }

    public static String getNetworkOperatorForSlot(int slotId) {
        String result = null;
        try {
            if (getDefaultMethod != null && networkOperatorMethod != null) {
                // getDefault is static, hence the null receiver. It is invoked again on every
                // wrapper call rather than cached.
                Object telephony = getDefaultMethod.invoke(null);
                // A null result passes straight through. Any exception, including a
                // ClassCastException from an unexpected return type, is logged and yields null.
                return (String) networkOperatorMethod.invoke(telephony, slotId);
            }
        } catch (Exception ex) {
        	MetokLog.debug("error when call getNetworkOperatorForSlot");
        	ex.printStackTrace();
        }
        return result;
    }

    public static int getNetworkTypeForSlot(int slotId) {
        int result = -1;
        if (getDefaultMethod != null && networkTypeMethod != null) {
            try {
                Object telephony = getDefaultMethod.invoke(null);
                // The (int) cast unboxes the Integer returned by invoke. A null return throws
                // NullPointerException, which is caught and leaves -1.
                result = (int) networkTypeMethod.invoke(telephony, slotId);
            } catch (Exception ex) {
            	MetokLog.debug("error when call getNetworkOperatorForSlot");
            }
        }

        return result;
    }

    /**
     * Returns -1 when the count cannot be read.
     */
    public static int getPhoneCount() {
        int result = -1;
        if (getDefaultMethod != null && phoneCountMethod != null) {
            try {
                Object telephony = getDefaultMethod.invoke(null);
                return (int) phoneCountMethod.invoke(telephony);
            } catch (Exception ex) {
            	MetokLog.debug("error call getPhoneCount");
            }
        }

        return result;
    }

    public static String getImeiForSlot(int slotId) {
        String imei = null;
        if (getDefaultMethod != null && imeiMethod != null) {
            try {
                Object telephony = getDefaultMethod.invoke(null);
                return (String) imeiMethod.invoke(telephony, slotId);
            } catch (Exception ex) {
            	MetokLog.debug("error call getImeiForSlot");
            }
        }

        return imei;
    }

    /**
     * Returns the list raw and unchecked; its element type is whatever the platform method
     * returns.
     */
    public static List getAllCellInfoForSlot(int slotId) {
        List cells = null;
        if (getDefaultExMethod != null && allCellInfoMethod != null) {
            try {
                Object telephony = getDefaultExMethod.invoke(null);
                return (List) allCellInfoMethod.invoke(telephony, slotId);
            } catch (Exception ex) {
            	MetokLog.debug("error call getAllCellInfoForSlot");
            }
        }

        return cells;
    }

    public static List getNeighboringCellInfoForSlot(int slotId) {
        List cells = null;
        if (getDefaultExMethod != null && neighboringCellInfoMethod != null) {
            try {
                Object telephony = getDefaultExMethod.invoke(null);
                return (List) neighboringCellInfoMethod.invoke(telephony, slotId);
            } catch (Exception ex) {
            	MetokLog.debug("error call getNeighboringCellInfoForSlot");
            }
        }

        return cells;
    }

    /**
     * Reports no outcome: when a handle is missing or the call throws, the listener is simply not
     * registered, with at most a debug log.
     */
    public static void listenForSlot(int slotId, PhoneStateListener listener, int events) {
        if (getDefaultExMethod != null && listenForSlotMethod != null) {
            try {
                Object telephony = getDefaultExMethod.invoke(null);
                listenForSlotMethod.invoke(telephony, slotId, listener, events);
            } catch (Exception ex) {
            	MetokLog.debug("error call listenForSlot");
            }
        }

    }

    /**
     * Returns -1 when the state cannot be read; otherwise the platform value is passed through
     * unchanged.
     */
    public static int getSimStateForSlot(int slotId) {
        int state = -1;
        if (getDefaultMethod != null && simStateMethod != null) {
            try {
                Object telephony = getDefaultMethod.invoke(null);
                return (int) simStateMethod.invoke(telephony, slotId);
            } catch (Exception ex) {
            	MetokLog.debug("error call getSimStateForSlot");
            }
        }

        return state;
    }
}
