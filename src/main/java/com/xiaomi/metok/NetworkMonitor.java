package com.xiaomi.metok;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton that keeps the Wi-Fi and mobile connection flags. NetworkChangeReceiver sets them and
 * posts 200 (connected) or 201 (disconnected) with the NetworkInfo to mHandler, which tells the
 * NetworkListeners on the metok_app thread.
 */
public class NetworkMonitor {
	private static NetworkMonitor instance;
	private Context mContext;
	private final List listeners;
	Handler mHandler;
	boolean mWifiConnected;
	boolean networkConnected;

	static {
		instance = null;
	}

	public static NetworkMonitor getInstance() {
		return instance;
	}

	/**
	 * Needs MetokApplication's handler to exist, since the monitor's handler runs on its looper.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new NetworkMonitor(context);
		}
	}

	/**
	 * The flags start from the connections present now; the receiver keeps them up to date.
	 */
	private NetworkMonitor(Context context) {
		mContext = context;
		listeners = new ArrayList();
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mWifiConnected = (wifi != null && wifi.isConnected());
		networkConnected = (mobile != null && mobile.isConnected());
		// The handler must exist before registerReceiver, because every broadcast posts to it.
		mHandler = new NetworkHandler(this, MetokApplication.getInstance().getHandler().getLooper());
		mContext.registerReceiver(new NetworkChangeReceiver(this),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void addNetworkListener(NetworkListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public boolean isWifiConnected() {
		return mWifiConnected;
	}

	/**
	 * The mobile connection; Wi-Fi is asked with isWifiConnected.
	 */
	public boolean isConnected() {
		return networkConnected;
	}

	final void notifyConnected(NetworkInfo info) {
		synchronized (listeners) {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				((NetworkListener) it.next()).onNetworkConnected(info);
			}
		}
	}

	final void notifyDisconnected(NetworkInfo info) {
		synchronized (listeners) {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				((NetworkListener) it.next()).onNetworkDisconnected(info);
			}
		}
	}

	static class NetworkHandler extends Handler {
		final NetworkMonitor monitor;

		NetworkHandler(NetworkMonitor monitor, Looper looper) {
			super(looper);
			this.monitor = monitor;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				monitor.notifyConnected((NetworkInfo) msg.obj);
				break;
			case 201:
				monitor.notifyDisconnected((NetworkInfo) msg.obj);
				break;
			default:
				Logger.logWarning("unknown network message " + msg.what);
				break;
			}
		}
	}
}
