/*
 * Stand-in for the device's extended per-slot telephony calls (miui.telephony.TelephonyManagerEx),
 * which util.MiuiTelephonyUtils finds by reflection: static getDefault(), getAllCellInfoForSlot,
 * getNeighboringCellInfoForSlot and listenForSlot. Answers come from Android's
 * android.telephony.TelephonyManager chosen for the slot as in miui.telephony.TelephonyManager.
 */
package miui.telephony;

import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;

import java.util.ArrayList;
import java.util.List;

public class TelephonyManagerEx {
    private static final TelephonyManagerEx sDefault = new TelephonyManagerEx();

    public static TelephonyManagerEx getDefault() {
        return sDefault;
    }

    TelephonyManagerEx() {
    }

    /** Never null: the platform's "nothing known" becomes an empty list. */
    public List<CellInfo> getAllCellInfoForSlot(int slotId) {
        List<CellInfo> cells = TelephonyManager.forSlot(slotId).getAllCellInfo();
        return cells == null ? new ArrayList<CellInfo>() : new ArrayList<CellInfo>(cells);
    }

    /**
     * Android dropped neighbouring-cell queries (API 29), so there are none to give; the list is
     * mutable because the caller clears it.
     */
    public List<NeighboringCellInfo> getNeighboringCellInfoForSlot(int slotId) {
        return new ArrayList<NeighboringCellInfo>();
    }

    @SuppressWarnings("deprecation")
    public void listenForSlot(int slotId, PhoneStateListener listener, int events) {
        TelephonyManager.forSlot(slotId).listen(listener, events);
    }
}
