package com.xiaomi.metok;

import com.xiaomi.metok.model.WifiAp;

import java.util.List;

/**
 * Wi-Fi callbacks of WifiMonitor: a finished scan with its APs and whether it counts as unchanged,
 * a newly connected AP and the AP that was disconnected.
 */
public interface CellCallback {

	void onWifiScanDone(List aps, boolean isSame);

	void onConnected(WifiAp ap);

	void onDisconnected(WifiAp ap);
}
