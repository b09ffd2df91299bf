package com.xiaomi.metok.location2;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miui.whetstone.ILocationCallback;

/*
 * Forwards Whetstone location callbacks to the listener on a handler thread.
 */
class LocationCallbackProxy extends ILocationCallback.Stub {

    // listener
    private final LocationListener2 listener;
    // message handler
    private final Handler handler;

    /*
     * Create a handler and associate it with the given looper or use default one.
     */
    LocationCallbackProxy(final LocationListener2 listener, Looper looper) {
        this.listener = listener;
        if (looper == null) {
            // The no-looper handler binds to the constructing thread's looper; Android's Handler()
            // throws if that thread has none.
            handler = new DefaultLooperHandler(this);
        } else {
            handler = new LooperHandler(this, looper);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // This may arrive on a binder thread; posting message 1 moves delivery onto the handler's
        // looper.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = location;
        handler.sendMessage(msg);
    }

    final void dispatchMessage(Message msg) {
        switch (msg.what) {
        case 0x1:
            Location location = (Location) msg.obj;

            // deep copy the location report
            final Location replyLoc = new Location(location);
            listener.onLocation(replyLoc);

            break;
        default:
            Log.w("LocationProxy", "unknow msg type: " + msg.what);
            break;
        }
    }
}
