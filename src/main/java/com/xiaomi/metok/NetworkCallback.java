/*
 * Passes network-up events on to the application's config scheduling and ignores disconnects.
 */
package com.xiaomi.metok;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkCallback implements NetworkListener {
	final MetokApplication app;

	NetworkCallback(MetokApplication app) {
		this.app = app;
	}

	@Override
	public void onNetworkConnected(NetworkInfo info) {
		// Only Wi-Fi connections schedule a config update.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
		    app.scheduleConfigUpdate();
		}
	}

	@Override
	public void onNetworkDisconnected(NetworkInfo info) {

	}
}
