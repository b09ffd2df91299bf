/*
 * Stand-in for the analytics SDK entry point (com.xiaomi.analytics.Analytics), as
 * LocationUsageManager and LocationUploadManager use it: getInstance(Context), setDebugOn(boolean),
 * getTracker(String). It sends nothing anywhere: each Tracker logs what it is given and keeps it,
 * so a test reads Analytics.getInstance(ctx).getTracker(name).getTrackedActions().
 */
package com.xiaomi.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
    private static Analytics sInstance;

    private final Context mAppContext;
    private final Map<String, Tracker> mTrackers = new HashMap<>();
    private volatile boolean mDebugOn;

    /** One instance per application; a new application (e.g. a new test) gets a fresh one. */
    public static synchronized Analytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mAppContext != app) {
            sInstance = new Analytics(app);
        }
        return sInstance;
    }

    private Analytics(Context appContext) {
        mAppContext = appContext;
    }

    /** On: each tracked action is logged with its parameters; off: only its tracker name. */
    public void setDebugOn(boolean on) {
        mDebugOn = on;
    }

    boolean isDebugOn() {
        return mDebugOn;
    }

    public Tracker getTracker(String name) {
        synchronized (mTrackers) {
            Tracker t = mTrackers.get(name);
            if (t == null) {
                t = new Tracker(this, name);
                mTrackers.put(name, t);
            }
            return t;
        }
    }
}
