/*
 * Runs provider commands one at a time on the given looper: message 1 starts the provider's
 * engine, 2 stops it, 3 applies the RequestMessage's request and work source, and 4 reports the
 * Location in obj. Other codes are ignored.
 */
package com.xiaomi.metok.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LocationHandler extends Handler {
	final NetworkLocationProvider provider;
	
	public LocationHandler(final NetworkLocationProvider provider, final Looper looper) {
		super(looper);
		this.provider = provider;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			provider.engine.start(provider);
			break;
		case 2:
			provider.engine.stop();
			break;
		case 3:
			final RequestMessage r = (RequestMessage) msg.obj;
			provider.engine.setRequest(r.request, r.workSource);
			break;
		case 4:
			final Location loc = (Location) msg.obj;
			provider.reportLocation(loc);
			break;
		}
	}
}
