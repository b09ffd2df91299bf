/*
 * Turns Wi-Fi broadcasts into messages on WifiMonitor's handler: 1 when scan results are
 * available, 2 when Wi-Fi connects and 3 when it disconnects. Connectivity broadcasts are read
 * from their NetworkInfo extra. Network-state broadcasts query ConnectivityManager and compare the
 * result with the monitor's mWifiConnected flag, so only transitions are posted.
 */
package com.xiaomi.metok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class WifiBroadcastReceiver extends BroadcastReceiver {
    final WifiMonitor monitor;

    WifiBroadcastReceiver(WifiMonitor wifiMonitor) {
        this.monitor = wifiMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NetworkInfo networkInfo;
        // This path neither reads nor updates mWifiConnected, so one connection can post message 2
        // here and again from the network-state path.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	networkInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (networkInfo.isConnected()) {
					this.monitor.mHandler.sendEmptyMessage(2);
				} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
					this.monitor.mHandler.sendEmptyMessage(3);
				}
			}
		}else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            Logger.logDebug("recive Broadcast SCAN_RESULTS_AVAILABLE_ACTION");
            this.monitor.mHandler.sendEmptyMessage(1);
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        	// Holds the flag's previous value. For example, false followed by a connected state
        	// posts 2, while true followed by a connected state posts nothing.
        	boolean wasWifiConnected = this.monitor.mWifiConnected;
			if (this.monitor.connectivityManager == null) {
				this.monitor.connectivityManager = (ConnectivityManager) this.monitor.mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			networkInfo = this.monitor.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			this.monitor.mWifiConnected = (networkInfo != null && networkInfo.isConnected());
			if (this.monitor.mWifiConnected && !wasWifiConnected) {
				this.monitor.mWifiConnected = true;
				this.monitor.mHandler.sendEmptyMessage(2);//wifi连接状态变换
			} else if (wasWifiConnected && !this.monitor.mWifiConnected) {
				this.monitor.mWifiConnected = false;
				this.monitor.mHandler.sendEmptyMessage(3);//wifi断开状态变换
			}
        }
    }
}
