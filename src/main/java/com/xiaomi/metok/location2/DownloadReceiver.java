/*
 * Reacts to the time-download broadcast by starting a background thread. If the active network is
 * Wi-Fi, that thread downloads Wi-Fi locations, and in every case it then asks the manager to
 * schedule the next alarm. The needRetry flag is set by the thread and read by the receiver, so a
 * failed run lets the next broadcast download before the configured interval has passed.
 */
package com.xiaomi.metok.location2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.metok.MetokConfig;

class DownloadReceiver extends BroadcastReceiver implements Runnable {

	private boolean needRetry = false;
	final LocalProviderDownloadManager manager;

	DownloadReceiver(LocalProviderDownloadManager mgr) {
		manager = mgr;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MetokConfig.getInstance().isOfflineLocationEnabled()) {
			if (intent.getAction().equals("miui.action.metok.TIME_DOWNLOAD")) {
				long now = System.currentTimeMillis();
				// The interval setting is in hours; for example, 24 gives 86,400,000 ms.
				long interval = MetokConfig.getInstance().getDownloadInterval()
						* 3600 * 1000;
				if (now - manager.lastDownloadTime >= interval || needRetry) {
					manager.lastDownloadTime = now;
					// The next regular due time is stored before the thread starts, so
					// scheduleDownload sees it as a future slot and can bring a retry forward.
					MetokConfig.getInstance().setDownloadTime(now + interval);
					Log.d("LocalProviderDownloadManager",
							"start download task, and needRetry=" + needRetry);
					(new Thread(this)).start();
				}

			}
		}
	}

	@Override
	public void run() {
		ConnectivityManager connectivityManager = (ConnectivityManager) manager.mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {

			long downloadTime = SystemClock.currentThreadTimeMillis();
			boolean result = manager.downloadWifiLocations();
			manager.log("download spend time = "
					+ (SystemClock.currentThreadTimeMillis() - downloadTime));
			if (result) {
				manager.log("download successful");
				needRetry = false;
			} else {

				needRetry = true;
				Log.e("LocalProviderDownloadManager",
						"download failed and need retry for netwrok reason");
			}

		} else {
			// A non-Wi-Fi network counts as a failure, so scheduleDownload moves the next alarm to
			// ten minutes from now instead of a full interval.
			needRetry = true;
			Log.d("LocalProviderDownloadManager",
					"download failed and need retry because current network is not wifi");
		}
		manager.scheduleDownload(needRetry);
	}

}
