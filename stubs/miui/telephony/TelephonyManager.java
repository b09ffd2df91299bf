/*
 * Stand-in for the device's dual-SIM telephony manager (miui.telephony.TelephonyManager), which
 * util.MiuiTelephonyUtils finds by reflection: static getDefault() and the per-slot getters
 * getNetworkOperatorForSlot, getNetworkTypeForSlot, getPhoneCount, getImeiForSlot,
 * getSimStateForSlot, getPhoneTypeForSlot. Every answer comes from Android's own
 * android.telephony.TelephonyManager of the running application: the slot's subscription manager
 * when a subscription sits in that slot, otherwise the default manager; slot-indexed platform
 * calls (IMEI, SIM state) take the slot directly.
 */
package miui.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public class TelephonyManager {
    private static final TelephonyManager sDefault = new TelephonyManager();

    public static TelephonyManager getDefault() {
        return sDefault;
    }

    TelephonyManager() {
    }

    static Context context() {
        Context app = ActivityThread.currentApplication();
        if (app == null) {
            throw new IllegalStateException("no application yet");
        }
        return app;
    }

    /** The platform's default manager. */
    static android.telephony.TelephonyManager platform() {
        return context().getSystemService(android.telephony.TelephonyManager.class);
    }

    /** The platform manager for the subscription in the slot, or the default one. */
    static android.telephony.TelephonyManager forSlot(int slotId) {
        android.telephony.TelephonyManager tm = platform();
        SubscriptionManager sm = context().getSystemService(SubscriptionManager.class);
        SubscriptionInfo info = null;
        if (sm != null) {
            try {
                info = sm.getActiveSubscriptionInfoForSimSlotIndex(slotId);
            } catch (SecurityException e) {
                // Without READ_PHONE_STATE the slot's subscription is unknown; use the default.
            }
        }
        if (info != null) {
            android.telephony.TelephonyManager sub = tm.createForSubscriptionId(info.getSubscriptionId());
            if (sub != null) {
                return sub;
            }
        }
        return tm;
    }

    public String getNetworkOperatorForSlot(int slotId) {
        return forSlot(slotId).getNetworkOperator();
    }

    @SuppressWarnings("deprecation")
    public int getNetworkTypeForSlot(int slotId) {
        return forSlot(slotId).getNetworkType();
    }

    @SuppressWarnings("deprecation")
    public int getPhoneCount() {
        return platform().getPhoneCount();
    }

    public String getImeiForSlot(int slotId) {
        return platform().getImei(slotId);
    }

    public int getSimStateForSlot(int slotId) {
        return platform().getSimState(slotId);
    }

    public int getPhoneTypeForSlot(int slotId) {
        return forSlot(slotId).getPhoneType();
    }
}
