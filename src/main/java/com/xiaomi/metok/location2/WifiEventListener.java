/*
 * Forwards Wi-Fi monitor callbacks to the download manager's handler as messages: 0 for connected,
 * carrying the access point, 1 for disconnected, and 2 for a changed scan. All resulting state
 * changes then run on the handler's looper thread rather than on the caller's thread.
 */
package com.xiaomi.metok.location2;

import com.xiaomi.metok.CellCallback;
import com.xiaomi.metok.model.WifiAp;

import java.util.List;

class WifiEventListener implements CellCallback {

	final LocalProviderDownloadManager manager;

	WifiEventListener(LocalProviderDownloadManager mgr) {
		manager = mgr;
	}

	@Override
	public void onConnected(WifiAp cell) {
		manager.log("onConnected");
		manager.handler.obtainMessage(0, cell).sendToTarget();

	}

	@Override
	public void onWifiScanDone(List aps, boolean isSame) {
		manager.log("onWifiScanDone");
		// Only a changed scan (isSame false) is recorded. An unchanged one is ignored.
		if (!isSame) {
			manager.log("new wifi available or lost");
			manager.handler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onDisconnected(WifiAp cell) {
		manager.log("onDisconnected");
		manager.handler.obtainMessage(1, cell).sendToTarget();
	}

}
