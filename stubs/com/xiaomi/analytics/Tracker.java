/*
 * Stand-in for the analytics SDK's named tracker (com.xiaomi.analytics.Tracker): track(action)
 * logs the action through android.util.Log and keeps it, in order, for getTrackedActions().
 */
package com.xiaomi.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private static final String TAG = "Analytics";
    private final Analytics mOwner;
    private final String mName;
    private final List<CustomAction> mTracked = new ArrayList<>();

    Tracker(Analytics owner, String name) {
        mOwner = owner;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void track(CustomAction action) {
        synchronized (mTracked) {
            mTracked.add(action);
        }
        if (mOwner.isDebugOn()) {
            Log.d(TAG, "track " + mName + " " + action.getParams());
        } else {
            Log.i(TAG, "track " + mName + " (" + action.getParams().size() + " params)");
        }
    }

    /** A copy of everything tracked so far, oldest first. */
    public List<CustomAction> getTrackedActions() {
        synchronized (mTracked) {
            return new ArrayList<>(mTracked);
        }
    }
}
