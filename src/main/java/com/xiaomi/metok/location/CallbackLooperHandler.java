/*
 * Handler bound to a looper the caller supplies, so every message reaches the owning proxy's
 * dispatchMessage on that looper's thread.
 */
package com.xiaomi.metok.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CallbackLooperHandler extends Handler {
    final LocationCallbackProxy owner;

    CallbackLooperHandler(LocationCallbackProxy owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.dispatchMessage(msg);
    }

}
