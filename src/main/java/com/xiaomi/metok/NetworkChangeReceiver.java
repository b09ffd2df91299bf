/*
 * Receives connectivity broadcasts and mirrors them into a NetworkMonitor: it updates that
 * monitor's Wi-Fi or mobile connection flag and sends message 200 or 201, carrying the
 * NetworkInfo, to its handler. Null intents, other actions and broadcasts without network info are
 * ignored. States other than connected or disconnected, such as connecting, change nothing and
 * send no message.
 */
package com.xiaomi.metok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Message;

class NetworkChangeReceiver extends BroadcastReceiver {

	final NetworkMonitor mTarget;

	NetworkChangeReceiver(NetworkMonitor target) {
		this.mTarget = target;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null){
			return;
		}
		String action = intent.getAction();
		if (action == null || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			return;

		NetworkInfo info = intent
				.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if (info == null){
			return;
		}
		if (info != null && info.isConnected()) {
			Logger.logDebug("network connected");
			// Network types other than Wi-Fi and mobile leave both flags unchanged, yet a message
			// is still sent.
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				mTarget.mWifiConnected = true;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				mTarget.networkConnected = true;
			}
			// 200: network available
			Message m = mTarget.mHandler.obtainMessage(200, info);
			m.sendToTarget();
			
		} else if (info != null && info.getState() == State.DISCONNECTED) {
			Logger.logDebug("network disconnected");
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				mTarget.mWifiConnected = false;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				mTarget.networkConnected = false;
			}
			// 201: network unavailable
			Message m = mTarget.mHandler.obtainMessage(201, info);
			m.sendToTarget();
		}
	}
}
