package com.xiaomi.metok;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.metok.geofence.GeoFenceKeeper;

/**
 * The geofencing service clients bind. Its fence manager is the GeoFenceKeeper, started here when
 * geofencing is enabled in MetokConfig; each bind gets a GeoFenceBinder over it.
 */
public class GeoFencingService extends Service {
	GeoFenceKeeper mFenceManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mFenceManager = GeoFenceKeeper.getInstance(getApplicationContext());
		if (MetokConfig.getInstance().isGeofencingEnabled()) {
			mFenceManager.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new GeoFenceBinder(this);
	}

	/** The tag of the latest caller that added a fence, answered by the keeper's getTag. */
	void updateTag(String tag) {
		mFenceManager.setTag(tag);
	}

	void trackIntent(PendingIntent intent) {
		Logger.logDebug("trackIntent " + intent);
	}
}
