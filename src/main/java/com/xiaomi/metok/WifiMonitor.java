/*
 * Singleton that tracks nearby Wi-Fi access points and the connected AP and reports them to
 * CellCallback listeners. start registers WifiBroadcastReceiver for scan-result, network-state and
 * connectivity broadcasts, creates the handler those broadcasts post to on the application's
 * worker looper, and launches a scan watcher thread. handleWifiScanDone compares each scan with a
 * stored BSSID map to decide whether the surroundings changed. handleConnectionInfo and
 * handleDisconnected maintain connectedWifi, which both scan methods use to mark the connected AP
 * and keep it past the count cap.
 */
package com.xiaomi.metok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.xiaomi.metok.model.WifiAp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiMonitor {
    Context mContext;
    /**
     * Raw list of CellCallback objects; every add, remove and notification loop here holds its
     * lock.
     */
    private final List listeners;
    private static WifiMonitor instance;
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    Handler mHandler;
    /**
     * Read once from MetokConfig at construction, so later config changes do not reach it here.
     */
    long scanInterval;
    boolean scanning;
    public long lastScanTime;
    /**
     * Passed by reference to listeners and cleared or replaced on the next scan, so a listener
     * that keeps it must copy it.
     */
    private List lastWifiList;
    /**
     * Maps BSSID to WifiAp, taken from the last scan judged changed; scans judged the same leave
     * it untouched.
     */
    private Map lastWifiMap;
    /**
     * The AP last reported through onConnected, or null after a disconnect.
     */
    private WifiAp connectedWifi;
    long lastConnectTime;
    private BroadcastReceiver mReceiver;
    boolean mWifiConnected;
    private boolean mStarted;
    static {
        instance = null;
    }

    public static WifiMonitor getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new WifiMonitor(context);
        }
    }

    private WifiMonitor(Context context) {
        mReceiver = new WifiBroadcastReceiver(this);
        mStarted = false;
        mHandler = null;
        mWifiConnected = false;
        this.mContext = context;
        listeners = new ArrayList();
        lastWifiList = new ArrayList();
        lastWifiMap = new Hashtable();
        scanInterval = MetokConfig.getInstance().getWifiInterval();
    }

    /**
     * The handler is created before the receiver is registered, so broadcasts always find mHandler
     * set.
     */
    public synchronized void start() {
        if (!mStarted) {
            mStarted = true;
            if (wifiManager == null) {
                wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            }
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            // Built on the application's worker looper, so MetokApplication must already have its
            // handler.
            mHandler = new CollectorHandler(this, MetokApplication.getInstance().getHandler().getLooper());
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            scanning = true;
            Thread thread = new Thread(new WifiScanTask(this), "scan_watcher");
            thread.start();
        }
    }

    public void addListener(CellCallback scb) {
        synchronized (listeners) {
            listeners.add(scb);
        }
    }

    public void removeListener(CellCallback scb) {
        synchronized (listeners) {
            listeners.remove(scb);
        }
    }

    public List getWifiList() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List wifiList = new ArrayList();
        if (scanResults == null || scanResults.isEmpty()) {
            Logger.logWarning("available wifis has none");
            return wifiList;
        }
        Collections.sort(scanResults, new WifiLevelComparator(this));
        // Example: with a cap of 5 and the connected AP eighth strongest, the list holds the five
        // strongest plus that AP, six entries in all.
        int wificount = MetokConfig.getInstance().getWifiCount();
        for (ScanResult ap : scanResults) {
        	if (ap.BSSID.equals("00:00:00:00:00:00")) {
                continue;
            }
        	boolean connected = (connectedWifi != null && connectedWifi.BSSID.equals(ap.BSSID) ? true : false);
        	WifiAp wifi = new WifiAp(ap.BSSID, ap.SSID, ap.level, connected);
        	if (wifiList.size() < wificount || connected) {
        		wifiList.add(wifi);
        	}
        }
        scanResults.clear();
        return wifiList;
    }

    final void handleWifiScanDone() {
        Logger.logDebug("handleWifiScanDone");
        if (wifiManager == null) {
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        List<ScanResult> results = wifiManager.getScanResults();
        if (results == null || results.isEmpty()) {
        	Logger.logDebug("getScanResults has none");
        	// An empty scan counts as the same only when the map was already empty. Listeners get
        	// the cleared, empty lastWifiList.
        	boolean isSame = (lastWifiMap.isEmpty() ? true : false);
        	lastWifiList.clear();
        	lastWifiMap.clear();
            synchronized (listeners) {
                Iterator wifis = listeners.iterator();
                while (wifis.hasNext()) {
                    CellCallback callback = (CellCallback) wifis.next();
                    callback.onWifiScanDone(lastWifiList, isSame);
                }
            }
            Logger.logDebug("handleWifiScanDone ,has none, isSame : " + isSame);
        } else {
        	Collections.sort(results, new WifiLevelComparatorAlt(this));
        	int wificount = MetokConfig.getInstance().getWifiCount();
            List scanResultList = new ArrayList();
            Map scanResultMap = new Hashtable();
        	int size = 0;
            int sameCount = 0;
            for (ScanResult ap : results) {
            	// Unlike getWifiList, this also skips the literal BSSID "restore".
            	if ("00:00:00:00:00:00".equals(ap.BSSID) || "restore".equals(ap.BSSID)) {
                    continue;
                }
            	
            	boolean connected = (connectedWifi != null && connectedWifi.BSSID.equals(ap.BSSID) ? true
            			: false);
            	WifiAp wifi = new WifiAp(ap.BSSID, ap.SSID, ap.level, connected);
            	scanResultMap.put(ap.BSSID, wifi);
            	// sameCount counts APs already in the stored map. size counts every result that
            	// passes the BSSID filter, including those beyond the cap.
            	if(lastWifiMap.containsKey(ap.BSSID))
            	{
            		sameCount ++;
            	}
            	if (scanResultList.size() < wificount || connected) {
            		scanResultList.add(wifi);
            	}
            	size++;
            }
        	
            lastWifiList.clear();
            lastWifiList = scanResultList;
            // the scan counts as unchanged when at least a quarter of its APs were already known
            boolean isSame = (sameCount >= size / 4 ? true : false);
            
            // The threshold uses integer division. With 10 APs, 2 known ones are enough (10/4 =
            // 2); with 3 or fewer APs the threshold is 0, so such a scan always counts as the
            // same. Only a changed scan replaces the stored map.
            if(!isSame)
            {
            	lastWifiMap.clear();
                lastWifiMap = scanResultMap;
            }

            synchronized (listeners) {
                Iterator wifis = listeners.iterator();
                while (wifis.hasNext()) {
                    ((CellCallback) wifis.next()).onWifiScanDone(lastWifiList, isSame);
                }
            }
            Logger.logDebug("handleWifiScanDone" + " , isSame : " + isSame);
            results.clear();
        }
    }

    /**
     * onConnected fires only when the BSSID differs from the stored one. Reconnecting to the same
     * AP gives no callback and keeps the old RSSI.
     */
    final void handleConnectionInfo() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // A null BSSID leaves connectedWifi unchanged and calls no listener.
        if (connectionInfo != null 
        		&& connectionInfo.getBSSID() != null) {
        	WifiAp wifi = new WifiAp(connectionInfo.getBSSID(), connectionInfo.getSSID(), connectionInfo.getRssi(), true);
            if (connectedWifi == null 
            		|| !connectedWifi.BSSID
						.equals(wifi.BSSID)) {
            	connectedWifi = wifi;
                synchronized (listeners) {
                    Iterator wifiItrt = listeners.iterator();
                    while (wifiItrt.hasNext()) {
                        ((CellCallback) wifiItrt.next()).onConnected(wifi);
                    }
                }
            }
        }
    }

    /**
     * Reports the stored AP to listeners before clearing it. With nothing stored no callback is
     * made, so a second disconnect produces no call.
     */
    final void handleDisconnected() {
        if (connectedWifi != null) {
            synchronized (listeners) {
                Iterator wifis = listeners.iterator();
                while (wifis.hasNext()) {
                    ((CellCallback) wifis.next()).onDisconnected(connectedWifi);
                }
            }
            connectedWifi = null;
        }
    }

}
