/*
 * Runs on the given looper and passes message 1, whose obj must be a Location, to the holder's
 * listener; any other message is dropped.
 */
package com.xiaomi.metok;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LocationHandler extends Handler {
	final ListenerHolder owner;

	LocationHandler(ListenerHolder listenerHolder, Looper looper) {
		super(looper);
		this.owner = listenerHolder;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			owner.mListener.onLocation((Location) message.obj);
			return;
		default:
			return;
		}
	}
}
