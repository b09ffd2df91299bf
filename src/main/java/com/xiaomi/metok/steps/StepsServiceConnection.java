/*
 * Receives the steps service binder after StepCounter binds it and stores the object returned for
 * it on the owner, where isStepSensorAvailable reads it. On disconnect it only logs, leaving the
 * previous reference on the owner.
 */
package com.xiaomi.metok.steps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.xiaomi.metok.Logger;

class StepsServiceConnection implements ServiceConnection {
    final StepCounter owner;

    StepsServiceConnection(StepCounter owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.stepService = com.miui.a.b.a(service);
        if(owner.stepService == null) {

        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.logDebug("onServiceDisconnected...");
    }
}
