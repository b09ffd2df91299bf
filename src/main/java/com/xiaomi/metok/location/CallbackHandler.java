/*
 * Handler bound to the looper of the thread that constructs it; every message is passed to the
 * owning proxy's dispatchMessage.
 */
package com.xiaomi.metok.location;

import android.os.Handler;
import android.os.Message;

class CallbackHandler extends Handler {
    final LocationCallbackProxy owner;

    CallbackHandler(LocationCallbackProxy owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.dispatchMessage(msg);
    }

}
