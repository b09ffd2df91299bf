/*
 * Represents one observed cell by radio type, country and network codes, area code and cell id,
 * and builds such records from the platform's CellInfo, CellLocation and NeighboringCellInfo
 * objects. The static builders check the identity fields and return null for anything unusable,
 * passing WCDMA, LTE and CDMA to their own classes. Equality and hashing use only the four numeric
 * codes, formatted into a hex key by toCellKey. toJson writes a record in a short or a detail
 * form.
 */
package com.xiaomi.metok.model;

import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.util.MiuiTelephonyUtils;

import org.json.JSONObject;

public class CellRecord {
    public long timestamp;
    public String TYPE; //GSM,UMTS,LTE,CDMA
    public int DURATION;
    public int mcc;
    public int mnc;
    public int lac;
    public int cid;

    public int signalStrength;
    public boolean registered;

    /**
     * Dispatches on the concrete CellInfo type; any other type, or a null info, returns null
     * because no instanceof test matches.
     */
    public static CellRecord fromCellInfo(int slotid, CellInfo info) {
        CellRecord cellRecord = null;
        if (info instanceof CellInfoGsm) {
            CellInfoGsm cellInfoGsm = (CellInfoGsm) info;
            CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
            CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
            // Rejects the cell when any field equals Integer.MAX_VALUE, the platform's unavailable
            // marker, or is out of range: cid must be non-negative, lac 0 to 0xFFFD, mnc
            // non-negative and mcc positive.
            if (cellIdentityGsm.getCid() == Integer.MAX_VALUE || cellIdentityGsm.getCid() < 0
                    || cellIdentityGsm.getLac() >= 0xFFFE || cellIdentityGsm.getLac() < 0
                    || cellIdentityGsm.getMnc() == Integer.MAX_VALUE || cellIdentityGsm.getMnc() < 0
                    || cellIdentityGsm.getMcc() == Integer.MAX_VALUE || cellIdentityGsm.getMcc() <= 0) {
                Logger.logWarning("invalid cell id ");
                return cellRecord;
            }
            cellRecord = new CellRecord(
                    "GSM",
                    cellIdentityGsm.getMcc(),
                    cellIdentityGsm.getMnc(),
                    cellIdentityGsm.getLac(),
                    cellIdentityGsm.getCid(),
                    info.isRegistered());
            // A strength of -1 is stored as 0, as in the LTE and CDMA builders.
            cellRecord.signalStrength = cellSignalStrengthGsm.getDbm();
            if (-1 == cellRecord.signalStrength) {
                cellRecord.signalStrength = 0;
            }
        } else if (info instanceof CellInfoWcdma) {
            cellRecord = UmtsCell.fromCellInfo(slotid, info);
        } else if (info instanceof CellInfoLte) {
            cellRecord = LteCellRecord.fromCellInfo(slotid, info);
        } else if (info instanceof CellInfoCdma) {
            cellRecord = CdmaCellRecord.fromCellInfo(slotid, info);
        }
        return cellRecord;
    }

    /**
     * A GSM location has no codes of its own, so mcc and mnc come from the slot's operator string
     * and the radio type from the slot's network type; an unknown network type returns null.
     */
    public static CellRecord fromCellLocation(int slotid, CellLocation loc) {
        CellRecord cellRecord = null;
        if (loc instanceof CdmaCellLocation) {
            cellRecord = CdmaCellRecord.fromCellLocation(slotid, loc);
        } else if (loc instanceof GsmCellLocation) {
            String radio;
            int mcc;
            int mnc;
            try {
                String op = MiuiTelephonyUtils.getNetworkOperatorForSlot(slotid);
                radio = CellRecord.networkTypeToRadio(MiuiTelephonyUtils.getNetworkTypeForSlot(slotid));
                if (op == null || op.length() < 3 || radio == null) {
                    Logger.logWarning("invalid network operator ");
                    return cellRecord;
                }
                mcc = Integer.parseInt(op.substring(0, 3));
                // The mnc is everything after the first three digits, for example "12345" gives
                // 45; an operator of exactly three characters parses an empty string, which
                // throws, so the method returns null.
                mnc = Integer.parseInt(op.substring(3));
            } catch (Exception e) {
                Logger.logWarning("get mcc/mnc error: " + e);
                return cellRecord;
            }
            GsmCellLocation gsmCellLoc = (GsmCellLocation) loc;
            int lac = gsmCellLoc.getLac();
            int cid = gsmCellLoc.getCid();
            // Here lac must be 1 to 0xFFFD, unlike the CellInfo path, which accepts 0; records
            // built from a location are never marked registered.
            if (mcc > 0 && mnc >= 0 && lac > 0 && lac < 0xFFFE && cid >= 0) {
                cellRecord = new CellRecord(radio, mcc, mnc, lac, cid, false);
            } else {
                Logger.logWarning("invalid cell id ");
            }
        }
        return cellRecord;
    }

    /**
     * A neighbour report carries only cid and RSSI, so every other field is copied from the
     * serving cell passed in. The strength is the raw getRssi value, without the -1 mapping the
     * other builders apply. Returns null when the neighbour's cid is unknown.
     */
    public static CellRecord fromNeighboringCell(CellRecord cellRecord, NeighboringCellInfo nci) {
        CellRecord ret = null;
        int cid = nci.getCid();
        int rssi = nci.getRssi();
        if (cid != NeighboringCellInfo.UNKNOWN_CID) {
            ret = new CellRecord(cellRecord.TYPE, cellRecord.mcc, cellRecord.mnc, cellRecord.lac, cid, cellRecord.registered);
            ret.signalStrength = rssi;
        }
        return ret;
    }


    /**
     * HSPA variants and UMTS give UMTS, the CDMA, EVDO and eHRPD family gives CDMA, LTE gives LTE,
     * unknown gives null, and any other type falls through to GSM.
     */
    private static String networkTypeToRadio(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return null;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            default:
                return "GSM";
        }
    }

    CellRecord(String radio, int mcc, int mnc, int lac, int cid, boolean registered) {
        this.TYPE = radio;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        // The timestamp records when this object was built, not when the cell was measured.
        this.timestamp = System.currentTimeMillis();
        this.registered = registered;
    }

    public String toCellKey() {
        // Fixed-width hex with 3 digits for mcc, 4 for mnc and 8 each for lac and cid. Example:
        // mcc 100, mnc 2, lac 4660 and cid 255 give "064000200001234000000ff". A value wider than
        // its field, or a negative one, prints more digits and makes the key longer.
        return String.format("%03x%04x%08x%08x", mcc, mnc, lac, cid);
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (!(that instanceof CellRecord)) {
            return false;
        }

        CellRecord oCellRecord = (CellRecord) that;
        // Type, strength, registration and timestamp are ignored, so records of different
        // subclasses with the same four codes are equal; hashCode uses the same four codes through
        // the key, which keeps the two consistent.
        if (this.mcc != oCellRecord.mcc
                || this.mnc != oCellRecord.mnc
                || this.lac != oCellRecord.lac
                || this.cid != oCellRecord.cid) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return toCellKey().hashCode();
    }

    public JSONObject toJson(String version) {
        try {
            JSONObject json = new JSONObject();
            json.put("radio", TYPE).put("mcc", mcc).put("mnc", mnc)
                    .put("lac", lac).put("cid", cid).put("registered", registered);
            // dbm is added only in the detail version; a null version or a JSON error makes the
            // method return null.
            if (version.equals("detail")) {
                json.put("dbm", signalStrength);
            }
            return json;
        } catch (Exception e) {}

        return null;
    }

    @Override
    public String toString() {
        return String.format("%s-%d-%d-%d-%d : %d", TYPE, mcc, mnc, lac, cid, signalStrength);

    }

}
