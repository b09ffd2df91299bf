package com.xiaomi.metok;

import android.net.NetworkInfo;

/**
 * Callback interface with connect and disconnect hooks, each receiving the affected NetworkInfo.
 */
public interface NetworkListener {

	void onNetworkConnected(NetworkInfo networkinfo);

	void onNetworkDisconnected(NetworkInfo networkinfo);
}
