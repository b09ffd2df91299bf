/*
 * Takes location callbacks arriving over binder and passes them to a LocationCallback on a handler
 * thread. onLocationChanged wraps the location in message 1, and the handler, bound to the given
 * looper or else to the constructing thread's, calls dispatchMessage.
 */
package com.xiaomi.metok.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miui.whetstone.ILocationCallback;

class LocationCallbackProxy extends ILocationCallback.Stub {
   private final LocationCallback listener;
    private final Handler handler;

    LocationCallbackProxy(LocationCallback callback, Looper looper) {
        listener = callback;

        if (looper == null)
            handler = new CallbackHandler(this);
        else
            handler = new CallbackLooperHandler(this, looper);
    }

    @Override
	public void onLocationChanged(Location location) {
		Message msg = Message.obtain();
		msg.what = 1;
        msg.obj = location;
		handler.sendMessage(msg);
	}

	final void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// The listener gets its own copy, so changes it makes don't reach the object that was
			// sent.
			Location location = new Location((Location) msg.obj);
			listener.onLocation(location);
			break;
		default:
			Log.w("LocationProxy", "unknow msg type: " + msg.what);
		}
	}

	
}
