/*
 * Runs the engine's fix loop on its own thread. It sleeps while paused or while the configured
 * feature is off, then waits for the engine's nextUpdateTime unless forceUpdate is set, asks for a
 * fix and reports any non-null result. pause and requestUpdate interrupt these sleeps so the loop
 * checks its state again.
 */
package com.xiaomi.metok.location;

import android.location.Location;

import com.xiaomi.metok.Config;
import com.xiaomi.metok.MetokLog;

class LocateThread extends Thread {
	final LocationEngine engine;
	
	private boolean paused = false;

	public LocateThread(final LocationEngine engine, final String name) {
		super(name);
		this.engine = engine;
	}

	public void requestUpdate() {
		if (paused) {
			paused = false;
		}
		interrupt();
	}
	
	public void pause() {
		paused = true;
		interrupt();
	}

	@Override
	public void run() {
		while (true) {

			if (paused) {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (Exception e) {
				}

				continue;
			} 

			// Only an interrupt wakes this wait, after which the feature is checked again.
			if (!Config.getInstance().isFeatureLp()) {
				while (true) {
					if (Config.getInstance().isFeatureLp()) {
						break;
					}

					try {
						Thread.sleep(Long.MAX_VALUE);
					} catch (Exception e) {
					}
				}
			}

			// Example: a nextUpdateTime 60000 ms ahead sleeps 60000 ms, while Long.MAX_VALUE
			// sleeps until an interrupt.
			if (!engine.forceUpdate) {
				long now = System.currentTimeMillis();
				MetokLog.debug("now=" + now + ", nextUpdate=" + engine.nextUpdateTime);
				while (true) {
					if (paused || engine.forceUpdate || now >= engine.nextUpdateTime) {
						break;
					}
					try {
						long delay = engine.nextUpdateTime - now;
						Thread.sleep(delay);
					} catch (Exception e) {
					}
					
					now = System.currentTimeMillis();
				}
				// A pause during the wait cancels the scheduled fix.
				if (paused) {
					continue;
				}
			}

			// The flag is cleared before the fix, so a request that arrives during the fix skips
			// the next wait.
			engine.forceUpdate = false;
			MetokLog.debug("metok lp fixCurrentLocation");
			Location loc = engine.fixCurrentLocation();
			if (loc != null) {
				engine.updateLocation(loc);
			}
		}
	}
}
