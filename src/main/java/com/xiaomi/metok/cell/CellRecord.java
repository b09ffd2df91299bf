/*
 * Represents one observed cell tower as a radio type plus mcc, mnc, lac and cid, along with a
 * signal level and a creation timestamp, and converts platform telephony objects into such
 * records. The two static factories dispatch on the concrete platform class. CDMA, WCDMA and LTE
 * inputs go to subclasses, while GSM is handled inline, and an unreadable or out-of-range identity
 * yields null rather than an exception. fromNeighbor copies a serving-cell record's network fields
 * onto a neighbour's cell id. Records compare and hash by the four id fields only.
 */
package com.xiaomi.metok.cell;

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

import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.crypto.MiuiTelephony;

import org.json.JSONObject;

public class CellRecord {
    public int mcc;
    public int mnc;
    public int cid;
    public int lac;
    /**
     * Stays 0 unless a factory or fromNeighbor sets it.
     */
    public int dbm;
    public long timestamp;
    public String TYPE;
    public int DURATION;

    /**
     * Returns null for any CellLocation that is neither CDMA nor GSM, because record starts as
     * null.
     */
    public static CellRecord fromCellLocation(int slot, CellLocation cell) {
        CellRecord record = null;
        if (cell instanceof CdmaCellLocation) {
            record = CdmaCellInfo.fromCellLocation(slot, cell);
        } else if (cell instanceof GsmCellLocation) {
            int mcc = 0;
            int mnc = 0;
            int lac = 0;
            int cid = 0;
            String radio;

            try {
                String op = MiuiTelephony.getNetworkOperatorForSlot(slot);
                int type = MiuiTelephony.getNetworkTypeForSlot(slot);
                // The label comes from the slot's current network type, not from the location
                // class, so a GsmCellLocation can be labelled "UMTS" or "LTE". An unknown type
                // gives null, and the record is dropped.
                radio = radioType(type);
                if (op == null || op.length() < 3 || radio == null) {
                    MetokLog.warn("invalid network operator ");
                    return null;
                }
                mcc = Integer.parseInt(op.substring(0, 3));
                // The mnc is everything after the first three characters, so "46001" gives mnc 1.
                // An operator string of exactly three characters leaves an empty remainder, which
                // makes parseInt throw; the exception is caught below.
                mnc = Integer.parseInt(op.substring(3));
            } catch (Exception ex) {
                MetokLog.warn("get mcc/mnc error: " + ex);
                return null;
            }
            GsmCellLocation location = (GsmCellLocation)cell;
            lac = location.getLac();
            cid = location.getCid();
            // The location area code must lie in 1..65533.
            if (mcc <= 0 || mnc < 0 || lac <= 0 || lac >= 65534 || cid < 0) {
                MetokLog.warn("invalid cell id ");
                return null;
            }
            record = new CellRecord(radio, mcc, mnc, lac, cid);
        }
        return record;
    }

    public static CellRecord fromCellInfo(int slot, CellInfo c) {
        CellRecord record = null;
        if (c instanceof CellInfoGsm) {
            CellInfoGsm cell = (CellInfoGsm) c;
            CellIdentityGsm identity = cell.getCellIdentity();
            CellSignalStrengthGsm strength = cell.getCellSignalStrength();

            // Integer.MAX_VALUE marks an unavailable field. Here lac 0 is accepted, unlike the
            // legacy GSM path.
            if (identity.getCid() == Integer.MAX_VALUE || identity.getCid() < 0 ||
                    identity.getLac() >= 65534 || identity.getLac() < 0 || identity.getMnc() == Integer.MAX_VALUE ||
                    identity.getMnc() < 0 || identity.getMcc() == Integer.MAX_VALUE || identity.getMcc() <= 0) {
                MetokLog.warn("invalid cell id ");
                return null;
            }

            record = new CellRecord("GSM", identity.getMcc(), identity.getMnc(), identity.getLac(), identity.getCid());
            record.dbm = strength.getDbm();
        } else if (c instanceof CellInfoWcdma) {
            record = WcdmaCellInfo.fromCellInfo(slot, c);
        } else if (c instanceof CellInfoLte) {
            record = LteCellInfo.fromCellInfo(slot, c);
        } else if (c instanceof CellInfoCdma) {
            record = CdmaCellInfo.fromCellInfo(slot, c);
        }
        return record;
    }

    /**
     * A neighbour cid of -1 yields null. The template supplies type, mcc, mnc and lac, and the
     * neighbour's rssi is stored in dbm without conversion.
     */
    public static CellRecord fromNeighbor(CellRecord template, NeighboringCellInfo neighbor) {
        int cid = neighbor.getCid();
        int rssi = neighbor.getRssi();
        CellRecord record = null;
        if (cid != -1) {
            record = new CellRecord(template.TYPE, template.mcc, template.mnc, template.lac, cid);
            record.dbm = rssi;
        }
        return record;
    }

    /**
     * The timestamp is taken at construction, so it reflects when the record was built.
     */
    CellRecord(String type, int mcc, int mnc, int lac, int cid) {
        this.TYPE = type;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        this.timestamp = System.currentTimeMillis();
    }

    public String cellKey() {
        // Zero-padded hex fields: mcc 460, mnc 0, lac 4096 and cid 12345 give "1cc" + "0000" +
        // "00001000" + "00003039". The widths are minimums, so larger values lengthen the key. The
        // radio type is not part of the key.
        return String.format("%03x%04x%08x%08x", mcc, mnc, lac, cid);
    }

    @Override
    public boolean equals(Object obj) {
        // Subclass instances compare equal to base records with the same four ids; TYPE, dbm and
        // subclass fields are ignored.
        if (obj == null || !(obj instanceof CellRecord)) {
            return false;
        } else {
            CellRecord rhs = (CellRecord)obj;
            return mcc == rhs.mcc && mnc == rhs.mnc && lac == rhs.lac && cid == rhs.cid;
        }
    }

    @Override
    public int hashCode() {
        // The key holds exactly the fields that equals compares.
        return cellKey().hashCode();
    }

    /**
     * Only mode "detail" adds dbm. Because mode.equals runs inside the try, a null mode is caught
     * like any JSON error and the method returns null.
     */
    public JSONObject toJson(String mode) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("radio", TYPE).put("mcc", mcc).put("mnc", mnc)
                    .put("lac", lac).put("cid", cid);
            if (mode.equals("detail")) {
                json.put("dbm", dbm);
            }
        } catch (Exception ex) {
            return null;
        }

        return json;
    }

    @Override
    public String toString() {
        // Unlike the JSON form, the string always includes dbm.
        return String.format("%s-%d-%d-%d-%d : %d", TYPE, mcc, mnc, lac, cid, dbm);
    }

    // Unknown network type yields null; any type not listed is treated as GSM.
    private static String radioType(int networkType) {
        String radio;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                radio = null;
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                radio = "UMTS";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                radio = "CDMA";
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                radio = "LTE";
                break;

            default:
                radio = "GSM";
                break;
        }
        return radio;
    }
}
