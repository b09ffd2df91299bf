/*
 * Reaches per-SIM-slot telephony calls on two platform classes through reflection. The static
 * block resolves the classes and methods once. Each public method checks its two fields, calls the
 * class's static getDefault to get the instance, and then invokes the slot method on it. A missing
 * method or any failed invocation gives null, -1 or no action instead of an exception.
 */
package com.xiaomi.metok.util;

import android.telephony.PhoneStateListener;

import com.xiaomi.metok.Logger;

import java.lang.reflect.Method;
import java.util.List;

public class MiuiTelephonyUtils {
    private static Class telephonyManagerClass;
    private static Method telephonyManagerGetDefault;
    private static Method networkOperatorForSlotMethod;
    private static Method imeiForSlotMethod;
    private static Method networkTypeForSlotMethod;
    private static Class telephonyManagerExClass;
    private static Method telephonyManagerExGetDefault;
    private static Method allCellInfoForSlotMethod;
    private static Method neighboringCellInfoForSlotMethod;
    private static Method listenForSlotMethod;
    private static Method phoneCountMethod;
    private static Method simStateForSlotMethod;
    private static Method phoneTypeForSlotMethod;

    static {
        // Order matters here: the first failed lookup skips all the lookups after it. For example,
        // if getImeiForSlot is absent, the sim-state and phone-type methods and everything on the
        // Ex class stay null even if they exist.
        try {
            telephonyManagerClass = Class.forName("miui.telephony.TelephonyManager");
            telephonyManagerGetDefault = telephonyManagerClass.getMethod("getDefault");
            networkOperatorForSlotMethod = telephonyManagerClass.getMethod("getNetworkOperatorForSlot", Integer.TYPE);
            networkTypeForSlotMethod = telephonyManagerClass.getMethod("getNetworkTypeForSlot", Integer.TYPE);
            phoneCountMethod = telephonyManagerClass.getMethod("getPhoneCount");
            imeiForSlotMethod = telephonyManagerClass.getMethod("getImeiForSlot", Integer.TYPE);
            simStateForSlotMethod = telephonyManagerClass.getMethod("getSimStateForSlot", Integer.TYPE);
            phoneTypeForSlotMethod = telephonyManagerClass.getMethod("getPhoneTypeForSlot", Integer.TYPE);
            // If only the Ex class is missing, the cell-info and listen fields stay null, while
            // the TelephonyManager methods resolved above still work.
            telephonyManagerExClass = Class.forName("miui.telephony.TelephonyManagerEx");
            telephonyManagerExGetDefault = telephonyManagerExClass.getMethod("getDefault");
            allCellInfoForSlotMethod = telephonyManagerExClass.getMethod("getAllCellInfoForSlot", Integer.TYPE);
            neighboringCellInfoForSlotMethod = telephonyManagerExClass.getMethod("getNeighboringCellInfoForSlot", Integer.TYPE);
            listenForSlotMethod = telephonyManagerExClass.getMethod("listenForSlot", Integer.TYPE, PhoneStateListener.class, Integer.TYPE);
        } catch (Exception e) {
            Logger.logDebug("can't find miui subscription manager");
            e.printStackTrace();
        }
    }

    public static String getNetworkOperatorForSlot(int slotId) {
        // Returns null when the lookup failed or the call throws; a null returned by the platform
        // itself is passed through unchanged.
        if (telephonyManagerGetDefault == null || networkOperatorForSlotMethod == null) {
            return null;
        }
        try {
            // getDefault is static, hence invoke(null); slotId is autoboxed to Integer to match
            // the int parameter.
            return (String) networkOperatorForSlotMethod.invoke(telephonyManagerGetDefault.invoke(null), slotId);
        } catch (Exception e) {
            Logger.logDebug("error when call getNetworkOperatorForSlot");
            e.printStackTrace();
            return null;
        }
    }

    public static int getNetworkTypeForSlot(int slotId) {
        if (telephonyManagerGetDefault == null || networkTypeForSlotMethod == null) {
            // Here -1 means either that the lookup is missing or that the call failed.
            return -1;
        }
        try {
            // The result is unboxed on return, so a null result throws NullPointerException, which
            // is caught and gives -1.
            return (Integer) networkTypeForSlotMethod.invoke(telephonyManagerGetDefault.invoke(null), slotId);
        } catch (Exception e) {
            Logger.logDebug("error when call getNetworkOperatorForSlot");
            return -1;
        }
    }

    public static int getPhoneCount() {
        if (telephonyManagerGetDefault == null || phoneCountMethod == null) {
            return -1;
        }
        try {
            // getPhoneCount takes no slot, so only the instance is passed to invoke.
            return (Integer) phoneCountMethod.invoke(telephonyManagerGetDefault.invoke(null));
        } catch (Exception e) {
            Logger.logDebug("error call getPhoneCount");
            return -1;
        }
    }

    public static String getImeiForSlot(int slotId) {
        if (telephonyManagerGetDefault == null || imeiForSlotMethod == null) {
            return null;
        }
        try {
            return (String) imeiForSlotMethod.invoke(telephonyManagerGetDefault.invoke(null), slotId);
        } catch (Exception e) {
            Logger.logDebug("error call getImeiForSlot");
            return null;
        }
    }

    /**
     * Returns the raw List from the platform; the element type is not checked here.
     */
    public static List getAllCellInfoForSlot(int slotId) {
        if (telephonyManagerExGetDefault == null || allCellInfoForSlotMethod == null) {
            return null;
        }
        try {
            return (List) allCellInfoForSlotMethod.invoke(telephonyManagerExGetDefault.invoke(null), slotId);
        } catch (Exception e) {
            Logger.logDebug("error call getAllCellInfoForSlot");
            return null;
        }
    }

    public static List getNeighboringCellInfoForSlot(int slotId) {
        if (telephonyManagerExGetDefault == null || neighboringCellInfoForSlotMethod == null) {
            return null;
        }
        try {
            // This uses the Ex instance from telephonyManagerExGetDefault, not the
            // TelephonyManager one.
            return (List) neighboringCellInfoForSlotMethod.invoke(telephonyManagerExGetDefault.invoke(null), slotId);
        } catch (Exception e) {
            Logger.logDebug("error call getNeighboringCellInfoForSlot");
            return null;
        }
    }

    /**
     * When the method is missing or the call fails, the listener is not registered, and the caller
     * gets no signal of this beyond a debug log.
     */
    public static void listenForSlot(int slotId, PhoneStateListener listener, int events) {
        if (telephonyManagerExGetDefault != null && listenForSlotMethod != null) {
            try {
                listenForSlotMethod.invoke(telephonyManagerExGetDefault.invoke(null), slotId, listener, events);
            } catch (Exception e) {
                Logger.logDebug("error call listenForSlot");
            }
        }
    }

    public static int getSimStateForSlot(int slotId) {
        if (telephonyManagerGetDefault == null || simStateForSlotMethod == null) {
            return -1;
        }
        try {
            // Follows the same -1 convention as getNetworkTypeForSlot, including when the platform
            // returns null.
            return (Integer) simStateForSlotMethod.invoke(telephonyManagerGetDefault.invoke(null), slotId);
        } catch (Exception e) {
            Logger.logDebug("error call getSimStateForSlot");
            return -1;
        }
    }

    public static int getPhoneTypeForSlot(int slotId) {
        if (telephonyManagerGetDefault == null || phoneTypeForSlotMethod == null) {
            return -1;
        }
        try {
            // Failures and a null result both end in -1 through the catch below.
            return (Integer) phoneTypeForSlotMethod.invoke(telephonyManagerGetDefault.invoke(null), slotId);
        } catch (Exception e) {
            Logger.logDebug("error call getPhoneTypeForSlot");
            return -1;
        }
    }
}
