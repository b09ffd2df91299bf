/*
 * Builds CDMA cell records from the platform's CellInfoCdma or CdmaCellLocation, returning null
 * when the operator string or the identity values are unusable. The base record's mnc, lac and cid
 * slots hold the system id, network id and base station id, so the JSON keys mnc, lac and cid
 * carry those values. Base station coordinates are converted to degrees and appear only in the
 * detail JSON.
 */
package com.xiaomi.metok.model;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.util.MiuiTelephonyUtils;

import org.json.JSONObject;

public class CdmaCellRecord extends CellRecord {
    public double longitude;
    public double latitude;

    private CdmaCellRecord(int mcc, int sid, int nid, int bid, boolean registered, double longitude, double latitude) {
        super("CDMA", mcc, sid, nid, bid, registered);
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public static CellRecord fromCellInfo(int slotid, CellInfo info) {
        CellRecord cellRecord = null;
        int mcc;
        try {
            String op = MiuiTelephonyUtils.getNetworkOperatorForSlot(slotid);
            // The mobile country code is the first three digits of the slot's operator string, for
            // example "12345" gives 123; a short string or a parse error returns null.
            if (op == null || op.length() < 3) {
                Logger.logError("invalid network operator");
                return cellRecord;
            }
            mcc = Integer.parseInt(op.substring(0, 3));
        } catch (Exception e) {
            Logger.logError("get mcc error: " + e);
            return cellRecord;
        }
        CellInfoCdma cellInfoCdma = (CellInfoCdma) info;
        CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
        // Integer.MAX_VALUE is the platform's marker for an unavailable field.
        if (cellIdentityCdma.getBasestationId() == Integer.MAX_VALUE) {
            Logger.logError("invalid cell id");
        } else if (mcc > 0
                && cellIdentityCdma.getBasestationId() != Integer.MAX_VALUE
                && cellIdentityCdma.getBasestationId() >= 0
                && cellIdentityCdma.getNetworkId() < 0xFFFE
                && cellIdentityCdma.getNetworkId() >= 0
                && cellIdentityCdma.getSystemId() != Integer.MAX_VALUE
                && cellIdentityCdma.getSystemId() > 0) {
            // Platform coordinates are in quarter arc-seconds, so 2592000 units make 180 degrees
            // and 1296000 make 90; for example, a latitude of 648000 becomes 45.0.
            double cdmaLon = cellIdentityCdma.getLongitude() * 180.0 / 2592000.0;
            double cdmaLat = cellIdentityCdma.getLatitude() * 90.0 / 1296000.0;
            cellRecord = new CdmaCellRecord(mcc,
                    cellIdentityCdma.getSystemId(),
                    cellIdentityCdma.getNetworkId(),
                    cellIdentityCdma.getBasestationId(),
                    info.isRegistered(),
                    cdmaLon,
                    cdmaLat);
            // A strength of -1 from the platform is stored as 0.
            cellRecord.signalStrength = cellSignalStrengthCdma.getCdmaDbm();
            if (-1 == cellRecord.signalStrength) {
                cellRecord.signalStrength = 0;
            }
        } else {
            Logger.logError("invalid cell id");
        }
        return cellRecord;
    }

    public static CellRecord fromCellLocation(int slotid, CellLocation loc) {
        CellRecord cellRecord = null;
        int mcc;
        try {
            String op = MiuiTelephonyUtils.getNetworkOperatorForSlot(slotid);
            if (op == null || op.length() < 3) {
                Logger.logError("invalid network operator");
                return cellRecord;
            }
            mcc = Integer.parseInt(op.substring(0, 3));
        } catch (Exception e) {
            Logger.logError("get mcc error: " + e);
            return cellRecord;
        }
        CdmaCellLocation cdmaCellLoc = (CdmaCellLocation) loc;
        int sid = cdmaCellLoc.getSystemId();
        int nid = cdmaCellLoc.getNetworkId();
        int bid = cdmaCellLoc.getBaseStationId();
        double cdmaLon = cdmaCellLoc.getBaseStationLongitude() * 180.0 / 2592000.0;
        double cdmaLat = cdmaCellLoc.getBaseStationLatitude() * 90.0 / 1296000.0;
        // Stricter than the CellInfo path, because the network id must be positive and not just
        // non-negative; records from this path are never marked registered and keep signal
        // strength 0.
        if (mcc > 0 && sid >= 0 && nid > 0 && nid < 0xFFFE && bid >= 0) {
            cellRecord = new CdmaCellRecord(mcc, sid, nid, bid, false, cdmaLon, cdmaLat);
        } else {
            Logger.logError("invalid cell id");
        }
        return cellRecord;
    }

    @Override
    public JSONObject toJson(String version) {
        try {
            JSONObject json = new JSONObject();
            json.put("radio", TYPE).put("mcc", mcc).put("mnc", mnc)
                    .put("lac", lac).put("cid", cid).put("registered", registered);
            // Only the detail version adds signal and coordinates; a null version throws inside
            // the try, so the method returns null, as it does on any JSON error.
            if (version.equals("detail")) {
                json.put("dbm", signalStrength);
                json.put("lon", longitude);
                json.put("lat", latitude);
            }
            return json;
        } catch (Exception e) {}

        return null;
    }
}
