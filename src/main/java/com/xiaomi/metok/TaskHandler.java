package com.xiaomi.metok;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class TaskHandler extends Handler {
    final MetokApp task;

    public TaskHandler(MetokApp metokApp, Looper looper) {
        super(looper);
        task = metokApp;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 101:
                task.run();
                return;
            case 102:
                if (this.task.firstBootDelayed) {
                    this.task.firstBootDelayed = false;
                }
                Config.getInstance().update();
                if (!this.task.ready) {
                    this.task.ready = true;
                    return;
                }
                return;
            default:
                Log.w("Metok", "unknown message type " );
                return;
        }
    }
}
