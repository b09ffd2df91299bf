/*
 * Builds CDMA cell records for a SIM slot, either from a legacy CdmaCellLocation or from a
 * CellInfoCdma. Both paths take the country code from the first three characters of the slot's
 * network operator string. They then read the system, network and base station ids and return null
 * if any step fails or a value is out of range. The base class stores the system id in its mnc
 * field, the network id in lac and the base station id in cid.
 */
package com.xiaomi.metok.cell;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.crypto.MiuiTelephony;

public class CdmaCellInfo extends CellRecord {

    public static CellRecord fromCellLocation(int slot, CellLocation c) {
        int mcc = 0;
        int sid = 0;
        int nid = 0;
        int bid = 0;
        try {
            String op = MiuiTelephony.getNetworkOperatorForSlot(slot);
            if (op == null || op.length() < 3) {
                MetokLog.error("invalid network operator");
                return null;
            }
            // For an operator string "46003", substring(0, 3) gives "460" and mcc 460. A
            // non-numeric prefix throws NumberFormatException, which the catch below turns into a
            // null result.
            mcc = Integer.parseInt(op.substring(0, 3));
        } catch (Exception ex) {
            MetokLog.error("get mcc error: " + ex);
            return null;
        }
        // The cast assumes a CdmaCellLocation; CellRecord.fromCellLocation routes here only after
        // an instanceof check.
        CdmaCellLocation location = (CdmaCellLocation) c;
        sid = location.getSystemId();
        nid = location.getNetworkId();
        bid = location.getBaseStationId();
        // The network id must lie in 1..65533, and the system and base station ids must be
        // non-negative.
        if (mcc <= 0 || sid < 0 || nid <= 0 || nid >= 65534 || bid < 0) {
            MetokLog.error("invalid cell id");
            return null;
        }

        return new CdmaCellInfo(mcc, sid, nid, bid);
    }

    public static CellRecord fromCellInfo(int slot, CellInfo c) {
        int mcc = 0;

        try {
            String op = MiuiTelephony.getNetworkOperatorForSlot(slot);
            if (op == null || op.length() < 3) {
                MetokLog.error("invalid network operator");
                return null;
            }
            mcc = Integer.parseInt(op.substring(0, 3));
        } catch (Exception ex) {
            MetokLog.error("get mcc error: " + ex);
            return null;
        }
        CellInfoCdma cell = (CellInfoCdma)c;
        CellIdentityCdma identity = cell.getCellIdentity();
        CellSignalStrengthCdma strength = cell.getCellSignalStrength();

        if (identity.getBasestationId() == Integer.MAX_VALUE) {
            MetokLog.error("invalid cell id");
            return null;
        }
        // Integer.MAX_VALUE is the platform's marker for an unavailable field. Unlike the legacy
        // path, this path accepts network id 0 but requires a positive system id.
        if (mcc <= 0 || identity.getBasestationId() == Integer.MAX_VALUE || identity.getBasestationId() < 0 ||
                identity.getNetworkId() >= 65534 || identity.getNetworkId() < 0 || identity.getSystemId() == Integer.MAX_VALUE ||
                identity.getSystemId() <= 0) {
            MetokLog.error("invalid cell id");
            return null;
        }

        CdmaCellInfo cellrecord = new CdmaCellInfo(mcc, identity.getSystemId(), identity.getNetworkId(),
                identity.getBasestationId());
        // Only this path records signal strength; records from the legacy location path keep dbm
        // at 0.
        cellrecord.dbm = strength.getDbm();
        return cellrecord;
    }

    /**
     * Private, so instances come only from the two factories above.
     */
    private CdmaCellInfo(int mcc, int sid, int nid, int bid) {
        super("CDMA", mcc, sid, nid, bid);
    }
}
