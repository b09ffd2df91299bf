/*
 * Handler bound to a caller-given Looper; every message goes to its LocationCallbackProxy's
 * dispatchMessage on that looper's thread.
 */
package com.xiaomi.metok.location2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LooperHandler extends Handler {

    final LocationCallbackProxy owner;

    LooperHandler(LocationCallbackProxy owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.dispatchMessage(msg);
    }
}
