/*
 * Builds an LTE cell record from a CellInfoLte, storing the tracking area code in the base lac
 * field and the cell identity in cid. The record also keeps the physical cell id and the timing
 * advance. Its JSON form extends the base record's output with those two values in detail mode.
 */
package com.xiaomi.metok.cell;

import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;

import com.xiaomi.metok.MetokLog;

import org.json.JSONObject;

public class LteCellInfo extends CellRecord {
    public int pci;
    public int timingAdvance;

    public static CellRecord fromCellInfo(int slot, CellInfo c) {
        CellInfoLte cell = (CellInfoLte)c;
        CellIdentityLte identity = cell.getCellIdentity();
        CellSignalStrengthLte strength = cell.getCellSignalStrength();

        // The tracking area code must lie in 1..65533, and the cell identity must be non-negative
        // and not Integer.MAX_VALUE. The slot argument is not used.
        if (identity.getCi() == Integer.MAX_VALUE || identity.getCi() < 0 ||
                identity.getTac() >= 65534 || identity.getTac() <= 0 || identity.getMnc() == Integer.MAX_VALUE ||
                identity.getMnc() < 0 || identity.getMcc() == Integer.MAX_VALUE || identity.getMcc() <= 0) {
            MetokLog.error("invalid cell id ");
            return null;
        }

        LteCellInfo record = new LteCellInfo(identity.getMcc(), identity.getMnc(), identity.getTac(),
                identity.getCi(), identity.getPci());
        // Timing advance and pci are stored as reported, without the range checks applied to the
        // ids.
        record.timingAdvance = strength.getTimingAdvance();
        record.dbm = strength.getDbm();
        return record;
    }

    private LteCellInfo(int mcc, int mnc, int tac, int cid, int pci) {
        super("LTE", mcc, mnc, tac, cid);
        this.pci = pci;
    }

    @Override
    public JSONObject toJson(String mode) {
        // A null result from the base class covers both JSON errors and a null mode, so
        // mode.equals below never sees null.
        JSONObject json = super.toJson(mode);
        if (json == null) {
            return null;
        }
        if (mode.equals("detail")) {
            try {
                json.put("pci", pci);
                json.put("ta", timingAdvance);
            }catch (Exception ex) {
                return null;
            }
        }
        return json;
    }
}
