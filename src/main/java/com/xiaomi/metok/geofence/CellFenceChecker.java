/*
 * Confirms entry into and exit from cell-based geofences by matching the serving cell key of each
 * SIM slot against each fence's cell list. start() and cell-change callbacks post messages to a
 * private background handler thread. There FenceHandlerCallback calls dispatchMessage under mLock,
 * so the state machine and the two candidate lists change only on that thread. A cell change
 * records candidates and arms a 10-second delayed check, which re-tests them and only then reports
 * Enter or Leave through the fence listener. The state moves from cold start to checking enter, in
 * fence and checking exit, and drops back to cold start when a check fails.
 */
package com.xiaomi.metok.geofence;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.SlotCallback;
import com.xiaomi.metok.dao.GeoFence;
import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * CellFenceChecker depends on CellMonitor
 */
public class CellFenceChecker extends GeoFenceBase implements SlotCallback {

    private static final String TAG = CellFenceChecker.class.getSimpleName();
    private static boolean DEBUG = false;

    /**
     * Created in start() on a new looper thread and set to null by stop(), so it is non-null only
     * while mStarted is true.
     */
    private Handler mHandler;
    /**
     * Package-private because FenceHandlerCallback reads it under mLock to drop messages that
     * arrive after stop().
     */
    boolean mStarted;
    /**
     * Fences matched by the cold-start scan, narrowed by the enter check to the fences the device
     * is reported inside.
     */
    private List mInFences = new ArrayList();
    /**
     * In-fences whose cells stopped matching, waiting for the delayed exit check.
     */
    private List mOutFences = new ArrayList();
    /**
     * Holds one of the ST_ constants and is read and written on the handler thread.
     */
    private int mState = ST_COLD_START;

    public CellFenceChecker(Context context, GeoFenceBase predecessor, GeoFenceKeeper listener) {
        super(context, listener);
        parentFence = predecessor;
        Logger.logDebug("mSuccessor = " + predecessor);
    }

    /**
     * A second start on a running checker creates no new thread: it forces any pending exit check
     * to run at once and then re-evaluates from cold start.
     */
    public void start() {
        synchronized(mLock) {
            if (mStarted && mHandler != null) {
                // Swapping the delayed 1003 for an immediate one puts the exit verdict, and any
                // Leave notice, ahead of the 1001 queued below that wipes the state.
                if (mState == ST_CK_EXIT) {
                    mHandler.removeMessages(1003);
                    mHandler.sendEmptyMessage(1003);
                }
                // arg1 resets the state on the handler thread, after a pending exit check.
                Message msg = mHandler.obtainMessage(1001, ST_COLD_START, 0);
                msg.sendToTarget();
                return;
            }
            mStarted = true;

            // A dedicated background-priority looper runs all checking work in order, off the
            // caller's thread.
            HandlerThread thread = new HandlerThread(
                    CellFenceChecker.class.getSimpleName(),
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            FenceHandlerCallback callback = new FenceHandlerCallback(this);
            mHandler = new Handler(thread.getLooper(), callback);

            // Registering as listener makes onSlotChanged fire on cell changes, and the first 1001
            // evaluates the current cells without waiting for one; with no monitor neither
            // happens.
            CellMonitor cellMonitor = CellMonitor.getInstance();
            if (cellMonitor != null) {
                cellMonitor.addListener(this);
                Message msg = mHandler.obtainMessage(1001);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Does nothing when not started; holding mLock means a concurrent onSlotChanged sees mStarted
     * false before mHandler becomes null.
     */
    public void stop() {
        synchronized(mLock) {
            if (mStarted) {
                mStarted = false;
                CellMonitor cellMonitor = CellMonitor.getInstance();
                cellMonitor.removeListener(this);
                // Clearing the fence set and removing every queued message, delayed checks
                // included, means no Enter or Leave is sent after stop; then the looper thread
                // ends.
                fences.clear();
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quitSafely();
                mHandler = null;
            }
        }
    }
    @Override
    public void onSlotChanged(int phoneId, CellRecord cell) {
        synchronized (mLock) {
            if(mStarted) {
                Message msg  = mHandler.obtainMessage(1001);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Runs on the handler thread with mLock held: 1001 is a cell change, 1002 the delayed enter
     * check and 1003 the delayed exit check.
     */
    void dispatchMessage(Message msg) {
        switch(msg.what) {
            case 1002:
                handleEnterChecking();
                break;
            case 1003:
                handleExitChecking();
                break;
            case 1001:
                if (msg.arg1 == ST_COLD_START) {
                    mState = ST_COLD_START;
                }
                handleCellChanged();
                break;
            default:
                Logger.logWarning("wrong message type: " + msg.what);
                break;
        }
    }

    /**
     * Re-tests a candidate list and returns whether the device counts as inside. For enter,
     * failing entries leave mInFences: of 3 candidates with 1 failing, 2 stay and it returns true;
     * with all 3 failing the list is emptied and it returns false. Exit mirrors this on
     * mOutFences: entries matching again are dropped, and it returns true, emptying the list, only
     * when every one matches again. An empty list gives true for enter and false for exit.
     */
    private boolean verifyFences(boolean enter) {
        boolean inFence = false;
        List fenceChecking;
        List fencesInout;
        if (enter) {
            fenceChecking = mInFences;
            fencesInout = new ArrayList();
            for (GeoFence entry : (List<GeoFence>)fenceChecking) {
                if(!isInFence(entry)) {
                    fencesInout.add(entry);
                }
            }
            if (fencesInout.isEmpty()) {
                inFence = true;
            } else if ((fenceChecking.size()) == fencesInout.size()) {
                fenceChecking.clear();
                inFence = false;
            } else {
                fenceChecking.removeAll(fencesInout);
                inFence = true;
            }
            Logger.logDebug("entered fences truly inGeoFence = " + inFence);
        } else {
            fencesInout = new ArrayList();
            fenceChecking = mOutFences;
            for (GeoFence entry : (List<GeoFence>)fenceChecking) {
                if (isInFence(entry)) {
                    fencesInout.add(entry);
                }
            }
            if(fencesInout.isEmpty()) {
                inFence = false;
            } else if (fenceChecking.size() == fencesInout.size()) {
                fenceChecking.clear();
                inFence = true;
            } else {
                fenceChecking.removeAll(fencesInout);
                inFence = false;
            }
            Logger.logDebug("out fences truly inGeoFence = " + inFence);
        }
        return inFence;
    }

    /**
     * Matches by substring: DeviceUtils.formatKey turns each slot's cell into a key, and
     * String.contains looks it up in the fence's cell string. With more than one slot, both keys
     * must occur; if one slot has no cell, only the other is checked. With no cell at all, or a
     * null cell string, the result is false. Only slots 0 and 1 are read.
     */
    public boolean isInFence(GeoFence fence) {
        boolean inFence = false;

        Logger.logDebug("inGeoFence");

        String cells = fence.getCells();
        CellMonitor cellMonitor = CellMonitor.getInstance();
        if (cellMonitor.getPhoneCount() > 1) {
            CellRecord cell1 = cellMonitor.getCellInfo(0);
            CellRecord cell2 = cellMonitor.getCellInfo(1);
            if (cell1 == null || cell2 == null) {
                if (cell1 == null && cell2 == null) {
                    Logger.logInfo("cannot get cell inGeoFence unknown");
                } else {
                    CellRecord cell = cell1;
                    if (cell1 == null) {
                        cell = cell2;
                    }
                    String key = DeviceUtils.formatKey(cell);
                    inFence = cells != null && cells.contains(key);
                }
            } else {
                String key1 = DeviceUtils.formatKey(cell1);
                String key2 = DeviceUtils.formatKey(cell2);
                inFence = cells != null && cells.contains(key1) && cells.contains(key2);
            }
        } else {
            CellRecord cell = cellMonitor.getCellInfo(0);
            if (cell != null) {
                String key = DeviceUtils.formatKey(cell);
                if (DEBUG) {
                    Logger.logDebug("current cell = " + key);
                }
                inFence = cells != null && cells.contains(key);
            } else {
                Logger.logInfo("cannot get cell inGeoFence unknown");
            }
        }
        Logger.logDebug("Current cell inGeoFence ret = " + inFence);
        return inFence;
    }

    /**
     * The default branch leaves any other state, such as ST_CK_EXIT, to its pending delayed check.
     */
    private void handleCellChanged() {
        Logger.logDebug("fencingcell cell changed, mState = " + mState);
        switch(mState) {
            case ST_CK_ENTER:
                // handleEnterChecking confirms the candidates when the timeout comes.
                break;
            // Rebuilds mOutFences from the in-fences whose cells stopped matching. In-fences that
            // are no longer in the current fence set are dropped from mInFences without a Leave
            // notice.
            case ST_IN_FENCE: {
                mOutFences.clear();
                List fenceIds = new ArrayList();
                if (fences.size() == 0 || mInFences.size() == 0) {
                    Logger.logDebug("Current fenceset is empty, need reset");
                    mState = ST_COLD_START;
                    mInFences.clear();
                    mOutFences.clear();
                }
                // Ids of the current fence set, used below to spot in-fences removed from it.
                for (GeoFence fence : (HashSet<GeoFence>) fences) {
                    if (fence.getFence_id() != null) {
                        Logger.logDebug("Current fenceset id : "
                                + fence.getFence_id() + ", owner "
                                + fence.getOwner());
                        fenceIds.add(fence.getFence_id());
                    }
                }
                List removedFences = new ArrayList();
                for (GeoFence fence : (List<GeoFence>) mInFences) {
                    if (fenceIds.contains(fence.getFence_id())) {
                        if (!isInFence(fence)) {
                            Logger.logDebug("Current out fence id, need double check : "
                                    + fence.getFence_id() + ", owner "
                                    + fence.getOwner());
                            mOutFences.add(fence);
                        }
                    } else {
                        Logger.logDebug("Current fenceset has no this fence, need remove : "
                                + fence.getFence_id());
                        removedFences.add(fence);
                    }
                }
                if (removedFences.size() > 0) {
                    mInFences.removeAll(removedFences);
                }
                // Any exit candidate moves the state to ST_CK_EXIT, and the 1003 runs the exit
                // check 10000 ms (10 s) later.
                if (!mOutFences.isEmpty()) {
                    mState = ST_CK_EXIT;
                    mHandler.sendEmptyMessageDelayed(1003, 10000);
                }
                break;
            }
            // A fresh scan makes every matching fence an enter candidate; with none the state
            // stays at cold start and nothing is scheduled.
            case ST_COLD_START:
                mInFences.clear();
                mOutFences.clear();
                for (GeoFence fence : (HashSet<GeoFence>) fences) {
                    if (isInFence(fence)) {
                        Logger.logDebug("Current in fenceset id : "
                                + fence.getFence_id() + ", owner "
                                + fence.getOwner());
                        mInFences.add(fence);
                    }
                }
                // For example, with two matches a 1002 re-tests both after 10 s, and Enter goes
                // only to those that still match.
                if (!mInFences.isEmpty()) {
                    mState = ST_CK_ENTER;
                    mHandler.sendEmptyMessageDelayed(1002, 10000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignored unless still in ST_CK_ENTER, since start() may have reset the state meanwhile. If no
     * candidate survives, the state falls to cold start and the next cell change rescans.
     */
    private void handleEnterChecking() {
        Logger.logDebug("handleEnterCheckingLocked");
        if (mState == ST_CK_ENTER) {
            if (verifyFences(true)) {
                mState = ST_IN_FENCE;
                notifyEnter();
                return;
            }
            mState = ST_COLD_START;
        }
    }

    /**
     * Ignored unless in ST_CK_EXIT. If every exit candidate matches again, the device stays in
     * ST_IN_FENCE with no notice. Otherwise the state falls to cold start, and Leave goes to the
     * candidates verifyFences left in mOutFences, which are those that still fail.
     */
    private void handleExitChecking() {
        Logger.logDebug("handleExitCheckingLocked");
        if (mState == ST_CK_EXIT) {
            if (verifyFences(false)) {
                mState = ST_IN_FENCE;
                return;
            }
            mState = ST_COLD_START;
            notifyLeave();
        }
    }

    /**
     * After the loop, currentFence is the last fence in mInFences.
     */
    private void notifyEnter() {
        for (GeoFence fence : (List<GeoFence>) this.mInFences) {
            currentFence = fence;
            this.fenceListener.notifyFenceOwner(fence, "Enter");
        }
    }

    /**
     * currentFence is cleared when it is among the fences being left.
     */
    private void notifyLeave() {
        if (mOutFences.contains(currentFence)) currentFence = null;
        for (GeoFence fence : (List<GeoFence>) this.mOutFences) {
            this.fenceListener.notifyFenceOwner(fence, "Leave");
        }
    }

}
