/*
 * Handles the cache-clean broadcast by starting a background thread that removes expired
 * LocationCache entries and then schedules the next clean.
 */
package com.xiaomi.metok.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CacheCleanReceiver extends BroadcastReceiver implements Runnable {
	CacheCleanReceiver(final LocationCache cache) {
		this.cache = cache;
	}

	final LocationCache cache;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (action.equals("miui.action.METOK_CLEAN_CACHE")) {
			final long now = System.currentTimeMillis();
			// Broadcasts that arrive before the cache's nextCleanTime are ignored, and each one
			// that arrives after it starts its own thread.
			if (now > cache.nextCleanTime) {
				new Thread(this).start();
			}
		}
	}

	@Override
	public void run() {
		cache.cleanExpiredEntries();
		cache.scheduleNextClean();
	}
}
