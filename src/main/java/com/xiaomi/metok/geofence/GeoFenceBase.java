/*
 * Keeps a set of fence records that concrete monitors share, guarded by one lock, and remembers
 * the fence most recently reported as entered. Adding a record first deletes any other record with
 * the same id. Subclasses read the set and the state constants while they run their own checks,
 * and they report results through the keeper passed to the constructor.
 */
package com.xiaomi.metok.geofence;

import android.content.Context;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.dao.GeoFence;

import java.util.HashSet;
import java.util.Iterator;

public abstract class GeoFenceBase {
    // States of the fence checks
    static final int ST_COLD_START = 5;
    static final int ST_IN_FENCE = 3;
    static final int ST_CK_ENTER = 2;
    static final int ST_CK_EXIT = 4;

    protected GeoFenceBase parentFence;
    /**
     * Raw set of GeoFence records; every change made here takes mLock, and the Wi-Fi monitor
     * iterates it while holding the same lock through its handler callback.
     */
    protected HashSet fences = new HashSet();
    protected GeoFence currentFence;
    protected final Object mLock;
    protected Context mContext;
    protected GeoFenceKeeper fenceListener;

    public GeoFenceBase(Context context,GeoFenceKeeper listener) {
        this.mContext = context;
        this.fenceListener =  listener;
        mLock = new Object();
    }

    /**
     * Deletes any stored record with the same id before inserting, so ids stay unique in the set;
     * a fence with a null id skips the delete and is simply added.
     */
    protected void addFence(GeoFence fence) {
        removeFenceById(fence.getFence_id());
        synchronized (mLock) {
            fences.add(fence);
        }
    }

    protected void removeFenceById(String fenceId) {
        if (fenceId == null) {
            return;
        }

        synchronized (mLock) {
            // Matches are collected first and removed afterwards, because calling fences.remove
            // inside this loop would make the iterator throw ConcurrentModificationException.
            HashSet removed = new HashSet();
            for (Iterator iterator = fences.iterator(); iterator.hasNext();) {
                GeoFence fence = (GeoFence) iterator.next();
                if (fenceId.equals(fence.getFence_id())) {
                    removed.add(fence);
                }
            }
            fences.removeAll(removed);
        }
    }

    protected void removeFenceByName(String fenceName) {
        if (fenceName == null)
            return;
        synchronized (mLock) {
            HashSet removed = new HashSet();
            for (Iterator iterator = fences.iterator(); iterator.hasNext();) {
                GeoFence fence = (GeoFence) iterator.next();
                if (fenceName.equals(fence.getName())) {
                    removed.add(fence);
                }
            }
            fences.removeAll(removed);
        }
    }

    public GeoFence getCurrentFence() {
        if(currentFence != null)
        Logger.logDebug("current fence name "+currentFence.getName());
        return currentFence;
    }

}
