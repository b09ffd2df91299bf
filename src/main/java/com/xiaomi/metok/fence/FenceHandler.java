/*
 * Base class for the cell and Wi-Fi fence handlers. It holds the watched fences, the currently
 * matched fence, the FenceManager to report to and an optional successor that receives state
 * changes. Adding a fence first drops any fence with the same name, so names act as keys.
 */
package com.xiaomi.metok.fence;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.collect.Sets;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.dao.GeoFence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class FenceHandler {
    protected FenceHandler successor;
    protected Set<GeoFence> fenceSet;
    protected Context mContext;
    protected GeoFence currentFence;
    protected FenceManager manager;

    public FenceHandler(Context context, FenceManager mgr) {
        mContext = context;
        fenceSet = Sets.newArraySet();
        manager = mgr;
    }

    abstract protected void onSuperFenceStateChange(GeoFence fence, String state);

    protected void addFence(GeoFence fence) {
        removeSameNameFence(fence);
        fenceSet.add(fence);
    }

    /**
     * Matches are collected first and removed afterwards, because removing from the set while
     * iterating it would throw ConcurrentModificationException. TextUtils.equals also treats two
     * null names as equal.
     */
    protected void removeSameNameFence(GeoFence fence) {
        List<GeoFence> removeList = new ArrayList();
        for (GeoFence f : fenceSet) {
            if (TextUtils.equals(f.getName(), fence.getName()))
                removeList.add(f);
        }

        fenceSet.removeAll(removeList);
    }

    /**
     * A null name removes nothing, whereas removeSameNameFence would match fences with null names.
     */
    protected void removeFenceByName(String name) {
        if (name == null)
            return ;

        List<GeoFence> removeList = new ArrayList();
        for (GeoFence f : fenceSet) {
            if (name.equals(f.getName()))
                removeList.add(f);
        }

        fenceSet.removeAll(removeList);
    }

    public void notifySuccessor(GeoFence fence, String state) {
        if (successor != null) {
            MetokLog.debug("notifySuccessor: " + successor);
            successor.onSuperFenceStateChange(fence, state);
        }
    }

    public GeoFence getCurrentFence() {
        if (currentFence != null)
            MetokLog.debug("current fence name " + currentFence.getName());
        return currentFence;
    }
}
