/*
 * Builds a WCDMA cell record from a CellInfoWcdma, labelled "UMTS", and keeps the primary
 * scrambling code alongside the base ids. Its JSON form adds that code only in detail mode.
 */
package com.xiaomi.metok.cell;

import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import com.xiaomi.metok.MetokLog;

import org.json.JSONObject;

public class WcdmaCellInfo extends CellRecord {
    public int psc;

    public static CellRecord fromCellInfo(int slot, CellInfo c) {
        CellInfoWcdma cell = (CellInfoWcdma)c;
        CellIdentityWcdma identity = cell.getCellIdentity();
        CellSignalStrengthWcdma strength = cell.getCellSignalStrength();

        // The lac must lie in 1..65533, and the cid must be non-negative and not
        // Integer.MAX_VALUE. The slot argument is not used.
        if (identity.getCid() == Integer.MAX_VALUE || identity.getCid() < 0 ||
                identity.getLac() >= 65534 || identity.getLac() <= 0 || identity.getMnc() == Integer.MAX_VALUE ||
                identity.getMnc() < 0 || identity.getMcc() == Integer.MAX_VALUE || identity.getMcc() <= 0) {
            MetokLog.error("invalid cell id");
            return null;
        }

        // The psc is stored unchecked, unlike the ids validated above.
        WcdmaCellInfo record = new WcdmaCellInfo(identity.getMcc(), identity.getMnc(), identity.getLac(),
                identity.getCid(), identity.getPsc());
        record.dbm = strength.getDbm();
        return record;
    }

    private WcdmaCellInfo(int mcc, int mnc, int lac, int cid, int psc) {
        super("UMTS", mcc, mnc, lac, cid);
        this.psc = psc;
    }

    @Override
    public JSONObject toJson(String mode) {
        // Returns early on the base class's null result, which also covers a null mode.
        JSONObject json = super.toJson(mode);
        if (json == null) {
            return null;
        }
        if (mode.equals("detail")) {
            try {
                // Any failure to add psc discards the whole object and returns null.
                json.put("psc", psc);
            }catch (Exception ex) {
                return null;
            }
        }
        return json;
    }
}
