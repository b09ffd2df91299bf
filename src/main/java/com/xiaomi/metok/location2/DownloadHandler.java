/*
 * Runs on the supplied looper and turns Wi-Fi event messages into changes to the download
 * manager's state. Connect and disconnect set or clear its current access point, and a scan-done
 * message records a BSSID for the next download.
 */
package com.xiaomi.metok.location2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.model.WifiAp;

class DownloadHandler extends Handler {

	private final LocalProviderDownloadManager manager;

	public DownloadHandler(LocalProviderDownloadManager manager, Looper looper) {
		super(looper);
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message message) {
		// While offline location is off, every message is dropped, so currentWifi keeps its last
		// value.
		if (!MetokConfig.getInstance().isOfflineLocationEnabled()) {
			return;
		}
		switch (message.what) {
		case 0:
			manager.currentWifi = (WifiAp) message.obj;
			break;
		case 1:
			manager.currentWifi = null;
			break;
		case 2:
			manager.recordScanTime();
			break;
		case 3:
			break;
		default:
			Log.e("LocalProviderDownloadManager",
					"wrong message type: " + message.what);
			break;
		}
	}

}
