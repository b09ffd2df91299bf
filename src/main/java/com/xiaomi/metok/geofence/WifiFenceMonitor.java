/*
 * Decides fence entry and exit from Wi-Fi: a fence counts as occupied when the BSSID of any
 * visible access point appears in the fence's stored BSSID string. Wi-Fi callbacks post messages
 * to a private handler thread, and WifiFenceCallback passes them to dispatchMessage under the
 * shared lock. A small state machine debounces transitions. A cold-start scan checks all fences,
 * and a match starts a 15-second enter check; confirmed fences move to in-fence. An apparent exit
 * starts a 15-second exit check before Leave is reported. The monitor registers itself as the
 * Wi-Fi listener in start and removes itself in stop.
 */
package com.xiaomi.metok.geofence;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.xiaomi.metok.CellCallback;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.WifiMonitor;
import com.xiaomi.metok.dao.GeoFence;
import com.xiaomi.metok.model.WifiAp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiFenceMonitor extends GeoFenceBase implements CellCallback {

    private static final int WIFIMSG_WIFI_CHANGED = 1;
    private static final int WIFIMSG_WIFI_DISCONNECTED = 2;
    private static final int WIFIMSG_WIFI_UPDATED = 3;
    private static final int WIFIMSG_ENTER_CHECKING_TIMEOUT = 4;
    private static final int WIFIMSG_EXIT_CHECKING_TIMEOUT = 5;

    /**
     * Starts at ST_COLD_START, so the first update scans every registered fence.
     */
    private int mState = ST_COLD_START;
    /**
     * Delay in milliseconds before an enter or exit candidate is checked again, that is 15
     * seconds.
     */
    private static final int TIMEOUT_LIMIT = 15000;

    /**
     * Fences currently believed occupied; filled by the cold-start scan and trimmed by the enter
     * check and by the in-fence scan.
     */
    private List inFences = new ArrayList();
    /**
     * Part of inFences that looked vacant on the last in-fence scan and now waits for the exit
     * check.
     */
    private List pendingLeaveFences = new ArrayList<GeoFence>();

    private Handler mHandler;
    /**
     * Read and written under mLock; when false, WifiFenceCallback drops queued messages.
     */
    boolean mStarted = false;

    public WifiFenceMonitor(Context context, GeoFenceBase parent,GeoFenceKeeper listener) {
        super(context,listener);
        parentFence = parent;
    }

    public void start() {
        synchronized (mLock) {
            // A repeated start on a running monitor creates no second thread: it runs any pending
            // exit decision now and then makes detection start again from cold.
            if (mStarted && mHandler != null) {
                if (mState == ST_CK_EXIT) {
                    mHandler.removeMessages(WIFIMSG_EXIT_CHECKING_TIMEOUT);
                    mHandler.sendEmptyMessage(WIFIMSG_EXIT_CHECKING_TIMEOUT);
                }
                // arg1 resets the state on the handler thread, after a pending exit check.
                Message msg = mHandler.obtainMessage(WIFIMSG_WIFI_UPDATED, ST_COLD_START, 0);
                msg.sendToTarget();
                return;
            }
            mStarted = true;
            // Each start after a stop gets a fresh thread and handler, because stop quits the
            // previous looper and drops the handler.
            HandlerThread handlerThread = new HandlerThread("fencingwifi");
            handlerThread.start();
            WifiFenceCallback callback = new WifiFenceCallback(this);
            mHandler = new Handler(handlerThread.getLooper(), callback);
            Logger.logDebug("register wifi listener in wififence");
            WifiMonitor.getInstance().addListener(this);
            // This first message carries arg1 0, so the current state is kept (cold start on a new
            // monitor) and a scan runs at once.
            Message msg = mHandler.obtainMessage(WIFIMSG_WIFI_UPDATED);
            msg.sendToTarget();
        }
    }


    public void stop() {
        synchronized (mLock) {
            if (mStarted) {
                // Clearing the flag under the lock means a message already dequeued but waiting
                // for the lock is discarded by the callback instead of acting on the cleared
                // fences.
                mStarted = false;
                WifiMonitor.getInstance().removeListener(this);
                fences.clear();
                // Removing every message also drops pending enter and exit timeouts, so no check
                // fires after stop; since the fences are cleared, a later start begins with an
                // empty set.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quitSafely();
                mHandler = null;
            }
        }
    }


    @Override
    public void onConnected(WifiAp ap) {
        // Skips posting when an update is already queued, since a single scan covers both.
        if (!mHandler.hasMessages(WIFIMSG_WIFI_UPDATED)) {
            Message msg = mHandler.obtainMessage(WIFIMSG_WIFI_UPDATED);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDisconnected(WifiAp ap) {
        // Posted only when no update message is queued; handling it only writes a log line and
        // changes no state.
        if (!mHandler.hasMessages(WIFIMSG_WIFI_UPDATED)) {
            Message msg = mHandler.obtainMessage(WIFIMSG_WIFI_DISCONNECTED);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onWifiScanDone(List aps, boolean isSame) {
        Logger.logDebug("fence wifi onWifiScanDone mState = " + mState);
        // Unlike the connect path, this posts even when an update is already queued.
        Message msg = mHandler.obtainMessage(WIFIMSG_WIFI_UPDATED);
        mHandler.sendMessage(msg);
    }

    void dispatchMessage(Message msg){
        Logger.logDebug("fence wifi: msg = "+msg.what);
        switch (msg.what) {
            case WIFIMSG_WIFI_CHANGED:
            case WIFIMSG_WIFI_UPDATED:
                // A repeated start sends arg1 equal to ST_COLD_START, which discards the current
                // state so that handleWifiChanged scans every fence again; ordinary updates carry
                // arg1 0 and keep the state.
                if (msg.arg1 == ST_COLD_START) {
                    mState = ST_COLD_START;
                }
                handleWifiChanged();
                break;
            case WIFIMSG_WIFI_DISCONNECTED:
                handleWifiDisconnected();
                break;
            case WIFIMSG_ENTER_CHECKING_TIMEOUT:
                handleEnterChecking();
                break;
            case WIFIMSG_EXIT_CHECKING_TIMEOUT:
                handleExitChecking();
                break;
            default:
                Logger.logWarning("wrong message type: "+msg.what);
                break;
        }
    }

    private void handleWifiDisconnected() {
        Logger.logDebug("wifi handleWifiDisconnectedLocked");
    }

    private void handleEnterChecking() {
        Logger.logDebug("wifi handleEnterCheckingLocked");
        // A timeout that arrives after the state has moved on, for example after a cold-start
        // reset from start, does nothing.
        if (mState != ST_CK_ENTER) {
            return;
        }
        // On success notifyEnter reports every fence still in inFences; on failure nothing is
        // reported, and the next update scans again.
        if (verifyFences(true)) {
            mState = ST_IN_FENCE;
            notifyEnter();
        } else {
            mState = ST_COLD_START;
        }
    }

    private void handleExitChecking() {
        Logger.logDebug("wifi handleExitCheckingLocked");
        if (mState != ST_CK_EXIT) {
            return;
        }
        // True means every pending fence matched again, so the device stays in the fence. False
        // reports Leave for the fences still pending and falls back to cold start. Example: with
        // two pending and one seen again, that one is dropped and only the other gets Leave.
        if (verifyFences(false)) {
            mState = ST_IN_FENCE;
        } else {
            mState = ST_COLD_START;
            notifyLeave();
        }
    }

    private void handleWifiChanged() {
        Logger.logDebug("fencing wifi changed, mState = " + mState);
        List<WifiAp> wifiList = WifiMonitor.getInstance().getWifiList();
        // ST_CK_EXIT falls to default, so updates during an exit check change nothing until the
        // timeout fires.
        switch (mState) {
            case ST_CK_ENTER:
                // handleEnterChecking confirms the candidates when the timeout comes.
                break;
            case ST_IN_FENCE: {
                pendingLeaveFences.clear();

                List<String> fenceIds = new ArrayList<String>();
                // With no fences, or nothing occupied, the state drops to cold start; the loops
                // below then find nothing to check, so the full scan happens on the next update.
                if (fences.size() == 0 || inFences.size() == 0) {
                    Logger.logDebug("wifi Current fenceset is empty, need reset");
                    mState = ST_COLD_START;
                    inFences.clear();
                    pendingLeaveFences.clear();
                }
                // check current in fences and all fences
                Iterator iterator;
                // Ids of the registered fences, used to drop occupied fences that were removed
                // after entry.
                for (iterator = fences.iterator(); iterator.hasNext(); ) {
                    GeoFence fence = (GeoFence) iterator.next();
                    if(fence.getFence_id() != null){
                        Logger.logDebug("wifi Current fenceset id : " + fence.getFence_id() + ", owner " + fence.getOwner());
                        fenceIds.add(fence.getFence_id());
                    }
                }

                List<GeoFence> removeFences = new ArrayList<GeoFence>();
                // A fence unregistered since entry is dropped silently, with no Leave; a fence
                // still registered but with no visible BSSID becomes an exit candidate.
                for (iterator = inFences.iterator(); iterator.hasNext(); ) {
                    GeoFence fence = (GeoFence) iterator.next();
                    if (!fenceIds.contains(fence.getFence_id())) {
                        Logger.logDebug("wifi Current fenceset has no this fence, need remove : " + fence.getFence_id());
                        removeFences.add(fence);
                    } else if (!isInsideFence(fence, wifiList)) {
                        Logger.logDebug("wifi Current out fence id, need double check : " + fence.getFence_id() + ", owner " + fence.getOwner());
                        pendingLeaveFences.add(fence);
                    }
                }
                if (removeFences.size() > 0) {
                    inFences.removeAll(removeFences);
                }

                // some fences look left; confirm the exit after the timeout
                if (!pendingLeaveFences.isEmpty()) {
                    mState = ST_CK_EXIT;
                    mHandler.sendEmptyMessageDelayed(WIFIMSG_EXIT_CHECKING_TIMEOUT, TIMEOUT_LIMIT);
                }

                break;
            }
            case ST_COLD_START: {
                inFences.clear();
                pendingLeaveFences.clear();

                // Candidates are rebuilt from scratch on each cold-start scan; with no match the
                // state stays cold and the next Wi-Fi update scans again.
                for (Iterator iterator = fences.iterator(); iterator.hasNext(); ) {
                    GeoFence fence = (GeoFence) iterator.next();
                    if (isInsideFence(fence, wifiList)) {
                        Logger.logDebug("wifi Current in fenceset id : " + fence.getFence_id() + ", owner " + fence.getOwner());
                        inFences.add(fence);
                    }
                }
                if (!inFences.isEmpty()) {
                    mState = ST_CK_ENTER;
                    mHandler.sendEmptyMessageDelayed(WIFIMSG_ENTER_CHECKING_TIMEOUT, TIMEOUT_LIMIT);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the current Wi-Fi list again; a missing or empty list counts as a failed check, so an
     * enter check gives up and an exit check reports Leave for every pending fence.
     */
    private boolean verifyFences(boolean enter) {
        boolean ret = false;
        List<WifiAp> wifiList = WifiMonitor.getInstance().getWifiList();
        if (wifiList == null || wifiList.isEmpty())
            return ret;
        if (enter) {
            // Enter: fences no longer seen are dropped, and the result is true while at least one
            // candidate survives; if all are gone, inFences is emptied. Example: with three
            // candidates and one unseen, that one is removed and two are entered.
            List<GeoFence> leftFences = new ArrayList<GeoFence>();
            for (GeoFence fence : (List<GeoFence>) inFences) {
                if (!isInsideFence(fence, wifiList))
                    leftFences.add(fence);
            }
            if (leftFences.isEmpty()) {
                ret = true;
            } else if (leftFences.size() == inFences.size()) {
                inFences.clear();
            } else {
                ret = true;
                inFences.removeAll(leftFences);
            }

            Logger.logDebug("wifi ret = " + ret);
        } else {
            // Exit: fences seen again are taken out of pendingLeaveFences; only when every pending
            // fence is seen again is the exit cancelled and the list emptied.
            List<GeoFence> stillInFences = new ArrayList<GeoFence>();
            for (GeoFence fence: (List<GeoFence>) pendingLeaveFences) {
                if (isInsideFence(fence, wifiList)) {
                    stillInFences.add(fence);
                }
            }
            if (!stillInFences.isEmpty()) {
                if (stillInFences.size() == pendingLeaveFences.size()) {
                    ret = true;
                    pendingLeaveFences.clear();
                } else {
                    pendingLeaveFences.removeAll(stillInFences);
                }
            }
            Logger.logDebug("wifi ret = " + ret);

        }
        return ret;
    }

    /**
     * Each visible BSSID is tested as a substring of the fence's stored string, and one hit is
     * enough; an empty list or no stored BSSIDs gives false, which callers treat as outside.
     */
    private boolean isInsideFence(GeoFence geofence, List wifiList) {
        boolean ret = false;
        Logger.logDebug("wifi inGeoFence");
        String bssids = geofence.getWifi_bssids();
        if (wifiList == null || wifiList.isEmpty() || bssids == null || "".equals(bssids)) {
            Logger.logInfo("cannot get available wifi, inGeoFence unknown");
            return ret;
        }
        int matched = 0;
        for (Iterator itWifi = wifiList.iterator(); itWifi.hasNext();) {
            WifiAp ap = (WifiAp) itWifi.next();
            if (bssids.contains(ap.BSSID)) {
                matched ++;
            }
        }
        ret = matched > 0;
        Logger.logDebug("wifi inGeoFence ret = " + ret);
        return ret;
    }

    /**
     * One-off check against the latest Wi-Fi list that does not touch the state machine.
     */
    public boolean isInFence(GeoFence fence) {
        return isInsideFence(fence, WifiMonitor.getInstance().getWifiList());
    }

    private void notifyEnter() {
        // Every occupied fence gets its own Enter call, and currentFence ends as the last fence in
        // list order.
        for (Iterator iterator = inFences.iterator(); iterator.hasNext();) {
            GeoFence fence = (GeoFence) iterator.next();
            currentFence = fence;
            fenceListener.notifyFenceOwner(fence,"Enter");
        }
    }

    private void notifyLeave() {
        // currentFence is cleared only if it is among the fences being left, and that happens
        // before any Leave call.
        if (pendingLeaveFences.contains(currentFence)) currentFence = null;
        for (Iterator iterator = pendingLeaveFences.iterator(); iterator.hasNext();) {
            GeoFence fence = (GeoFence) iterator.next();
            fenceListener.notifyFenceOwner(fence,"Leave");
        }
    }
}
