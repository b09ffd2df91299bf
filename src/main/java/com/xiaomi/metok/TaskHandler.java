/*
 * Runs app work on the given looper's thread: message 101 calls the app's run, 102 clears the
 * first-boot delay flag, refreshes Config and marks the app ready, and other codes only log a
 * warning.
 */
package com.xiaomi.metok;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class TaskHandler extends Handler {
    final MetokApp app;

    public TaskHandler(MetokApp metokApp, Looper looper) {
        super(looper);
        app = metokApp;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 101:
                app.run();
                return;
            case 102:
                if (this.app.firstBootDelayed) {
                    this.app.firstBootDelayed = false;
                }
                Config.getInstance().update();
                // Both branches return, so after any 102 ready is true.
                if (!this.app.ready) {
                    this.app.ready = true;
                    return;
                }
                return;
            default:
                Log.w("Metok", "unknown message type " );
                return;
        }
    }
}
