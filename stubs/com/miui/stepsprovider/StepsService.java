/*
 * Stand-in for the device's steps service (bound by StepCounter with action
 * com.miui.action.STEPSPROVIDER_STEPSSERVICE): its binder, a com.miui.a.b, answers B() from
 * Android's SensorManager, true when the device has a step-counter sensor.
 */
package com.miui.stepsprovider;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;

public class StepsService extends Service {
    public static final String ACTION = "com.miui.action.STEPSPROVIDER_STEPSSERVICE";

    private final com.miui.a.b mBinder = new com.miui.a.b() {
        @Override
        public boolean B() {
            SensorManager sm = getSystemService(SensorManager.class);
            return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
