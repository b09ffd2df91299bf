/*
 * Builds a WCDMA cell record from platform CellInfo, rejecting identities that have unknown or
 * out-of-range fields. It adds the psc value to the detail-level JSON.
 */
package com.xiaomi.metok.model;

import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import com.xiaomi.metok.Logger;

import org.json.JSONObject;

public class UmtsCell extends CellRecord {
	public int psc;

	/**
	 * info must be a CellInfoWcdma, or the cast throws. Returns null when cid is MAX_VALUE or
	 * negative, lac is 65534 or more or is 0 or less, mnc is MAX_VALUE or negative, or mcc is
	 * MAX_VALUE or 0 or less; the platform uses MAX_VALUE for unknown.
	 */
	public static CellRecord fromCellInfo(int slotid, CellInfo info) {
		UmtsCell cell = null;
		CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) info;
		CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();
		CellSignalStrengthWcdma signalStrengthWcdma = cellInfoWcdma
				.getCellSignalStrength();
		if (identityWcdma.getCid() == Integer.MAX_VALUE
				|| identityWcdma.getCid() < 0
				|| identityWcdma.getLac() >= 65534
				|| identityWcdma.getLac() <= 0
				|| identityWcdma.getMnc() == Integer.MAX_VALUE
				|| identityWcdma.getMnc() < 0
				|| identityWcdma.getMcc() == Integer.MAX_VALUE
				|| identityWcdma.getMcc() <= 0) {
			Logger.logError("invalid cell id");
		} else {
			cell = new UmtsCell(identityWcdma.getMcc(),
					identityWcdma.getMnc(), identityWcdma.getLac(),
					identityWcdma.getCid(), identityWcdma.getPsc(),
					info.isRegistered());
			cell.signalStrength = signalStrengthWcdma.getDbm();
			// A reading of -1 dBm is stored as 0.
			if (-1 == cell.signalStrength) {
				cell.signalStrength = 0;
			}
		}
		return cell;
	}

	private UmtsCell(int mcc, int mnc, int lac, int cid, int psc,
			boolean registered) {
		super("UMTS", mcc, mnc, lac, cid, registered);
		this.psc = psc;
	}

	/**
	 * Adds psc only at detail level. A null from the parent stays null, and a failed put also
	 * gives null.
	 */
	@Override
	public JSONObject toJson(String level) {
		JSONObject json = super.toJson(level);
		if (json != null) {
			if (level.equals("detail")) {
				try {
					json.put("psc", this.psc);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return json;
	}
}
