/*
 * LTE cell record: the tracking area code goes in the base lac slot and the cell identity in cid.
 * The physical cell id and the timing advance are added for the detail JSON.
 */
package com.xiaomi.metok.model;

import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;

import com.xiaomi.metok.Logger;

import org.json.JSONObject;

public class LteCellRecord extends CellRecord {
    public int timingAdvance;
    public int pci;

    private LteCellRecord(int mcc, int mnc, int lac, int cid, int pci, boolean registered) {
        super("LTE", mcc, mnc, lac, cid, registered);
        this.pci = pci;
    }

    public static CellRecord fromCellInfo(int slotid, CellInfo info) {
        CellInfoLte cellInfoLte = (CellInfoLte)info;
        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
        CellRecord cellRecord = null;
        // Rejects the cell when the cell identity is unavailable or negative, the tracking area
        // code is outside 1 to 0xFFFD, or the country or network code is unavailable or out of
        // range; a rejected cell returns null.
        if (cellIdentityLte.getCi() == Integer.MAX_VALUE
                || cellIdentityLte.getCi() < 0
                || cellIdentityLte.getTac() >= 0xFFFE
                || cellIdentityLte.getTac() <= 0
                || cellIdentityLte.getMnc() == Integer.MAX_VALUE
                || cellIdentityLte.getMnc() < 0
                || cellIdentityLte.getMcc() == Integer.MAX_VALUE
                || cellIdentityLte.getMcc() <= 0) {
            Logger.logError("invalid cell id ");
        } else {
            cellRecord = new LteCellRecord(cellIdentityLte.getMcc(),
                    cellIdentityLte.getMnc(),
                    cellIdentityLte.getTac(),
                    cellIdentityLte.getCi(),
                    cellIdentityLte.getPci(),
                    info.isRegistered());
            ((LteCellRecord)cellRecord).timingAdvance = cellSignalStrengthLte.getTimingAdvance();
            // The timing advance is stored as reported, and only the strength maps -1 to 0.
            cellRecord.signalStrength = cellSignalStrengthLte.getDbm();
            if (-1 == cellRecord.signalStrength) {
                cellRecord.signalStrength = 0;
            }
        }
        return cellRecord;
    }

    @Override
    public JSONObject toJson(String version) {
        // Builds on the base JSON; pci and ta are added only for the detail version, and a null
        // base result or a JSON error returns null.
        JSONObject json = super.toJson(version);
        if (json != null) {
            if (version.equals("detail")) {
                try {
                    json.put("pci", pci);
                    json.put("ta", timingAdvance);
                    return json;
                } catch (Exception e) {}
            } else return json;
        }
        return null;
    }

}
