package com.xiaomi.metok.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.metok.MetokApplication;

/**
 * The host the system binds for the network location provider; the provider runs on the
 * application's worker looper.
 */
public class NetworkLocationService extends Service {
	private NetworkLocationProvider provider;

	@Override
	public IBinder onBind(Intent intent) {
		if (provider == null) {
			provider = new NetworkLocationProvider(this, MetokApplication.getInstance().getHandler().getLooper());
		}
		return provider.getBinder();
	}
}
