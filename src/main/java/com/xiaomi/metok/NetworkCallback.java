package com.xiaomi.metok;

import android.net.NetworkInfo;

class NetworkCallback implements NetworkListener {
	final MetokApplication app;

	NetworkCallback(MetokApplication app) {
		this.app = app;
	}

	@Override
	public void onNetworkConnected(NetworkInfo info) {
		// Type 1 is ConnectivityManager.TYPE_WIFI, so only Wi-Fi connections schedule a config
		// update.
		if (info.getType() == 1) {
		    app.scheduleScan();
		}
	}

	@Override
	public void onNetworkDisconnected(NetworkInfo info) {

	}
}
