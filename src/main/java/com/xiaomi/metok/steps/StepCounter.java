/*
 * Decides whether the device is moving by reading the newest row of the steps content provider.
 * init stores the Context, creates the single instance and binds the steps service;
 * StepsServiceConnection later fills stepService. isMovingBySteps queries the provider only when
 * that service reports true, and any uncertain case answers true.
 */
package com.xiaomi.metok.steps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;

public class StepCounter {
    /**
     * Static and set by init before the constructor uses it; getInstance returns null until init
     * has run.
     */
    private static Context mContext;
    private ContentResolver mContentResolver;
    private int stepCount;
    com.miui.a.a stepService = null;
    private StepsServiceConnection serviceConnection;
    private static StepCounter instance = null;
    /**
     * Column order matters: isMovingBySteps reads _end_time at index 2 and _steps at index 4.
     */
    private static  String[] projection = new String[]{"_id", "_begin_time", "_end_time", "_mode", "_steps"};

    private StepCounter() {
        this.serviceConnection = new StepsServiceConnection(this);
        this.mContentResolver = mContext.getContentResolver();
        bindStepsService();
    }

    public static StepCounter getInstance() {
        return instance;
    }

    public static void init(Context context) {
        mContext = context;
        if(instance ==null) {
            instance = new StepCounter();
        }
    }

    private void bindStepsService() {
        Intent intent = new Intent("com.miui.action.STEPSPROVIDER_STEPSSERVICE");
        intent.setPackage("com.miui.stepsprovider");
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding starts the service if it is not running.
        mContext.bindService(intent, this.serviceConnection, 1);
    }

    /**
     * Returns true when there is no sensor, no rows or an error. Returns false only when the
     * newest record is stale or its steps do not exceed MetokConfig.getStepNum. Example: with a
     * threshold of 10, a record ending two minutes ago with 25 steps gives true, while the same
     * record ending ten minutes ago gives false.
     */
    public boolean isMovingBySteps() {
        Cursor cursor = null;
        boolean moving;
        try {
            if (isStepSensorAvailable()) {
                cursor = mContentResolver.query(StepsProviderUri.CONTENT_URI, projection, "", null, "_id asc");
                if (cursor.moveToLast()) {
                    long endTime = cursor.getLong(2);
                    // Step records older than five minutes are treated as stale
                    if (System.currentTimeMillis() - endTime > 300000) {
                        moving = false;
                    } else {
                        stepCount = cursor.getInt(4);
                        moving = stepCount > MetokConfig.getInstance().getStepNum();
                    }
                } else {
                    moving = true;
                }
            } else {
                moving = true;
            }
        } catch (Exception e) {
            Logger.logDebugException("Exception", e);
            moving = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return moving;
    }

    /**
     * Returns false until the connection has set stepService, and also when the call throws; the
     * result is logged each time.
     */
    public boolean isStepSensorAvailable() {
        boolean haveStepSensor = false;
        try {
            if (this.stepService != null) {
                haveStepSensor = this.stepService.B();
            }
        } catch (Exception e) {
            Logger.logDebugException("Exception", e);
        }
        Logger.logDebug("havestepsensor==" + haveStepSensor);
        return haveStepSensor;
    }
}
