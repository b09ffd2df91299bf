/*
 * Handler made without a Looper argument, so it uses the constructing thread's looper; each
 * message goes to owner.dispatchMessage.
 */
package com.xiaomi.metok.location2;

import android.os.Handler;
import android.os.Message;

class DefaultLooperHandler extends Handler {

    final LocationCallbackProxy owner;

    DefaultLooperHandler(LocationCallbackProxy owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.dispatchMessage(msg);
    }
}
