/*
 * Tracks whether the connected Wi-Fi access point belongs to a watched fence, switching between
 * outside (5) and inside (3). Connect and disconnect callbacks only schedule a check fifteen
 * seconds later on a private handler thread. That check reads the connected access point again, so
 * short drops or brief connections are ignored. Confirmed changes go to the successor and to
 * FenceManager, which combines them with the cell state before broadcasting.
 */
package com.xiaomi.metok.fence;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.xiaomi.metok.LocationListener;
import com.xiaomi.metok.MetokLog;
import com.xiaomi.metok.WifiScanner;
import com.xiaomi.metok.cell.WifiAp;
import com.xiaomi.metok.dao.GeoFence;

import java.util.Iterator;
import java.util.List;

public class WifiFence extends FenceHandler implements LocationListener {
    // 3 = inside the fence, 5 = outside the fence
    private int mState = 5;
    private Handler mHandler;
    private Runnable pollRunnable = new PollingRunnable(this);
    private Thread mThread;
    /**
     * Guards mStarted and mHandler across start, stop and the scanner callbacks.
     */
    final Object mLock = new Object();
    boolean mStarted = false;
    boolean paused = false;

    public WifiFence(Context context, FenceHandler successor,
            FenceManager manager) {
        super(context, manager);
        this.successor = successor;
    }

    public void start() {
        synchronized (mLock) {
            if (mStarted) {
                ;
            } else {
                mStarted = true;
                HandlerThread handlerThread = new HandlerThread("fencingwifi");
                handlerThread.start();
                MessageHandlerCallback callback = new MessageHandlerCallback(this);
                mHandler = new Handler(handlerThread.getLooper(), callback);
                MetokLog.debug("register wifi listener in wififence");

                WifiScanner scanner = WifiScanner.getInstance();
                scanner.addScanListener(this);
                // Runs while mLock is held and after mHandler is set; the callbacks it calls take
                // the same lock again, which Java's reentrant monitors allow. This schedules the
                // first check for whatever connection exists at start.
                checkCurrentWifi();
                mThread = new Thread(pollRunnable);
                mThread.start();
            }
        }
    }

    public void stop() {
        synchronized (mLock) {
            if (mStarted) {
                mStarted = false;
                WifiScanner wifiScanner = WifiScanner.getInstance();
                wifiScanner.removeScanListener(this);
                fenceSet.clear();
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quitSafely();
                mHandler = null;
                mThread.interrupt();
            }
        }
    }

    /**
     * Schedules message 1 only while outside, so a new connection while already inside is not
     * matched again.
     */
    @Override
    public void onWifiConnected(WifiAp ap) {
        MetokLog.debug("fence wifi onConnected mState = " + this.mState);

        synchronized (mLock) {
            if (mStarted && mState == 5) {
                mHandler.sendMessageDelayed(mHandler
                        .obtainMessage(1),
                        15000L);

            }
        }
    }

    /**
     * Schedules message 2 only while inside a fence.
     */
    @Override
    public void onWifiDisconnected(WifiAp ap) {
        MetokLog.debug("fence wifi onDisconnected mState = " + this.mState);

        synchronized (mLock) {
            if (mStarted && mState == 3) {
                mHandler.sendMessageDelayed(mHandler
                        .obtainMessage(2),
                        15000L);
            }
        }
    }

    @Override
    public void onScanResults(List scanResults, boolean success) {
        // ignore scan result
    }

    // Message 1 checks for entering a fence, 2 for leaving it
    private void dispatchMessage(Message msg) {
        // Entering needs a connected access point whose BSSID is in a fence. Leaving needs no
        // connection at all when the message is handled, so switching straight to another access
        // point keeps the state at 3.
        WifiAp ap;
        WifiScanner scanner = WifiScanner.getInstance();
        ap = scanner.getConnectedAp();

        MetokLog.debug("fence wifi: msg = " + msg.what);

        switch (msg.what) {
            case 1:
                if (ap != null && mState == 5) {
                    if (matchFenceByBssid(ap)) {
                        mState = 3;
                        notifyState("Back");
                    }
                }
                break;

            case 2:
                if (ap == null && mState == 3) {
                    mState = 5;
                    notifyState("Leave");
                }
                break;

            default:
                MetokLog.warn("wrong message type: " + msg.what);
                break;
        }
    }

    /**
     * The BSSID is matched as a substring of each fence's comma-joined bssid list. The first fence
     * in set order that contains it becomes currentFence, and no match clears currentFence.
     */
    private boolean matchFenceByBssid(WifiAp wifiAp) {
        MetokLog.debug("fence wifi, wifi = " + wifiAp.BSSID);

        GeoFence fence = null;
        boolean isInFence = false;
        for (Iterator<GeoFence> it = fenceSet.iterator(); it.hasNext();) {
            fence = it.next();

            String bssids = fence.getWifi_bssids();
            MetokLog.debug("bssids = " + bssids);
            if (bssids != null && bssids.contains(wifiAp.BSSID)) {
                isInFence = true;
                currentFence = fence;

                break;
            }
        }

        if (!isInFence)
            currentFence = null;

        return isInFence;
    }

    /**
     * Called after mState has changed, so FenceManager.shouldNotify sees the new Wi-Fi state.
     */
    private void notifyState(String state) {
        if (successor != null)
            successor.onSuperFenceStateChange(currentFence, state);

        manager.notifyFenceOwner(currentFence.getOwner(),
                currentFence.getName(), state);
    }

    @Override
    public void onSuperFenceStateChange(GeoFence fence, String state) {
        MetokLog.debug("onSuperFenceStateChange: fence = " + fence
                + ", state = " + state);
    }

    private void checkCurrentWifi() {
        WifiAp ap;
        WifiScanner scanner = WifiScanner.getInstance();
        ap = scanner.getConnectedAp();

        if (ap == null) {
            onWifiDisconnected(null);
        } else {
            onWifiConnected(ap);
        }
    }

    public int getWifiState() {
        return mState;
    }
}
