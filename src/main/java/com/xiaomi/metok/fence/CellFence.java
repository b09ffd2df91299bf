/*
 * Tracks whether the device is inside one of its cell-based fences by comparing the serving cell
 * keys with each fence's cell list. An enter or a leave only takes effect after a ten-second
 * confirmation delay. Start and cell-change callbacks only post message 1001 to a private
 * background handler thread. CellFenceCallback runs each message under mLock, and only while
 * started, so the state machine, currentFence and the delayed 1002/1003 confirmations are all
 * driven from that one thread. Confirmed transitions go to the successor handler and to
 * FenceManager, which decides whether the owning app gets a broadcast.
 */
package com.xiaomi.metok.fence;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.xiaomi.metok.CellListener;
import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.cell.CellRecord;
import com.xiaomi.metok.crypto.DeviceInfo;
import com.xiaomi.metok.dao.GeoFence;

public class CellFence extends FenceHandler implements CellListener {
    private Handler mHandler;
    // 2 = entering suspected, 3 = inside, 4 = leaving suspected, 5 = outside
    private int mState = 5;
    /**
     * Guards mStarted and mHandler for the threads calling start, stop and onCellInfoChanged, and
     * is also held while the handler thread runs each message.
     */
    final Object mLock;
    boolean mStarted;

    private static final String TAG = CellFence.class.getSimpleName();
    private static boolean DEBUG = false;

    public CellFence(Context context, FenceHandler successor,
            FenceManager manager) {
        super(context, manager);
        mStarted = false;
        this.successor = successor;
        MetokLog.debug("mSuccessor = " + successor);
        mLock = new Object();
    }

    public void start() {
        synchronized(mLock) {
            if (!mStarted) {
                mStarted = true;
                // A new handler thread is created on every start, because stop quits the previous
                // looper.
                HandlerThread handlerthread = new HandlerThread(CellFence.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
                handlerthread.start();
                CellFenceCallback cellfencecallback = new CellFenceCallback(this);
                mHandler = new Handler(handlerthread.getLooper(), cellfencecallback);
                CellMonitor cell = CellMonitor.getInstance();
                if (null != cell) {
                    cell.addListener(this);
                    // Posts an initial evaluation, so a device already inside a fence is detected
                    // without waiting for the first cell change.
                    mHandler.obtainMessage(1001).sendToTarget();
                }
            }
        }

    }

    public void stop() {
        synchronized (mLock) {
            if (mStarted) {
                mStarted = false;
                CellMonitor cell = CellMonitor.getInstance();
                cell.removeListener(this);
                fenceSet.clear();
                // Queued 1001/1002/1003 messages are dropped here, and mStarted is already false,
                // so CellFenceCallback skips any message it is about to deliver.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quitSafely();
                mHandler = null;
            }
        }

    }

    /**
     * Runs on the monitor's callback thread and only enqueues work; phoneId and cell are unused
     * because isInFence reads both slots from CellMonitor again.
     */
    @Override
    public void onCellInfoChanged(int phoneId, CellRecord cell) {
        synchronized (mLock) {
            if (mStarted) {
                mHandler.obtainMessage(1001).sendToTarget();
            }
        }
    }

    // 1001 = cell changed, 1002 = confirm entering, 1003 = confirm leaving
    final void dispatchMessage(Message msg) {
        // Every code reaches its handler whatever the state; each handler checks mState itself, so
        // a confirmation that arrives after the state has moved on does nothing.
        switch (msg.what) {
            case 1001:
                handleCellChanged();
                break;

            case 1002:
                checkEnterFence();
                break;

            case 1003:
                checkLeaveFence();
                break;

            default:
                MetokLog.warn("wrong message type: " + msg.what);
                break;
        }
    }

    /**
     * Matching is by substring: each current cell is turned into a key by DeviceInfo.formatKey,
     * and that key must appear somewhere in the fence's cells string. With two phones both
     * reporting, both keys must be present; with only one of them reporting, only that key is
     * checked. With no cell at all, or a null cells string, the result is false.
     */
    private boolean isInFence(GeoFence fence) {
        boolean inFence = false;

        MetokLog.debug("inGeoFence");
        String fenceCell = fence.getCells();
        CellMonitor cellMonitor = CellMonitor.getInstance();
        if (cellMonitor.getPhoneCount() > 1) {
            CellRecord cell0 = cellMonitor.getCell(0);
            CellRecord cell1 = cellMonitor.getCell(1);
            if (cell0 != null && cell1 != null) {
                String mainCell = DeviceInfo.formatKey(cell0);
                String pairCell = DeviceInfo.formatKey(cell1);
                if (fenceCell != null && fenceCell.contains(mainCell) && fenceCell.contains(pairCell))
                    inFence = true;
            } else if (cell0 != null || cell1 != null) {
                String mainCell = DeviceInfo.formatKey(cell0 == null ? cell1 : cell0);
                inFence = false;
                if (fenceCell != null && fenceCell.contains(mainCell))
                    inFence = true;
            }
        } else {
            CellRecord cell0 = cellMonitor.getCell(0);
            if (cell0 != null) {
                String cellNow = DeviceInfo.formatKey(cell0);
                MetokLog.debug("current cell = " + cellNow);
                MetokLog.debug("fenceCell = " + fenceCell);
                inFence = false;
                if (fenceCell != null && fenceCell.contains(cellNow))
                    inFence = true;
            }
        }

        MetokLog.debug("ret = " + inFence);
        return inFence;
    }

    private void handleCellChanged() {
        MetokLog.debug("fencingcell cell changed, mState = " + mState);

        switch (mState) {
            case 2:
                // checkEnterFence decides when the entering confirmation ends.
                break;

            case 3:
                // Leaving is only suspected here; checkLeaveFence confirms or withdraws it ten
                // seconds later against the same currentFence.
                if (!isInFence(currentFence)) {
                    mState = 4;
                    mHandler.sendEmptyMessageDelayed(1003, 10000L);
                }

                break;

            case 5:
                currentFence = null;
                // The first matching fence in set iteration order wins, and overlapping fences are
                // not tried further.
                for (GeoFence fence : fenceSet) {
                    if (isInFence(fence)) {
                        currentFence = fence;
                        break;
                    }
                }

                if (currentFence != null) {
                    mState = 2;
                    // Entering is only suspected; message 1002 re-checks this same fence after ten
                    // seconds.
                    mHandler.sendEmptyMessageDelayed(1002, 10000L);
                }

                break;

            default:
                break;
        }
    }

    /**
     * If the device is still in currentFence after the delay, the state becomes 3 and "Back" is
     * reported. Otherwise the state silently returns to 5, and currentFence stays set until the
     * next search.
     */
    private void checkEnterFence() {
        if (this.mState == 2) {
            if (isInFence(currentFence)) {
                mState = 3;
                notifyEnter();
            } else {
                mState = 5;
            }
        }
    }

    /**
     * Coming back into the fence within the delay restores state 3 with no notification. A
     * confirmed leave notifies first and then runs handleCellChanged in state 5 right away, so
     * another fence can become suspected at once. This order matters because that search resets
     * currentFence, which notifyLeave still needs.
     */
    private void checkLeaveFence() {
        if (mState == 4) {
            if (isInFence(currentFence)) {
                mState = 3;
            } else {
                mState = 5;
                notifyLeave();
                handleCellChanged();
            }
        }
    }

    private void notifyEnter() {
        // The owner broadcast depends on FenceManager.shouldNotify, which reads this object's
        // mState after checkEnterFence has set it to 3.
        if (successor != null)
            successor.onSuperFenceStateChange(currentFence, "Back");

        if (currentFence != null)
            manager.notifyFenceOwner(currentFence.getOwner(),
                currentFence.getName(), "Back");
    }

    private void notifyLeave() {
        // Unlike notifyEnter, this goes through successor.notifySuccessor, which hands the change
        // to that handler's own successor rather than to successor itself.
        if (successor != null)
            successor.notifySuccessor(currentFence, "Leave");

        manager.notifyFenceOwner(currentFence.getOwner(),
                currentFence.getName(), "Leave");
    }

    /**
     * Only logs; changes reported by another handler do not affect this state machine.
     */
    @Override
    public void onSuperFenceStateChange(GeoFence fence, String newState) {
        MetokLog.debug("onSuperFenceStateChange: fence = " + fence
                + ", state = " + newState);
    }

    /**
     * Read by FenceManager.shouldNotify to combine with the Wi-Fi fence state.
     */
    public int getState() {
        return mState;
    }
}
